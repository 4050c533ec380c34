/*
 * Modal dialog that edits the look of any UiObject through its setters, so every choice reaches
 * the object at once and Close only disposes the dialog. The constructor builds and packs the
 * five-row grid, so the caller only has to show it.
 */
package galrefen;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Einstellungen eines Ui-Objekts: Hintergrundfarbe, Textfarbe und Bild. Jede Aenderung gilt sofort.
 */
public class CUiObjectEinstellungenDialog extends JDialog {
	/**
	 * Five rows hold the three buttons, the image label and Close, with gaps of 6 pixels.
	 */
	private JPanel jPanel1 = new JPanel(new GridLayout(5, 1, 6, 6));
	private JButton ButtonBackground = new JButton("Background colour...");
	private JButton ButtonForeground = new JButton("Text colour...");
	private JButton ButtonImage = new JButton("Image...");
	private JLabel LabelImage = new JLabel();
	private JButton ButtonClose = new JButton("Close");

	public CUiObjectEinstellungenDialog(JFrame frame, final UiObject ui) {
		// Because the dialog is modal, setVisible blocks the caller until Close is pressed or the
		// window is closed.
		super(frame, "Settings", true);
		// Shows the object's current image before any change.
		LabelImage.setText("Image: " + ui.getUiImage());
		ButtonBackground.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color c = JColorChooser.showDialog(CUiObjectEinstellungenDialog.this, "Background colour",
						ui.getBackground());
				// JColorChooser returns null on cancel, which keeps the current colour.
				if (c != null)
					ui.setBackground(c);
			}
		});
		ButtonForeground.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color c = JColorChooser.showDialog(CUiObjectEinstellungenDialog.this, "Text colour",
						ui.getForeground());
				if (c != null)
					ui.setForeground(c);
			}
		});
		ButtonImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser(".");
				if (fc.showOpenDialog(CUiObjectEinstellungenDialog.this) == JFileChooser.APPROVE_OPTION) {
					ui.setUiImage(fc.getSelectedFile().getPath());
					// The label is refreshed from the object, so it shows the path as the object
					// stored it.
					LabelImage.setText("Image: " + ui.getUiImage());
				}
			}
		});
		ButtonClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		jPanel1.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		jPanel1.add(ButtonBackground);
		jPanel1.add(ButtonForeground);
		jPanel1.add(ButtonImage);
		jPanel1.add(LabelImage);
		jPanel1.add(ButtonClose);
		this.getContentPane().add(jPanel1);
		pack();
	}
}
