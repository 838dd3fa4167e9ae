/**
 * Stand-in for reading the Windows registry. There is no registry here, so nothing is found.
 */
public class WinRegistry {
	public static String readString(int hkey, String key, String valueName) {
		return null;
	}
}
