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
