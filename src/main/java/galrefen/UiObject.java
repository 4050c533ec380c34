/*
 * Contract that the main frame and settings dialog drive: selection and edit mode, layout saved
 * and restored as XML, values pushed in, editors opened, cleanup before removal, and the image and
 * colour accessors that the settings dialog changes.
 */
package galrefen;

import java.awt.Color;

import net.n3.nanoxml.IXMLElement;

/**
 * Ein Objekt der Oberflaeche: im Edit-Modus waehlbar, einstellbar und als XML gespeichert.
 */
public interface UiObject {

	public boolean isSelected();

	public void setSelected(boolean selected);

	public void setEditMode(boolean edit_mode);

	public IXMLElement getXML();

	public void setXML(IXMLElement xml);

	public void newValue(int value);

	public void callParameterEditor();

	public void willDeleteObject();

	public void callUiEditor();

	public String getUiImage();

	public void setUiImage(String path);

	public Color getBackground();

	public void setBackground(Color c);

	public Color getForeground();

	public void setForeground(Color c);
}
