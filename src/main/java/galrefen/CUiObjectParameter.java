package galrefen;

/**
 * Haelt den Zaehler, aus dem jedes Ui-Objekt seine Id bekommt.
 */
public class CUiObjectParameter {

	public static int id_count = 0;
}
