/*
 * Runs firmware uploads against DeviceSim over a TCP port and over USB, and serves the Bluetooth
 * test through upload(). It also checks that a silent bootloader makes the handler repeat its
 * start request. upload() resets DeviceSim.programmed so an earlier result can't pass, waits up to
 * 10 s for the handler to finish, then up to 2 s more for the unit's count.
 */
package galrefen;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ResourceBundle;

import nativeserial.Port;

import org.junit.BeforeClass;
import org.junit.Test;

import devicesim.DeviceSim;

public class CUpdateHandlerTest {

	/**
	 * A comment line and three S-records. A correct upload leaves the unit reporting 2 programmed
	 * records.
	 */
	static final String FIRMWARE = "# test firmware\nS00600004844521B\n"
			+ "S1130000285F245F2212226A000424290008237C2A\nS9030000FC\n";

	static ServerSocket unit;

	@BeforeClass
	public static void start() throws Exception {
		CMainClass.messages = ResourceBundle.getBundle("galrefen.messages");
		unit = DeviceSim.listen(0);
	}

	static File firmware(String text) throws Exception {
		File f = File.createTempFile("firmware", ".s19");
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Uploads the file to the unit and waits until the handler ends. */
	static CUpdateHandler upload(Port p, String text) throws Exception {
		DeviceSim.programmed = -1;
		CUpdateHandler h = new CUpdateHandler(p, firmware(text), null);
		for (int i = 0; i < 100 && CUpdateHandler.upload_active; i++)
			Thread.sleep(100);
		assertFalse(CUpdateHandler.upload_active);
		for (int i = 0; i < 20 && DeviceSim.programmed < 0; i++)
			Thread.sleep(100);
		return h;
	}

	@Test
	public void uploadOverTheSerialPort() throws Exception {
		CUpdateHandler h = upload(new Port("localhost:" + unit.getLocalPort()), FIRMWARE);
		assertFalse(h.error);
		assertEquals(2, DeviceSim.programmed);
	}

	@Test
	public void uploadOverUsb() throws Exception {
		// Set before the USB subsystem opens, naming the simulated unit's address.
		System.setProperty("usbdrv.device", "localhost:" + unit.getLocalPort());
		new CUsbSubsystem();
		CMainClass.UseUsb = true;
		try {
			assertFalse(upload(null, FIRMWARE).error);
			assertEquals(2, DeviceSim.programmed);
		} finally {
			// Reset so that later tests don't run with UseUsb set.
			CMainClass.UseUsb = false;
		}
	}

	@Test
	public void refusedRecordEndsWithError() throws Exception {
		// Changing the S1 record's checksum makes the unit answer ERROR.
		CUpdateHandler h = upload(new Port("localhost:" + unit.getLocalPort()), FIRMWARE.replace("2A\n", "2B\n"));
		assertTrue(h.error);
		assertEquals(0, DeviceSim.programmed);
	}

	@Test
	public void startCommandIsSentAgainWhenBootDoesNotCome() throws Exception {
		ServerSocket stumm = new ServerSocket(0);
		CUpdateHandler h = new CUpdateHandler(new Port("localhost:" + stumm.getLocalPort()), firmware(FIRMWARE), null);
		Socket s = stumm.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		OutputStream out = s.getOutputStream();
		assertEquals("P107:51", in.readLine());
		// One R: makes the handler answer XB. Since no BOOT: follows, the start request must come
		// again after 0.7 to 2 s.
		out.write("R:\n".getBytes());
		assertEquals("XB", in.readLine());
		long xb = System.currentTimeMillis();
		assertEquals("P107:51", in.readLine());
		long pause = System.currentTimeMillis() - xb;
		assertTrue("" + pause, pause > 700 && pause < 2000);
		// Clears the handler's running flag before closing the server.
		h.running = false;
		stumm.close();
	}
}
