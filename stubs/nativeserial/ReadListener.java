/*
 * Stand-in for the native serial port library: a listener that gets each line read from the port.
 */
package nativeserial;

public interface ReadListener {

	public void StringRecive(String string);
}
