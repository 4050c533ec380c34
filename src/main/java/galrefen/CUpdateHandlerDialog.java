/*
 * Lays out a progress bar above a read-only text pane with a status line below, at 400 by 160 and
 * centred on the frame. It stays non-modal, so the update keeps running and writing to the public
 * fields while the dialog shows.
 */
package galrefen;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Fortschritt eines Firmware-Updates; nicht modal, CUpdateHandler fuellt die Felder.
 */
public class CUpdateHandlerDialog extends JDialog {
	public JProgressBar ProgressBarGo = new JProgressBar();
	public JLabel LabelStatus = new JLabel(" ");
	public JEditorPane jEditorPane1 = new JEditorPane();

	public CUpdateHandlerDialog(Frame frame) {
		super(frame, "Firmware update", false);
		jEditorPane1.setEditable(false);
		this.getContentPane().add(ProgressBarGo, BorderLayout.NORTH);
		this.getContentPane().add(jEditorPane1, BorderLayout.CENTER);
		this.getContentPane().add(LabelStatus, BorderLayout.SOUTH);
		this.setSize(400, 160);
		this.setLocationRelativeTo(frame);
	}
}
