/*
 * Stand-in for the native serial port library: the thread that reads lines from the port and hands
 * each non-empty one to every listener.
 */
package nativeserial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReadThread extends Thread {

	private BufferedReader in;
	private CopyOnWriteArrayList<ReadListener> listeners = new CopyOnWriteArrayList<ReadListener>();

	ReadThread(InputStream in) {
		this.in = new BufferedReader(new InputStreamReader(in));
		setDaemon(true);
	}

	public void addReadListener(ReadListener l) {
		listeners.add(l);
	}

	public void removeReadListener(ReadListener l) {
		listeners.remove(l);
	}

	public void run() {
		try {
			String zeile;
			while ((zeile = in.readLine()) != null)
				if (zeile.length() > 0)
					for (ReadListener l : listeners)
						l.StringRecive(zeile);
		} catch (IOException ex) {
		}
	}
}
