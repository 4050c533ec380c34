/*
 * Stand-in for the native USB driver.
 */
package usbdrv;

public class UsbNative {

	public static int SI_Write(int hand, byte[] b, int n) {
		return 0;
	}
}
