package galrefen;

import nativeserial.ReadListener;

/**
 * Zeilen von und zur VStAB: "P<id>:<wert>" ist ein Parameterwert, alle anderen Zeilen werden
 * hier uebergangen.
 */
public class CSerialSubsystem implements ReadListener {

	public static String genOutInfo(int id, int value) {
		return "P" + id + ":" + value;
	}

	public void StringRecive(String zeile) {
		wert(zeile);
	}

	/**
	 * USB und Bluetooth: die Bytes werden zu Zeilen, jede geht an die Auswertung und waehrend eines
	 * Updates an den CUpdateHandler.
	 */
	public static void feed(StringBuffer zeile, byte[] b, int n) {
		for (int i = 0; i < n; i++) {
			if (b[i] != '\n') {
				if (b[i] != '\r')
					zeile.append((char) b[i]);
			} else if (zeile.length() > 0) {
				String z = zeile.toString();
				zeile.setLength(0);
				wert(z);
				if (CUpdateHandler.upload_active)
					CUpdateHandler.MyInstance.StringRecive(z);
			}
		}
	}

	static void wert(String zeile) {
		int i = zeile.indexOf(':');
		if (!zeile.startsWith("P") || i < 0)
			return;
		try {
			CParameter p = CParameter.getParameterFromId(Integer.parseInt(zeile.substring(1, i)));
			if (p != null)
				p.setValue(Integer.parseInt(zeile.substring(i + 1).trim()));
		} catch (NumberFormatException ex) {
		}
	}
}
