/*
 * Builds the window that holds the single plot and wires the File menu to firmware update,
 * Bluetooth selection, edit mode and exit. It restores the plot's layout from ui.xml during
 * construction. Closing the window and the Exit item both go through exit(), which writes the
 * layout back before the JVM ends, so changes made in edit mode persist.
 */
package galrefen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import nativeserial.Port;
import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

/**
 * Das Hauptfenster: ein CUiObjectTransient auf einem Panel ohne Layout. Seine Lage und Farben
 * stehen in ui.xml.
 */
public class CMainFrame extends JFrame {
	/**
	 * With no layout manager, transient1 appears only at the bounds set on it.
	 */
	private JPanel PanelUi = new JPanel(null);
	private JMenuBar jMenuBar1 = new JMenuBar();
	private JMenu MenuFile = new JMenu("File");
	private JMenuItem MenuUpdate = new JMenuItem("Firmware update...");
	private JMenuItem MenuBluetooth = new JMenuItem("Bluetooth...");
	private JCheckBoxMenuItem MenuEditMode = new JCheckBoxMenuItem("Edit mode");
	private JMenuItem MenuExit = new JMenuItem("Exit");
	CUiObjectTransient transient1 = new CUiObjectTransient();
	Port port;

	public CMainFrame(Port port) {
		this.port = port;
		this.setTitle("Gyro setup");
		this.setSize(640, 480);
		// Ignoring the default close lets the window listener route closing through exit(), so
		// ui.xml is saved.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		MenuUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser(".");
				// port is null when USB or Bluetooth is used, and the handler gets it unchanged.
				if (fc.showOpenDialog(CMainFrame.this) == JFileChooser.APPROVE_OPTION)
					new CUpdateHandler(port, fc.getSelectedFile(), CMainFrame.this);
			}
		});
		MenuBluetooth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CBTSelector dlg = new CBTSelector(CMainFrame.this);
				dlg.pack();
				dlg.setVisible(true);
			}
		});
		MenuEditMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				transient1.setEditMode(MenuEditMode.isSelected());
				// Leaving edit mode also clears the selection, so no object stays marked.
				if (!MenuEditMode.isSelected())
					transient1.setSelected(false);
			}
		});
		MenuExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		// main sets UseBluetooth before the frame is built, so this reads its final value.
		MenuBluetooth.setEnabled(CMainClass.UseBluetooth);
		MenuFile.add(MenuUpdate);
		MenuFile.add(MenuBluetooth);
		MenuFile.add(MenuEditMode);
		MenuFile.addSeparator();
		MenuFile.add(MenuExit);
		jMenuBar1.add(MenuFile);
		this.setJMenuBar(jMenuBar1);

		transient1.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (MenuEditMode.isSelected()) {
					transient1.setSelected(true);
					// A first click selects the plot, and the second click of a double click also
					// calls callUiEditor().
					if (e.getClickCount() == 2)
						transient1.callUiEditor();
				}
			}
		});
		// These are default bounds, replaced by setXML when ui.xml parses.
		transient1.setBounds(10, 10, 600, 380);
		try {
			IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
			parser.setReader(StdXMLReader.fileReader("ui.xml"));
			transient1.setXML((IXMLElement) parser.parse());
		} catch (Exception ex) {
			// ohne ui.xml bleibt die Vorgabe
		}
		PanelUi.add(transient1);
		this.getContentPane().add(PanelUi);
	}

	void exit() {
		try {
			// A failed save is only printed, and the program exits anyway.
			CXMLHelper.saveXML(new File("ui.xml"), transient1.getXML());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.exit(0);
	}
}
