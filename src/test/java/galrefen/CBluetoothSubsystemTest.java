/*
 * Drives the Bluetooth subsystem and its selector dialog against the emulated devices that
 * DeviceSim starts. All tests share one singleton, so each test leaves it disconnected.
 * verbinden() sets a request and waits until the attempt ends. warten() polls a condition every 50
 * ms and fails with its label once the deadline passes.
 */
package galrefen;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

import devicesim.DeviceSim;

public class CBluetoothSubsystemTest {

	static final String UNIT = "0B1000000001";

	static CBluetoothSubsystem bt;

	@BeforeClass
	public static void start() throws Exception {
		CMainClass.messages = ResourceBundle.getBundle("galrefen.messages");
		// Deleting bt.adr first keeps the singleton's constructor from scheduling a reconnect.
		new File("bt.adr").delete();
		DeviceSim.bluetooth();
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
		BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryHost", "localhost");
		// Making this thread's emulator stack the default lets the subsystem's own threads use it
		// too.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		bt = CBluetoothSubsystem.getInstance();
	}

	@AfterClass
	public static void stop() {
		new File("bt.adr").delete();
	}

	static void warten(String was, long ms, java.util.function.BooleanSupplier bedingung) throws Exception {
		for (long ende = System.currentTimeMillis() + ms; !bedingung.getAsBoolean();) {
			assertTrue(was, System.currentTimeMillis() < ende);
			Thread.sleep(50);
		}
	}

	static void verbinden(String adresse) throws Exception {
		bt.adresse_request = adresse;
		// The address is set before the flag, so the polling thread reads the new address when it
		// acts.
		bt.connection_restart = true;
		// life_status leaves 1 whether the attempt succeeds or fails, so this waits for both
		// outcomes.
		warten("connect", 10000, () -> bt.adresse.equals(adresse) && bt.life_status != 1);
	}

	static Object feld(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void selectorListsConnectsAndDisconnects() throws Exception {
		final CBTSelector dlg = new CBTSelector(null);
		final JTable table = (JTable) feld(dlg, "TableList");
		final JButton connect = (JButton) feld(dlg, "ButtonConnect");
		dlg.ButtonRescan_actionPerformed(null);
		// Discovery is done when the trigger has been taken, the search has ended and the change
		// flag is clear again.
		warten("rescan", 20000, () -> !bt.bt_trigger_rescan && !bt.discover_running && !bt.bt_changeflag);
		assertEquals(2, table.getRowCount());
		final int[] unit = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 2; i++) {
				table.setRowSelectionInterval(i, i);
				// Connect must be enabled for exactly the row that holds the serving unit.
				boolean passt = bt.bt_list.get(i).adresse.equals(UNIT);
				assertEquals(passt, connect.isEnabled());
				if (passt)
					unit[0] = i;
			}
			table.setRowSelectionInterval(unit[0], unit[0]);
			dlg.ButtonConnect_actionPerformed(null);
		});
		warten("connect", 10000, () -> bt.os != null);
		assertEquals(0, bt.life_status);
		assertEquals(UNIT, new String(Files.readAllBytes(new File("bt.adr").toPath())));
		SwingUtilities.invokeAndWait(() -> dlg.ButtonUnConnect_actionPerformed(null));
		warten("disconnect", 5000, () -> bt.adresse.isEmpty());
		assertNull(bt.os);
		assertFalse(bt.connection_aktiv);
		// Disconnecting must also leave no saved address behind.
		assertFalse(new File("bt.adr").exists());
		dlg.dispose();
	}

	@Test
	public void uploadOverBluetooth() throws Exception {
		verbinden(UNIT);
		CMainClass.UseBluetooth = true;
		try {
			assertFalse(CUpdateHandlerTest.upload(null, CUpdateHandlerTest.FIRMWARE).error);
			assertEquals(2, DeviceSim.programmed);
		} finally {
			// Reset in finally, so a failed upload doesn't leave later tests on Bluetooth or still
			// connected.
			CMainClass.UseBluetooth = false;
			verbinden("");
		}
	}

	@Test
	public void connectToAMissingDeviceFails() throws Exception {
		verbinden("0B1000000009");
		assertEquals(3, bt.life_status);
		assertFalse(bt.connection_aktiv);
		assertNull(bt.os);
	}
}
