/*
 * Stand-in for the gyro unit, which is not here: serves the unit's line protocol to each TCP
 * connection on this machine. In normal mode it sends recordings of P130 (stick), P131 (gyro) and
 * P132 (result), computed from a small model: a stick step answered by a damped oscillation.
 * Start: DeviceSim <tcp-port>
 */
package devicesim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class DeviceSim extends Thread {

	static final int NORMAL = 0;

	private InputStream in;
	private OutputStream out;
	private volatile int mode = NORMAL;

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

	/** Sends the recordings: about 150 samples 20 ms apart, then more than 2 s of silence. */
	public void run() {
		Random rnd = new Random();
		try {
			while (true) {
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

	/** Reads what the program sends; \r and empty lines are ignored. */
	void lesen() {
		StringBuilder sb = new StringBuilder();
		try {
			int c;
			while ((c = in.read()) >= 0) {
				if (c == '\n') {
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
	}
}
