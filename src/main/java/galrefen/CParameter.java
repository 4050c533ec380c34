package galrefen;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Ein Parameter der VStAB. Jeder Parameter meldet sich mit seiner Id an; seine Beobachter werden
 * unter der Id des Ui-Objekts gefuehrt, so meldet sich jedes Objekt nur einmal an.
 */
public class CParameter {

	private static Hashtable<Integer, CParameter> parameters = new Hashtable<Integer, CParameter>();

	private Hashtable<Integer, ValueChangeListener> listeners = new Hashtable<Integer, ValueChangeListener>();

	private int id;

	public CParameter(int id) {
		this.id = id;
		parameters.put(id, this);
	}

	public static CParameter getParameterFromId(int id) {
		return parameters.get(id);
	}

	public void addChangeListener(ValueChangeListener listener, int id) {
		listeners.put(id, listener);
	}

	public void removeChangeListener(int id) {
		listeners.remove(id);
	}

	public void setValue(int value) {
		for (Enumeration<ValueChangeListener> e = listeners.elements(); e.hasMoreElements();)
			e.nextElement().newValue(new CAdjustment(id, value));
	}
}
