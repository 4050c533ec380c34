package galrefen;

import java.io.IOException;

import usbdrv.UsbNative;

/**
 * Die USB-Verbindung zur VStAB: hand ist der Handle des Treibers, ein Thread liest die Antworten.
 */
public class CUsbSubsystem extends Thread {

	public static int hand;

	public CUsbSubsystem() throws IOException {
		hand = UsbNative.SI_Open(0);
		setDaemon(true);
		start();
	}

	public void run() {
		byte[] b = new byte[256];
		StringBuffer zeile = new StringBuffer();
		try {
			int n;
			while ((n = UsbNative.SI_Read(hand, b, b.length)) > 0)
				CSerialSubsystem.feed(zeile, b, n);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
