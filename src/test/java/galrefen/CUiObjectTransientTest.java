/*
 * Checks the plot object and the line parser. The tests cover a full recording from the simulated
 * unit saved into transient, the layout round trip through XML, and the buffer restart after a
 * pause. They also cover unregistering on delete, the autocorrelation minimum of a known signal,
 * and which incoming lines reach a parameter.
 */
package galrefen;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import nativeserial.Port;
import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

import org.junit.Test;

import devicesim.DeviceSim;

public class CUiObjectTransientTest {

	@Test
	public void plotFillsFromTheUnitAndSavesTheRecording() throws Exception {
		File dir = new File("transient");
		dir.mkdir();
		// These are the names present before the run, so the first new file is this test's
		// recording.
		List<String> vorher = Arrays.asList(dir.list());
		ServerSocket unit = DeviceSim.listen(0);
		Port port = new Port("localhost:" + unit.getLocalPort());
		port.getRead_thread().addReadListener(new CSerialSubsystem());
		new CParameter(130);
		new CParameter(131);
		new CParameter(132);
		new CUiObjectTransient();
		String xml = null;
		// Polls up to 100 times at 200 ms each, about 20 s in all, for a new file.
		for (int i = 0; i < 100 && xml == null; i++) {
			Thread.sleep(200);
			for (String name : dir.list())
				if (!vorher.contains(name))
					xml = new String(Files.readAllBytes(new File(dir, name).toPath()));
		}
		assertNotNull("no recording saved", xml);
		// Splitting on "<ROW" gives one more piece than there are ROW elements, so 256 rows are
		// expected.
		assertEquals(256, xml.split("<ROW").length - 1);
		assertTrue(xml.matches("(?s).*Rc=\"[1-9].*"));
		unit.close();
	}

	@Test
	public void layoutSurvivesTheXmlFile() throws Exception {
		CUiObjectTransient t = new CUiObjectTransient();
		t.setBounds(30, 40, 200, 150);
		t.setBackground(Color.pink);
		t.setForeground(Color.blue);
		File f = File.createTempFile("layout", ".xml");
		CXMLHelper.saveXML(f, t.getXML());
		IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
		parser.setReader(StdXMLReader.fileReader(f.getPath()));
		CUiObjectTransient neu = new CUiObjectTransient();
		neu.setXML((IXMLElement) parser.parse());
		assertEquals(new Rectangle(30, 40, 200, 150), neu.getBounds());
		assertEquals(Color.pink, neu.getBackground());
		assertEquals(Color.blue, neu.getForeground());
		f.delete();
	}

	@Test
	public void newStickValueAfterAPauseClearsTheBuffers() throws Exception {
		new File("transient").mkdir();
		CUiObjectTransient t = new CUiObjectTransient();
		for (int v : new int[] { 11, 22 }) {
			t.newValue(new CAdjustment(130, v));
			t.newValue(new CAdjustment(131, v));
			t.newValue(new CAdjustment(132, v));
		}
		Field f = CUiObjectTransient.class.getDeclaredField("werte1");
		f.setAccessible(true);
		int[] werte1 = (int[]) f.get(t);
		assertEquals(11, werte1[0]);
		// With idle at 4, one timer tick makes the next stick value start the buffer over. Slot 0
		// takes 33, and slot 1, which held 22, reads 0.
		t.idle = 4;
		t.actionPerformed(null);
		t.newValue(new CAdjustment(130, 33));
		assertEquals(33, werte1[0]);
		assertEquals(0, werte1[1]);
	}

	@Test
	public void deletedPlotTakesNoMoreValuesAndStopsTicking() throws Exception {
		CParameter p = new CParameter(130);
		CUiObjectTransient t = new CUiObjectTransient();
		t.willDeleteObject();
		p.setValue(77);
		Field f = CUiObjectTransient.class.getDeclaredField("werte1");
		f.setAccessible(true);
		assertEquals(0, ((int[]) f.get(t))[0]);
		// idle being unchanged after 500 ms shows that the plot's timer has stopped.
		int idle = t.idle;
		Thread.sleep(500);
		assertEquals(idle, t.idle);
	}

	@Test
	public void akfFindsTheHalfPeriod() {
		int[] x = new int[256];
		for (int i = 0; i < 256; i++)
			x[i] = (int) (1000 * Math.sin(2 * Math.PI * i / 32));
		CUiObjectTransient t = new CUiObjectTransient();
		t.do_akf(x);
		assertEquals(16, t.akf_minimum);
	}

	@Test
	public void serialSubsystemTakesOnlyValueLines() {
		final int[] werte = new int[2];
		// A fresh CParameter(131) replaces any earlier one in the static table, so this listener
		// sits on the one that wert() looks up.
		new CParameter(131).addChangeListener(new ValueChangeListener() {
			public void newValue(CAdjustment a) {
				werte[0]++;
				werte[1] = a.getValue();
			}
		}, 99);
		CSerialSubsystem s = new CSerialSubsystem();
		// Only P131:42 gets through. P131:x fails to parse, P999 has no parameter, and the rest
		// lack a leading P or a colon.
		for (String z : new String[] { "R:", "BOOT:", "OK", "P131:x", "P999:5", "131:7", "P131:42" })
			s.StringRecive(z);
		assertArrayEquals(new int[] { 1, 42 }, werte);
	}
}
