/*
 * Uploads a text file line by line to a device over Bluetooth, USB or a serial port, and shows
 * progress in a dialog. The constructor counts the file's lines for the progress bar, registers
 * for serial replies, starts this thread and sends the request built by genOutInfo(107, 51).
 * Replies arrive in StringRecive, which moves state from STATE_WAIT to STATE_BOOTLOADER on "R:"
 * and then to STATE_SEND_DATA on "BOOT:", sending the next line on each "OK". The run loop ticks
 * every 100 ms and counts down timeout; on expiry it retries the boot request or ends with an
 * error, and afterwards it sends "g", closes the file and disposes the dialog.
 */
package galrefen;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

import nativeserial.Port;
import nativeserial.ReadListener;

import usbdrv.UsbNative;

public class CUpdateHandler extends Thread implements ReadListener {
	
	/*
	 * Zustand: wartet auf ein Resoutce Intruc von der VStAB
	 */
	public static final int	STATE_WAIT = 1;
	/*
 	* Zustand: Die VStab hat sich zum Booter gemeldet
 	*/
	public static final int STATE_BOOTLOADER = 2;
	/*
 	* Zustand in dem die Eigentlichen Daten die Programmiert werden sollen gesendet werden
 	*/
	public static final int STATE_SEND_DATA = 3;
	
	/**
	 * Lobale referenz auf die laufende Instanz von <code>CUpdateHandler</code>
	 * 
	 */
	public static CUpdateHandler MyInstance;

	Port p;
	
