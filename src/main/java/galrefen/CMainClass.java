package galrefen;

import java.io.File;
import java.util.ResourceBundle;

import nativeserial.Port;

/**
 * Der Start: args[0] waehlt die Verbindung zur VStAB, "usb", "bt" oder der Name der seriellen
 * Schnittstelle.
 */
public class CMainClass {

	public static boolean UseBluetooth = false;
	public static boolean UseUsb = false;
	public static ResourceBundle messages;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: java -jar galrefen.jar <usb | bt | serial port>");
			return;
		}
		messages = ResourceBundle.getBundle("galrefen.messages");
		new CParameter(130);
		new CParameter(131);
		new CParameter(132);
		// Die Aufnahmen von CUiObjectTransient landen hier.
		new File("transient").mkdir();

		Port port = null;
		if (args[0].equals("usb")) {
			UseUsb = true;
			new CUsbSubsystem();
		} else if (args[0].equals("bt")) {
			UseBluetooth = true;
			CBluetoothSubsystem.getInstance();
		} else {
			port = new Port(args[0]);
			port.getRead_thread().addReadListener(new CSerialSubsystem());
		}
		new CMainFrame(port).setVisible(true);
	}
}
