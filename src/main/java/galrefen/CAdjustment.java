package galrefen;

/**
 * Ein neuer Wert eines Parameters: Parameter-Id und Wert.
 */
public class CAdjustment {

	private int parameter;
	private int value;

	public CAdjustment(int parameter, int value) {
		this.parameter = parameter;
		this.value = value;
	}

	public int getParameter() {
		return parameter;
	}

	public int getValue() {
		return value;
	}
}