	public CUpdateHandler() {
		try {
			jbInit();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stays 0 when the object is built with the default constructor, and 0 matches no case in
	 * StringRecive.
	 */
	int state=0;

    /**
     * Counted in 100 ms run-loop ticks: 1000 is about 100 s and 50 about 5 s; 0 means no countdown
     * is running.
     */
    int timeout=0;

    File f;
    BufferedReader br;
    boolean running=true;
    boolean error=false;
	File uploadFile;

	/**
	 * The line total includes comment lines and is used as the progress bar maximum; akt_count is
	 * the number of lines sent so far.
	 */
	int linecount = 0;
	int akt_count = 0;
	
	/**
	 * Counts resends of the boot request after a bootloader timeout, limited to 10.
	 */
	int boot_retry=0;

	public static boolean upload_active=false;

	/**
	 * Log output to System.out; it is built without auto-flush, so it is flushed only at the end
	 * of run.
	 */
	PrintWriter pw;

	/**
	 *Der Progressdialog
	 */
	CUpdateHandlerDialog dlg;
	
	/**
	 * Chooses the transport from the CMainClass flags: Bluetooth first, then USB, then the serial
	 * port p. Bluetooth and USB write failures are swallowed, and the Bluetooth write is skipped
	 * while its stream is null.
	 */
	public static void write (Port p, String zeile) {
		if (CMainClass.UseBluetooth) {
			try {
				if (CBluetoothSubsystem.getInstance().os != null)
					CBluetoothSubsystem.getInstance().os.write(zeile.getBytes());
			}
			catch (IOException ex) {
			}
		} else
			if (CMainClass.UseUsb) {
				try {
					UsbNative.SI_Write(CUsbSubsystem.hand,
							zeile.getBytes(), zeile.length());
				}
				catch (Exception ex) {
				}
			}
			else {
				p.Write (zeile);
			}
	}

	public CUpdateHandler(Port p,File uploadFile, Frame parent) {
		
		this.dlg=new CUpdateHandlerDialog (parent);
        
		dlg.show();
		
		this.p=p;
		this.uploadFile=uploadFile;
		state=STATE_WAIT;
		timeout=1000;
		
		try {
			
			pw=new PrintWriter (System.out);
			
			br = new BufferedReader (new FileReader(uploadFile));
			
			String line;
			
			linecount=0;
			
			// This first pass only counts lines; the reader is closed here and opened again when
			// the boot prompt arrives.
			while ((line=br.readLine())!=null){
				
				linecount++;
			}
			
			br.close();
			dlg.ProgressBarGo.setMaximum(linecount);

		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		//Read Trheads nur bei Serieller Verbindung
		if (! CMainClass.UseUsb && !CMainClass.UseBluetooth)
			p.getRead_thread ().addReadListener (this);
		
		this.MyInstance=this;
		
		upload_active=true;
		
		this.start();
		
		String s = CSerialSubsystem.genOutInfo(107, 51);
		
		write(p, s+"\n");
		
		pw.println("-->"+s);
		
	}
	
	public void run () {
		while (running) {
			
			try {
				this.sleep (100);
			} catch (InterruptedException ex ){}
			
			// Replies reset timeout on the reader thread, so the tick holds the same lock as
			// StringRecive.
			synchronized (this) {
			if (timeout > 0) {
				timeout--;

				if (timeout==0) {
					// In STATE_BOOTLOADER an expired timeout resends the request with a 50-tick (5
					// s) wait, up to 10 times; in any other state, or after the tenth retry, the
					// upload ends with error set.
					if ((state ==STATE_BOOTLOADER ) && (boot_retry<10)) {
						System.out.println("Bootloader Retry!!!!!");
					String s = CSerialSubsystem.genOutInfo(107, 51);
					write(p, s+"\n");
					pw.println("-->" + s);
					timeout=50;
					boot_retry++;
					} else {
						running = false;
						error = true;
					}
				}
			}
			}
		}
		
		//Entfernen des ReadListeners
		if (! CMainClass.UseUsb && !CMainClass.UseBluetooth)
			p.getRead_thread ().removeReadListener(this);
		
	  	//Exit Programm Mode
		write(p, "g");
		pw.println("-->g");
        
		// Flushing here releases all log lines buffered during the upload.
		pw.flush();

		//Srecord File schliessen
		try {
			if (br != null)
				br.close();
		} catch (IOException ex) {
		}


		pw=null;
		
		upload_active=false;
		
		dlg.dispose();
		
		// error is set only when the loop ended on a timeout, a file read failure or an "ERROR"
		// reply.
		if (error)
			JOptionPane.showMessageDialog (null,
										   CMainClass.messages.getString("MsgUpdateHandlerError")
										   ,
										   CMainClass.messages.getString("MsgError")
										   ,
										   JOptionPane.ERROR_MESSAGE);
	}
	
	
	
	/**
	 * Called by the serial read thread for each received string; it is synchronized on this, like
	 * the tick in run, so state and timeout change under one lock.
	 */
	public synchronized void StringRecive(String string) {
	    pw.println("String empfangen:" + string);
	    switch (state) {
	      case STATE_WAIT:
	            if (string.indexOf("R:") >= 0) {
	                //Boot Reqest
		    	write(p, "XB\n");
	                // An "R:" in STATE_WAIT is answered with "XB" and gives the device 10 ticks (1
	                // s) to show its boot prompt; a later "R:" in STATE_BOOTLOADER is answered
	                // again without changing state.
	                state = STATE_BOOTLOADER;
	                pw.println("Boot Reqest erhalten");

	                pw.println("-->" + "XB");

	                timeout = 10;
	            }
	            break;

	      case STATE_BOOTLOADER:
	            if (string.indexOf("R:") >= 0) {
	                //Boot Reqest
	                write(p, "XB\n");
	                pw.println("Boot Reqest (2) erhalten");
	            }
	            if (string.indexOf("BOOT:") >= 0) {

	                dlg.jEditorPane1.setText(CMainClass.messages.getString(
	                        "MsgUpdateHandlerOk"));

	                //Boot Prompt erhalten
	                pw.println("Boot Prompt erhalten");
	                timeout = 30;

	                // The 200 ms sleep holds the lock, so the run loop's tick waits too.
	                try {Thread.currentThread().sleep(200); } catch (
	                        InterruptedException ex) {
	                }

	                //Senden der eigentlichen Daten
	                try {

	                    br = new BufferedReader(new FileReader(uploadFile));

	                    //Den Kommentar wegenlesen
	                    String s = br.readLine();

	                    // If the first line starts with "#", the second line is skipped as well:
	                    // for "#a", "#b", "c", the first line sent is "c". If the first line is
	                    // not a comment, only it is skipped and the second line is sent.
	                    if (s.startsWith("#"))
	                    //der 2. kommentar ist wichtig!
	                    {
	                        s = br.readLine();
	                    }

	                    //Die 1 Line von den Daten lesen und senden
	                    s = br.readLine();
	                    dlg.LabelStatus.setText("Sende ->" + s);

	                    pw.println("-->" + s);

	                    dlg.ProgressBarGo.setValue(akt_count);
	                    akt_count++;

	                    write(p, s+"\n\r");

	                    state = STATE_SEND_DATA;
	                }

	                catch (Exception ex) {
	                    pw.println("Kann Srecord File " + uploadFile.getName() +
	                               " nicht lesen");
	                    running = false;
	                    error = true;
	                }
	            }
	            break;
	      case STATE_SEND_DATA:
	            if (string.indexOf("OK") >= 0) {

	                try {
	                    // ready() returning false is taken as the end of the file; the device gets
	                    // "\r\ng", and the loop in run then also sends "g".
	                    if (!br.ready()) {
	                        pw.println("Fertig!");
		    write(p, "\r\ng");
	                        running = false;
	                    }
	                else {
	                    String s = br.readLine();

	                    s += "\n";

	                    dlg.LabelStatus.setText("Sende ->" + s);

	                    pw.println("-->" + s);

	                    dlg.ProgressBarGo.setValue(akt_count);
	                    akt_count++;
	                    write(p, s);

	                    // Each sent line allows 50 ticks (5 s) for the next "OK" before run ends
	                    // the upload with an error.
	                    timeout = 50;
	                }
	                }
	                catch (IOException ex) {
	                    pw.println("Fehler beim lesen des srec Files!");
	                    running = false;
	                    error = true;
	                }
	            }
	            // An "ERROR" reply stops the upload with error set, even if the same string also
	            // contained "OK".
	            if (string.indexOf("ERROR") >= 0) {
	                pw.println("Fehler beim programmieren!");
	                error = true;
	                running = false;
	            }
	            break;
	      }
    }
	
	private void jbInit() throws Exception {
	}
}
