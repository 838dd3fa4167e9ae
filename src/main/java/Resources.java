import java.util.ResourceBundle;

/**
 * The program's strings, from res/LocalizedStrings.properties (UTF-8) on the class path.
 */
public class Resources {
	/**
	 * A missing bundle, or any getString on an absent key, throws MissingResourceException.
	 */
	public static ResourceBundle getLocalizedStringsBundle() {
		// ResourceBundle caches the bundle itself
		return ResourceBundle.getBundle("res.LocalizedStrings");
	}
}
