/*
 * Stand-in for the native serial port library: Port(name) opens a TCP link to "host:port" (the unit
 * stand-in, stubs/devicesim) in place of a serial port.
 */
package nativeserial;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class Port {

	private OutputStream out;
	private ReadThread read_thread;

	public Port(String name) throws IOException {
		int i = name.lastIndexOf(':');
		Socket socket = new Socket(name.substring(0, i), Integer.parseInt(name.substring(i + 1)));
		out = socket.getOutputStream();
		read_thread = new ReadThread(socket.getInputStream());
		read_thread.start();
	}

	public synchronized void Write(String s) {
		try {
			out.write(s.getBytes());
			out.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public ReadThread getRead_thread() {
		return read_thread;
	}
}
