/*
 * Keeps one Bluetooth SPP link to the unit and runs device discovery on a daemon thread that acts
 * on volatile request flags set by other threads. rescan() blocks until the stack calls
 * inquiryCompleted(), while deviceDiscovered() fills a fresh list. connect() closes any old link,
 * opens channel 1 at adresse_request and starts a reader thread that passes the bytes to
 * CSerialSubsystem.feed. life_status, connection_aktiv and bt_changeflag report each step.
 */
package galrefen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Die Bluetooth-Verbindung zur VStAB. Der Thread fragt alle 100 ms die Flags ab, die CBTSelector
 * setzt: bt_trigger_rescan sucht Geraete, connection_restart verbindet neu mit adresse_request
 * (leer: trennen). Jede Aenderung setzt bt_changeflag.
 */
public class CBluetoothSubsystem extends Thread implements DiscoveryListener {

	public static class BtEntry {
		public String sName;
		public String adresse;

		public BtEntry(String sName, String adresse) {
			this.sName = sName;
			this.adresse = adresse;
		}
	}

	private static CBluetoothSubsystem instance;

	public volatile Vector<BtEntry> bt_list = new Vector<BtEntry>();
	public volatile boolean bt_changeflag, bt_trigger_rescan, discover_running, connection_restart, connection_aktiv;
	public volatile String adresse = "", adresse_request = "";
	public volatile int life_status;
	public volatile OutputStream os;

	private Vector<BtEntry> gefunden;
	private StreamConnection con;
	private InputStream in;

	public static synchronized CBluetoothSubsystem getInstance() {
		if (instance == null) {
			instance = new CBluetoothSubsystem();
			instance.start();
		}
		return instance;
	}

	private CBluetoothSubsystem() {
		setDaemon(true);
		// Mit der zuletzt verbundenen VStAB wieder verbinden.
		try {
			BufferedReader r = new BufferedReader(new FileReader("bt.adr"));
			// A missing file, or an empty one where readLine returns null, ends in the empty
			// catch, so adresse_request stays empty and no connect is scheduled.
			adresse_request = r.readLine().trim();
			r.close();
			connection_restart = true;
		} catch (Exception ex) {
		}
	}

	public void run() {
		while (true) {
			try {
				sleep(100);
			} catch (InterruptedException ex) {
			}
			if (bt_trigger_rescan) {
				// Each flag is cleared before its action runs, so a request set while that action
				// is busy is kept for the next pass.
				bt_trigger_rescan = false;
				rescan();
			}
			if (connection_restart) {
				connection_restart = false;
				connect();
			}
		}
	}

	synchronized void rescan() {
		discover_running = true;
		bt_changeflag = true;
		gefunden = new Vector<BtEntry>();
		try {
			// Only a started inquiry is waited for. wait() releases this monitor so that the
			// synchronized inquiryCompleted() can notify it.
			if (LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this))
				wait();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Swapping in the whole vector means readers never see a half-filled list.
		bt_list = gefunden;
		discover_running = false;
		bt_changeflag = true;
	}

	public void deviceDiscovered(RemoteDevice dev, DeviceClass cod) {
		String name;
		try {
			name = dev.getFriendlyName(false);
		} catch (IOException ex) {
			name = dev.getBluetoothAddress();
		}
		gefunden.add(new BtEntry(name, dev.getBluetoothAddress()));
	}

	public synchronized void inquiryCompleted(int discType) {
		notifyAll();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
	}

	public void serviceSearchCompleted(int transID, int respCode) {
	}

	void connect() {
		// Die Verbindung schliesst erst, wenn auch ihre Streams geschlossen sind.
		StreamConnection alt = con;
		// con is cleared first, so the old reader thread finds con no longer equal to its own
		// connection and does not report this deliberate close as a loss.
		con = null;
		try {
			if (alt != null) {
				os.close();
				in.close();
				alt.close();
			}
		} catch (IOException ex) {
		}
		os = null;
		if (adresse_request.length() == 0) {
			adresse = "";
			bt_changeflag = true;
			return;
		}
		// life_status stays 1 for the attempt, becomes 0 once both streams are open, and becomes 3
		// if opening fails.
		life_status = 1;
		adresse = adresse_request;
		bt_changeflag = true;
		try {
			final StreamConnection c = (StreamConnection) Connector.open("btspp://" + adresse + ":1");
			final InputStream i = c.openInputStream();
			in = i;
			os = c.openOutputStream();
			con = c;
			life_status = 0;
			connection_aktiv = true;
			bt_changeflag = true;
			FileWriter w = new FileWriter("bt.adr");
			w.write(adresse);
			w.close();
			new Thread() {
				public void run() {
					// The reader keeps its own c and i, so it goes on working on this connection
					// even after the fields point elsewhere.
					lesen(c, i);
				}
			}.start();
		} catch (IOException ex) {
			life_status = 3;
			connection_aktiv = false;
			bt_changeflag = true;
		}
	}

	/** Liest bis die Verbindung endet; eine verlorene Verbindung meldet life_status 3. */
	void lesen(StreamConnection c, InputStream in) {
		byte[] b = new byte[256];
		StringBuffer zeile = new StringBuffer();
		try {
			int n;
			while ((n = in.read(b)) > 0)
				CSerialSubsystem.feed(zeile, b, n);
		} catch (IOException ex) {
		}
		// Only the connection that is still current may report a loss, so a stale reader ending
		// after a reconnect changes nothing.
		if (con == c) {
			life_status = 3;
			connection_aktiv = false;
			bt_changeflag = true;
		}
	}
}
