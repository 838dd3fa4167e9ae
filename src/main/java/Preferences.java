/*
 * Stores named settings in one process-wide map, read lazily from a serialized HashMap file in the
 * app folder and cached after the first access. Setters change only the cache and mark it dirty.
 * savePreferencesInfo writes the whole map back, and only when something changed. The string
 * constants are the keys that callers use.
 */
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * A nice way to store preferences
 * 
 *
 */
public class Preferences {
	
	public static final String MAIN_WINDOW_LOCATION = "mainWindowLocation";
	public static final String MAIN_WINDOW_SIZE = "mainWindowSize";
	
	public static final String BL_WINDOW_LOCATION = "blWindowLocation";
	public static final String BL_WINDOW_SIZE = "blWindowSize";
	
	public static final String CONVO_SORT_METHOD = "convoSortMethod";
	public static final String MESSAGE_SORT_METHOD = "messageSortMethod";
	
	public static final String SKIP_READ_BACKUPS = "skipReadBackups";
	public static final String HIDE_EMPTY_DEVICES = "hideEmptyDevices";
	public static final String BUG_FOR_LICENSE_CODE = "dialogForBuy";
	public static final String HAS_OPENED_FULL = "hasOpenedFull";
	public static final String HAS_SHARED = "hasShared";
	
	public static final String MESSAGES_PER_PAGE = "messagesPerPage";
	
	public static final String SAVE_LOCATION = "saveLocation";
	
	public static final String CUSTOM_BACKUP_CHOICE_START = "cbchoicestart";
	public static final String CUSTOM_BACKUP_LOCATIONS = "cbLocations";

	public static final String MP3_CONVERT = "mp3Convert";
	
	public static final String TM_DATE_CHANGE_ONLY = "tmDateOnly";
	
	public static final String TM_USE_OLD_RECOVERY = "tmOldRecovery";
	
	/**
	 * The product code, taken as a char, goes into the name, so a code of 88 gives "dmXprefs.dat".
	 */
	private static String getPrefsFile() {
		return "dm"+(char)Registration.getProductCode()+"prefs.dat";		
	}

	/**
	 * Null until the first read; after that, all reads and writes go through this map.
	 */
	private static HashMap _cachedPrefs = null;
	/**
	 * Set by every setter and cleared only after a successful save.
	 */
	private static boolean isDirty = false;
	
	/**
	 * A truncated or unreadable file gives an empty map, so all settings quietly fall back to
	 * their defaults; an unknown class is rethrown unchecked.
	 */
	private static HashMap getPreferencesInfo() {
		if (_cachedPrefs != null)
			return _cachedPrefs;
				
		try {
			File prefsFile = new File(PDB.decipherAppDir + File.separator + getPrefsFile());
			if (prefsFile.exists()) {
				try (FileInputStream fileIn = new FileInputStream(prefsFile)) {
					ObjectInputStream in = new ObjectInputStream(fileIn);
					HashMap toR = (HashMap)in.readObject();
					in.close();
		
					_cachedPrefs = toR;
					return toR;
				}
			} else {
				_cachedPrefs = new HashMap();
				return _cachedPrefs;
			}
		} catch (EOFException exc) {
			_cachedPrefs = new HashMap();
			return _cachedPrefs;
		} catch (IOException exc) {
			_cachedPrefs = new HashMap();
			return _cachedPrefs;
		} catch (ClassNotFoundException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Does nothing if the settings were never loaded or nothing changed. A failed write is ignored
	 * and leaves the map dirty, so a later call tries again.
	 */
	public static void savePreferencesInfo() {
		if (_cachedPrefs == null || !isDirty)
			return;
	
		try {
			File prefsFile = new File(PDB.decipherAppDir + File.separator + getPrefsFile());
			try (FileOutputStream fileOut = new FileOutputStream(prefsFile)) {
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(_cachedPrefs);
				out.close();
				isDirty = false;
			}
		} catch (IOException exc) {
			
		}
	}
	
	public static void setPreferenceItem(String name, Object val) {
		getPreferencesInfo().put(name, val); 
		isDirty = true;
	}
	
	/**
	 * A stored null looks the same as a missing key and gives the default.
	 */
	public static Object getPreferenceItem(String name, Object defaultVal) {
		Object val = getPreferencesInfo().get(name);
		if (val == null)
			return defaultVal;
		return val;
	}

	public static boolean getBooleanPreferenceItem(String name, boolean defaultVal) {
		// Throws ClassCastException if the stored value is not a Boolean.
		return ((Boolean)getPreferenceItem(name, new Boolean(defaultVal))).booleanValue();
	}
	
	public static void setBooleanPreferenceItem(String name, boolean val) {
		setPreferenceItem(name, new Boolean(val));
	}
	
}
