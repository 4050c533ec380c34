package galrefen;

public class CUsbSubsystem {

	public static int hand;
}
