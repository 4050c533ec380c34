/*
 * Stand-in for the gyro unit, which is not here: serves the unit's line protocol to each TCP
 * connection on this machine. In normal mode it sends recordings of P130 (stick), P131 (gyro) and
 * P132 (result), computed from a small model: a stick step answered by a damped oscillation.
 * P107:51 asks for the bootloader (R: each second until XB, then BOOT:); there each line is an
 * S-record, answered OK or ERROR, until a g at the start of a line.
 * With "bt" it also starts BlueCove's emulator server and two emulated devices, named in
 * stubs/bluecove.emulator.properties: 0B1000000001 serves the protocol on SPP channel 1,
 * 0B1000000002 has no service.
 * Start: DeviceSim <tcp-port> [bt]
 */
package devicesim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;

public class DeviceSim extends Thread {

	static final int NORMAL = 0, WAIT_XB = 1, BOOT = 2;

	/** Records programmed by the last upload. */
	public static volatile int programmed = -1;

	private InputStream in;
	private OutputStream out;
	private volatile int mode = NORMAL;
	private int records;

	public DeviceSim(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		setDaemon(true);
		start();
		new Thread() {
			public void run() {
				lesen();
			}
		}.start();
	}

	public static void main(String[] args) throws Exception {
		ServerSocket ss = listen(Integer.parseInt(args[0]));
		if (args.length > 1 && args[1].equals("bt"))
			bluetooth();
		System.out.println("unit on port " + ss.getLocalPort());
	}

	/** Accepts connections on this machine, each served by a DeviceSim of its own. */
	public static ServerSocket listen(int port) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = ss.accept();
						new DeviceSim(s.getInputStream(), s.getOutputStream());
					}
				} catch (IOException ex) {
				}
			}
		}.start();
		return ss;
	}

	public static void bluetooth() throws Exception {
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		EmuServer.main(new String[0]);
		geraet("0B1000000001", true);
		geraet("0B1000000002", false);
	}

	/** An emulated device on a Bluetooth stack of its own thread. */
	static void geraet(final String adresse, final boolean spp) {
		new Thread() {
			public void run() {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
					BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryHost", "localhost");
					BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", adresse);
					LocalDevice.getLocalDevice();
					if (!spp)
						return;
					StreamConnectionNotifier n = (StreamConnectionNotifier) Connector
							.open("btspp://localhost:" + new UUID(0x1101) + ";name=unit");
					while (true) {
						StreamConnection c = n.acceptAndOpen();
						new DeviceSim(c.openInputStream(), c.openOutputStream());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/** Sends the recordings: about 150 samples 20 ms apart, then more than 2 s of silence. */
	public void run() {
		Random rnd = new Random();
		try {
			while (true) {
				if (mode != NORMAL) {
					rufen();
					sleep(mode == WAIT_XB ? 1000 : 100);
					continue;
				}
				int stick = 100 + rnd.nextInt(400);
				double periode = 8 + rnd.nextInt(24), daempfung = 0.01 + rnd.nextDouble() * 0.03;
				for (int i = 0; i < 150 && mode == NORMAL; i++) {
					int t = i - 10, s = t < 0 ? 0 : stick;
					int gyro = (int) (s * Math.exp(-daempfung * t) * Math.sin(2 * Math.PI * t / periode));
					send("P130:" + s + "\nP131:" + gyro + "\nP132:" + (s - gyro));
					sleep(20);
				}
				for (int i = 0; i < 22 && mode == NORMAL; i++)
					sleep(100);
			}
		} catch (Exception ex) {
		}
	}

	synchronized void send(String zeilen) throws IOException {
		out.write((zeilen + "\n").getBytes());
		out.flush();
	}

	synchronized void rufen() throws IOException {
		if (mode == WAIT_XB)
			send("R:");
	}

	/** Reads what the program sends; \r and empty lines are ignored. */
	void lesen() {
		StringBuilder sb = new StringBuilder();
		try {
			int c;
			while ((c = in.read()) >= 0) {
				if (c == 'g' && sb.length() == 0) {
					if (mode == BOOT) {
						mode = NORMAL;
						programmed = records;
						System.out.println("programmed " + records + " records");
					}
				} else if (c == '\n') {
					if (sb.length() > 0)
						zeile(sb.toString());
					sb.setLength(0);
				} else if (c != '\r')
					sb.append((char) c);
			}
		} catch (IOException ex) {
		}
	}

	synchronized void zeile(String z) throws IOException {
		if (mode == BOOT) {
			boolean ok = srecord(z);
			if (ok)
				records++;
			send(ok ? "OK" : "ERROR");
		} else if (z.equals("XB")) {
			records = 0;
			mode = BOOT;
			send("BOOT:");
		} else if (z.equals("P107:51"))
			mode = WAIT_XB;
	}

	/** Count, address, data and checksum: the ones' complement of the low byte of their sum. */
	static boolean srecord(String z) {
		try {
			if (z.charAt(0) != 'S' || z.length() != 4 + 2 * Integer.parseInt(z.substring(2, 4), 16))
				return false;
			int sum = 0;
			for (int i = 2; i < z.length() - 2; i += 2)
				sum += Integer.parseInt(z.substring(i, i + 2), 16);
			return (~sum & 0xff) == Integer.parseInt(z.substring(z.length() - 2), 16);
		} catch (RuntimeException ex) {
			return false;
		}
	}
}
