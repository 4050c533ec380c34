/*
 * Writes an XML element tree to a file, closing the writer in finally even when writing throws.
 */
package galrefen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLWriter;

public class CXMLHelper {

	public static void saveXML(File f, IXMLElement xml) throws IOException {
		FileWriter w = new FileWriter(f);
		try {
			new XMLWriter(w).write(xml, true);
		} finally {
			w.close();
		}
	}
}
