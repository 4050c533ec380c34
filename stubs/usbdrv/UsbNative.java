/*
 * Stand-in for the native USB driver: SI_Open connects to the "host:port" in the system property
 * usbdrv.device (the unit stand-in, stubs/devicesim) in place of a USB device. A handle is the
 * index of its link.
 */
package usbdrv;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

public class UsbNative {

	private static Vector<Socket> links = new Vector<Socket>();

	public static int SI_Open(int device) throws IOException {
		String name = System.getProperty("usbdrv.device");
		int i = name.lastIndexOf(':');
		links.add(new Socket(name.substring(0, i), Integer.parseInt(name.substring(i + 1))));
		return links.size() - 1;
	}

	public static int SI_Write(int hand, byte[] b, int n) throws IOException {
		links.get(hand).getOutputStream().write(b, 0, n);
		return n;
	}

	/** Blocks until bytes come; -1 when the link is closed. */
	public static int SI_Read(int hand, byte[] b, int n) throws IOException {
		return links.get(hand).getInputStream().read(b, 0, n);
	}
}
