import java.util.ResourceBundle;

/**
 * The program's strings, from res/LocalizedStrings.properties (UTF-8) on the class path.
 */
public class Resources {
	private static ResourceBundle bundle;

	public static synchronized ResourceBundle getLocalizedStringsBundle() {
		if (bundle == null)
			bundle = ResourceBundle.getBundle("res.LocalizedStrings");
		return bundle;
	}
}
