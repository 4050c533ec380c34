package galrefen;

/**
 * Wird von einem CParameter bei jedem neuen Wert aufgerufen.
 */
public interface ValueChangeListener {

	public void newValue(CAdjustment adjustment);
}
