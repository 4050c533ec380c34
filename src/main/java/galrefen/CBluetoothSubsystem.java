package galrefen;

import java.io.OutputStream;
import java.util.Vector;

public class CBluetoothSubsystem {

	public static class BtEntry {
		public String sName;
		public String adresse;
	}

	private static CBluetoothSubsystem instance = new CBluetoothSubsystem();

	public Vector<BtEntry> bt_list = new Vector<BtEntry>();
	public boolean bt_changeflag, bt_trigger_rescan, discover_running, connection_restart, connection_aktiv;
	public String adresse = "", adresse_request = "";
	public int life_status;
	public OutputStream os;

	public static CBluetoothSubsystem getInstance() {
		return instance;
	}
}
