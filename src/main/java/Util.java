import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Various utility methods.
 *
 */
public class Util {
	/* The part of the product installer prefix for platform */
	private static String PRODUCT_NAME_PREFIX_WIN;
	private static String PRODUCT_NAME_PREFIX_MAC;
	/* The part of the product installer suffix for platform */
	private static String PRODUCT_INSTALLER_EXTENSION_WIN;
	/* The tm_info equivalent file */
	private static String TM_INFO;
	/** What the number of the current product version is */
	public static String currentVersion;
	/* The base URL for update */
	private static String updateBaseURL;
	
	private static boolean USES_CIPHER_UPDATE = false;
	/* When false, the old per-product update location and installer names are used */
	public static boolean WILL_UPDATE_TO_5 = true;
	/* Selects the newest version numbers */
	public static boolean WILL_UPDATE_TO_7 = true;
	
	/* Used to load from hard disk */
	private static HashMap<String, Image> filePathToImage = new HashMap<>();
	
	/* Used to load from within jar */
	private static HashMap<String, Image> resourcePathToImage = new HashMap<>();

	// Sets the version, update location and installer names for the current kind of software
	static {
		// This block relies on WILL_UPDATE_TO_5, WILL_UPDATE_TO_7 and the image maps being
		// declared above it. Static initializers run in textual order, so moving those fields
		// below the block would leave them unset here.
		if (WILL_UPDATE_TO_5) {
			// The product code is cast to a single char, so the prefix is one character followed
			// by "_windows" or "_mac".
			PRODUCT_NAME_PREFIX_WIN = (char)Registration.getProductCode() + "_windows";
			PRODUCT_NAME_PREFIX_MAC = (char)Registration.getProductCode() + "_mac";
		}
		// Kinds not listed leave currentVersion and updateBaseURL null. compareVersionStrings then
		// throws on a null currentVersion, since StringTokenizer rejects null.
		switch (Kind.softwareKind) {
		case TMATTACH:
		case TEXTMESSAGE:
			if (WILL_UPDATE_TO_7)
				currentVersion = "9.3.0";
			else if (WILL_UPDATE_TO_5)
				currentVersion = "5.5.25";
			else
				currentVersion = "4.4.3";
			if (WILL_UPDATE_TO_5) {
				if (isLeopardOrSnow())
					updateBaseURL = "http://vendor.example/updates/leopards";
				else
					updateBaseURL = "http://vendor.example/updates";
			} else {
				updateBaseURL = "http://vendor.example/dtmu";
				PRODUCT_NAME_PREFIX_WIN = "tm_windows";
				PRODUCT_NAME_PREFIX_MAC = "tm_mac";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = "tm_info";
			break;
		case VOICEMAIL:
			if (WILL_UPDATE_TO_7)
				currentVersion = "9.3.0";
			else if (WILL_UPDATE_TO_5)
				currentVersion = "5.2.3";
			else
				currentVersion = "4.3.0";
			if (WILL_UPDATE_TO_5) {
				if (isLeopardOrSnow())
					updateBaseURL = "http://vendor.example/updates/leopards";
				else
					updateBaseURL = "http://vendor.example/updates";
			} else {
				updateBaseURL = "http://vendor.example/dvmu";
				PRODUCT_NAME_PREFIX_WIN = "vm_windows";
				PRODUCT_NAME_PREFIX_MAC = "vm_mac";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".exe";
			TM_INFO = "vm_info";
			break;
		case SCAVENGER:
			if (WILL_UPDATE_TO_7)
				currentVersion = "9.4.0";
			else
				currentVersion = "5.0.27";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = "bb_info";
			break;
		case ADDRESSBOOK:
			currentVersion = "5.0.4";
			updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = null;
			break;
		case CLEANER:
			currentVersion = "8.0.1";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case REPAIR:
			currentVersion = "9.4.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case WHATSAPP:
			currentVersion = "9.3.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case BATTERY:
			currentVersion = "7.0.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case ACTIVITY:
			currentVersion = "2.1.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		default:
			break;
		}
	}
	
	/**
	 * Gets the name and version of the product.
	 * @return The product name and version string.
	 */
	public static String getVersionString() {
		return getProductName() + " " + currentVersion;
	}
	
	/**
	 * Returns the product name with the major version as a string
	 * For example, returns "Decipher Contact Browser 4" if the current version is 4.0.3
	 * @return The product name followed by the major version
	 */
	public static String getMajorVersionString() {
		String yourMajorVersion = currentVersion;
		int firstDotPosition = yourMajorVersion.indexOf(".");
		// Only a dot after the first character splits the string. "9.3.0" gives "9"; with no dot,
		// the whole string is kept.
		if (firstDotPosition > 0)
			yourMajorVersion = yourMajorVersion.substring(0, firstDotPosition);
		return getProductName() + " " + yourMajorVersion;
	}
	
	/**
	 * Gets the backup tag for a particular product
	 * @return The signature used to program the tag to the phone
	 */
	public static String getBackupTag() {
		String backupTag;
		switch (Kind.softwareKind) {
		case TEXTMESSAGE:
			backupTag = "Decipher.Mark.SafeToErase";
			break;
		case VOICEMAIL:
			backupTag = "DecipherVM.Mark.SafeToErase";
			break;
		case TMATTACH:
        case SCAVENGER:
        case ADDRESSBOOK:
        case WHATSAPP:
        {
        	backupTag = "DecipherBB.Tag.SafeToErase";
        	break;
        }
		case CLEANER:
        default:
        	backupTag = "PleaseEraseMe.Decipher";
        	break;
		}
		return backupTag;
	}
	
	/**
	 * Gets the product name for the specific kind of software
	 * @return The product name for this software
	 */
	public static String getProductName() {
		String productName;
		switch (Kind.softwareKind) {
		case TMATTACH:
			productName = "BETA: DTM Attachment Recovery";
			break;
		case TEXTMESSAGE:
			productName = "Decipher TextMessage";
			break;
		case VOICEMAIL:
			productName = "Decipher VoiceMail";
			break;
		case SCAVENGER:
			productName = "Decipher Backup Browser";
			break;
		case ADDRESSBOOK:
			productName = "Decipher Contact Browser";
			break;
		case CLEANER:
			productName = "Decipher Phone Cleaner";
			break;
		case REPAIR:
			productName = "Decipher Backup Repair";
			break;
		case WHATSAPP:
			productName = "Decipher WhatsApp";
			break;
		case BATTERY:
			productName = "Decipher Battery Status";
			break;
		case ACTIVITY:
			productName = "Decipher Activity Transfer";
			break;
		default:
			// Throws for unlisted kinds. getVersionString, createTempDirectory and the update
			// dialogs all depend on this.
			throw new RuntimeException("Add product name");
		}
		return productName;
	}

	/**
	 * Gets the welcome URL for the specific kind of software, without appending any other information
	 * @return The welcome URL prefix
	 */
	public static String getWelcomeURLPrefix() {
		String welcomePrefix;
		// Throws for CLEANER, REPAIR and unlisted kinds, so getWelcomeURL may be called only for
		// the kinds handled here.
		switch (Kind.softwareKind) {
		case TMATTACH:
			welcomePrefix = "http://vendor.example/welcome/tma-welcome.html";
			break;
		case TEXTMESSAGE:
			welcomePrefix = "http://vendor.example/welcome/tm-welcome.html";
			break;
		case VOICEMAIL:
			welcomePrefix = "http://vendor.example/welcome/vm-welcome.html";
			break;
		case SCAVENGER:
			welcomePrefix = "http://vendor.example/welcome/bb-welcome.html";
			break;
		case ADDRESSBOOK:
			welcomePrefix = "http://vendor.example/welcome/cb-welcome.html";
			break;
		case WHATSAPP:
			welcomePrefix = "about:none";
			break;
		case CLEANER:
		case REPAIR:
		default:
			throw new RuntimeException("Put in a welcome url");
		}
		return welcomePrefix;
	}
	
	/**
	 * Gets the welcome URL for the specific kind of software
	 * @param deviceCount How many devices there are
	 * @return The welcome URL.
	 */
	public static String getWelcomeURL(long deviceCount) {
		// If we're using per device trial, just go to the trial page.
		String welcomePrefix = getWelcomeURLPrefix();
		// The prefix has no query yet, so '?' starts it. Example:
		// "...?lc=<code>&devices=2&version=9.3.0".
		if (Registration.isPerDeviceTrial())
			welcomePrefix += "?trial=yes";
		else // Otherwise go to the regular license code welcome page
			welcomePrefix += "?lc="+Registration.getLicenseCode();
		welcomePrefix += ("&devices=" + deviceCount);
		welcomePrefix += ("&version="+currentVersion);
		return welcomePrefix;
	}
	
	/**
	 * Get the text used to describe the backup date
	 * @return The description
	 */
	public static String getBackupLabel() {
		String backupTextLabel;
		switch (Kind.softwareKind) {
		case TMATTACH:
        case SCAVENGER:
        case ADDRESSBOOK:
        case WHATSAPP:
			backupTextLabel = "Backup Date: ";
			break;
        default:
        	backupTextLabel = "Last Backup: ";
        	break;
		}
		return backupTextLabel;
	}
	
	/**
	 * Does this product allow users to skip the backup selection dialog?
	 * @return True if users can skip backup selection.
	 */
	public static boolean canSkipBackups() {
		boolean skip;
		switch (Kind.softwareKind) {
	 	case TMATTACH:
        case SCAVENGER:
        case ADDRESSBOOK:
        case CLEANER:
        case WHATSAPP:
        	skip = false;
        	break;
        default:
        	skip = WILL_UPDATE_TO_5;
        	break;
		}
		return skip;
	}
	
	/**
	 * Loads an image from the path inside of the jar
	 * @param device The device to use
	 * @param resourcePath The path to the image relative to the jar
	 * @return The loaded image.
	 */
	public static Image loadImage(Device device, String resourcePath) {
		Image image = resourcePathToImage.get(resourcePath);
		
		// Drop a cached image that has already been disposed
		if (image != null && image.isDisposed()) {
			image = null;
			resourcePathToImage.remove(resourcePath);
		}
			
		if (image == null) {
			InputStream imageStream = Util.class.getResourceAsStream(resourcePath);
			try {
				image = new Image(device, imageStream);
			} finally {
				IOUtils.closeQuietly(imageStream);
			}
			// Only a successfully built image is cached; a throwing constructor skips the put.
			resourcePathToImage.put(resourcePath, image);
		}
		return image;
	}
	
	public static void disposeImage(Image image, String resourcePath) {
		// Removing the entry first means later loads of this path build a fresh image.
		resourcePathToImage.remove(resourcePath);
		image.dispose();
	}
	
	/**
	 * Disposes of an image that's loaded from a file
	 */
	public static void disposeImageFromFile(Image image, String filePath) {
		filePathToImage.remove(filePath);
		image.dispose();
	}
	
	/**
	 * Loads an image from the hard drive
	 * @param device The device to use
	 * @param filePath The file path
	 * @return The loaded image
	 */
	public static Image loadImageFromFile(Device device, String filePath) {
		Image image = filePathToImage.get(filePath);
		if (image != null && image.isDisposed()) {
			image = null;
			filePathToImage.remove(filePath);
		}
		if (image == null) {
			image = new Image(device, filePath);
			filePathToImage.put(filePath, image);
		}
		return image;
	}
	
	/**
	 * Is a file name or URL a valid image?
	 */
	public static boolean isValidImage(String name) {
		int dotPosition = name.lastIndexOf('.');
		// A missing dot or a trailing dot gives false. A URL with a query such as "x.png?v=1" also
		// gives false, because the extension becomes "png?v=1".
		if (dotPosition < 0 || (dotPosition==(name.length()-1))) // don't check if no dot
			return false;
		String extension = name.substring(dotPosition+1); // everything after dot
		if (extension.equalsIgnoreCase("jpg") ||
				extension.equalsIgnoreCase("jpeg") ||
				extension.equalsIgnoreCase("png") ||
				extension.equalsIgnoreCase("gif"))
			return true;
		else
			return false;
	}
	
	public static Image resizeImage(Image photo, int width, int height, Display display) {
        // The caller owns the returned image and must dispose it; the source image is left alone.
        // Width and height are stretched with no aspect ratio kept.
        Image scaledPhoto = new Image(display, width, height);
        GC gc = new GC(scaledPhoto);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(photo, 0, 0, photo.getBounds().width,
                photo.getBounds().height, 0, 0, width, height);
        gc.dispose();
        return scaledPhoto;
	}
	
	public static String imgSrcUrl(String filePath) {
		if (isMac())
			return fileUrl(filePath);
		if (filePath == null) // no file, such as an unknown contact type's icon: nothing to show
			return "";
		// HTML-escaped so the URI can be placed inside an HTML attribute; '&' becomes "&amp;".
		return StringEscapeUtils.escapeHtml4(new File(filePath).toURI().toString());
	}
	
	public static String getResURL(String relPath) {
		// getResource returns null for a missing resource, which makes this line throw.
		return fileUrl(Util.class.getResource(relPath).getPath());
	}
	
	public static String getHTMLResURL(String relPath) {
		if (isMac()) {
			String dir = System.getProperty("user.dir");
			return fileUrl(dir+File.separator+relPath);	
		} else {
			String dir = System.getProperty("user.dir");
			return imgSrcUrl(dir+File.separator+relPath);
		}
	}
	
	public static String fileUrl(String filePath) {
		try {
			if (!isMac())
				return "file://"+StringEscapeUtils.escapeHtml4(filePath);
			URI fileURI = new URI("file", "//"+filePath, null);
			URL fileURL = fileURI.toURL();
			return fileURL.toString();
		} catch (Exception e) {
		}
		return "file://"+StringEscapeUtils.escapeHtml4(filePath);
	}
	
	public static String internalUrl(String str) {
		try {
			URI internalURI = new URI("display", "//"+str, null);
			URL internalURL = internalURI.toURL();
			return internalURL.toString();
		} catch (Exception e) {
		}
		return "display:///"+StringEscapeUtils.escapeHtml4(str);
	}
	
	private static int[] getVersionNumbers(String versionString) {
		StringTokenizer tokenizer = new StringTokenizer(versionString, ".");
		// StringTokenizer skips empty tokens, so "5..2" gives [5, 2], not [5, 0, 2].
		int[] numbers = new int[tokenizer.countTokens()];
		for (int i=0;i<numbers.length&&tokenizer.hasMoreTokens();i++) {
			String versionToken = tokenizer.nextToken();
			try {
				numbers[i] = Integer.parseInt(versionToken); 
			} catch (NumberFormatException e) {
				numbers[i] = 0;
			}
		}
		return numbers;
	}
	
	private static long lastRun = -1L; // defaults to uninitialized
	
	/** Get the last possible date/time when this program was run. Also registers that
	 * the program is now running at the current time.
	 * @return The time when the product was last run, or -1 if there is no record of an earlier run.
	 */
	public static long getLastRunMillis() {
		// The file is read only while lastRun is negative. If a line fails to parse, the exception
		// comes before the rewrite, so the file keeps its content and lastRun stays -1. With no
		// earlier record, a second call rereads the time written by the first call.
		if (lastRun<0) { // not set yet
			File lastRunFile = new File(PDB.decipherAppDir+File.separator+"lastrun"+
					Registration.getProductCode()+".dat");
			Date currentDate = new Date();
			try {
				if (lastRunFile.exists()) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(lastRunFile)));
					String lastRunTimeString = reader.readLine();
					reader.close();
					lastRun = Long.parseLong(lastRunTimeString);
				}
				// overwrite file with current date
				PrintWriter writer = new PrintWriter(lastRunFile);
				writer.println(currentDate.getTime());
				writer.close();
			}catch(Exception e) {}
		}
		return lastRun;
	}
	
	/**
	 * Checks for update and possibly gives user link to auto download page.
	 * @param isAutomatic Whether this was called from automatic check at startup or manual check from menu.
	 * @param showIfNoUpdate Show if there's no update available?
	 * @param parent The parent window
	 */
	public static void doUpdateCheck(boolean isAutomatic, boolean showIfNoUpdate, Shell parent) {
		String newerVersionString = updateAvailable(parent);
		// When there is no update and showIfNoUpdate is false, nothing is shown.
		if (newerVersionString==null) {
			if (showIfNoUpdate) {
				dialogForUpdate(parent, newerVersionString);
			}
		} else {
			dialogForUpdate(parent, newerVersionString);
		}

	}
	
	public static boolean isLeopardOrSnow() {
		if (!isMac()) return false;
		String versionString = System.getProperty("os.version");
		if (versionString == null) return false;
		// Below 10.7.0 counts as old. "10.6.8" gives true, while a bare "10" compares equal and
		// gives false.
		return (compareVersionStrings(versionString, "10.7.0") < 0);
	}
	
	public static boolean isMac() {
		String os = System.getProperty("os.name");
		return os.contains("Mac") || os.contains("mac");
	}
	
	public static boolean isAtLeastVersion(String comparisonVersion) {
		return (compareVersionStrings(currentVersion, comparisonVersion) >= 0);
	}
	
	// Shared method for comparing version strings
	public static int compareVersionStrings(String versionString1, String versionString2) {
		int[] myNumbers = getVersionNumbers(versionString1);
		int[] newNumbers = getVersionNumbers(versionString2);
		int min;
		// Only the parts both strings have are compared, so "5.0" and "5.0.1" count as equal (0).
		// A part that is not a number counts as 0. For example, "10.6.8" against "10.7.0" stops at
		// 6 < 7 and returns -1.
		for (min=0;min<myNumbers.length&&min<newNumbers.length;min++) {
			if (myNumbers[min]<newNumbers[min]) return -1;
			if (myNumbers[min]>newNumbers[min]) return 1;
		}
		// Equal up to the length of the shorter version string
		return 0;
	}
	
	private static String updateAvailable(Shell parent) {
		/*** THIS METHOD RETURNS A VERSION STRING ONLY IF THERE IS STRICTLY A NEWER VERSION ***/
		String newVersionNumber = Registration.getLatestVersionNumber(parent);
		System.out.println("New version is: " + newVersionNumber);
		if (newVersionNumber==null) return null;
		
		// Only a strictly newer server version counts. Because of prefix comparison, "9.3" against
		// "9.3.1" reports no update.
		if (compareVersionStrings(currentVersion, newVersionNumber) < 0)
			return newVersionNumber;
		return null;
	}
	
	public static void addListenerToSaveLoc(final Shell theWindow, final String locationKey, final String sizeKey) {
		// Window positions are saved only when currentVersion is at least 5.0.0.
		if(!Util.isAtLeastVersion("5.0.0")) return;
		
        theWindow.addControlListener(new ControlAdapter() {
		    public void controlMoved(ControlEvent e) {
		    	Preferences.setPreferenceItem(locationKey, theWindow.getLocation());
		      }

		      public void controlResized(ControlEvent e) {
		    	Preferences.setPreferenceItem(sizeKey, theWindow.getSize());
		      }
		});
	}
	
	public static Rectangle calculateWindowLocation(Shell parent, Display display, 
			int preferredWidth, int preferredHeight, String locationKey, String sizeKey) {
		if (display==null&&parent!=null)
			display = parent.getDisplay();
		
		Point savedLocation = null;

		if (locationKey!=null) {
			Point tempLoc = (Point) Preferences.getPreferenceItem(locationKey, null);
			// If the bounds don't contain the point, the location is irrelevant
			if (tempLoc!=null&&display.getBounds().contains(tempLoc))
				savedLocation = tempLoc;
		}

		if (sizeKey!=null) {
			Point tempSize = (Point) Preferences.getPreferenceItem(sizeKey, null);
			if (tempSize!=null) {
				preferredWidth = tempSize.x;
				preferredHeight = tempSize.y;
			}
		}
		
		Rectangle rect = calculateWindowLocation(parent, display, preferredWidth, preferredHeight);
		if (savedLocation!=null) {
			// The saved position replaces the centered one, but the clamped size is kept.
			rect.x=savedLocation.x;
			rect.y=savedLocation.y;
		}
		return rect;
	}
	
	/**
	 * Calculates a location for the new window to appear in, relative to the parent
	 * passed in.
	 * @param parent The presently active window.
	 * @param display The display used (may be null only if the first param is not)
	 * @param preferredWidth The preferred width of the window
	 * @param preferredHeight The preferred height of the window
	 * @return The location of the child window.
	 */
	public static Rectangle calculateWindowLocation(Shell parent, Display display, int preferredWidth, int preferredHeight) {
		Rectangle monitorArea = null;
		
		// Get the most likely monitor from the parent, or the primary monitor if parent is null
		if (parent!=null) {
			// The parent's monitor client area is used here; with no parent, the primary monitor's
			// full bounds are used.
			monitorArea = parent.getMonitor().getClientArea();
		} else if (display!=null) {
			monitorArea = display.getPrimaryMonitor().getBounds();
		}
		
		if (monitorArea==null)
			throw new RuntimeException("Cannot calculate window location with no monitor information.");
		
		// Set to max area in case height/width are too big for defaults
		if (preferredWidth>monitorArea.width) {
			preferredWidth = monitorArea.width;
		}
		if (preferredHeight>monitorArea.height) {
			preferredHeight = monitorArea.height;
		}
		
		// Now we can calculate an existing area to place it in
		Rectangle allRect = null;
		
		// Center on the parent if there is one, otherwise on the monitor
		if (parent!=null) {
			Rectangle parentRect = parent.getBounds();
			// Example: a parent at x=100 with width 800 and a preferred width of 300 gives x = 100
			// + 400 - 150 = 350. The result is not clamped to the monitor.
			allRect = new Rectangle(parentRect.x+(parentRect.width/2)-(preferredWidth/2), 
					parentRect.y+(parentRect.height/2)-(preferredHeight/2), preferredWidth, preferredHeight);
		} else {
			allRect = new Rectangle(monitorArea.x+(monitorArea.width/2)-(preferredWidth/2), 
					monitorArea.y+(monitorArea.height/2)-(preferredHeight/2), preferredWidth, preferredHeight);
		}
		
		return allRect;
	}
	
	private static void dialogForUpdate(final Shell parent, final String newerVersionString) {
		ResourceBundle stringsBundle = Resources.getLocalizedStringsBundle();
		Display display = parent.getDisplay();
		
		// No update means a plain message and an early return. The window below is built only for
		// an available update.
		if (newerVersionString == null) {
			Main.dialogIt("There are no updates currently available!\n\nCheck back soon " +
					"for future updates to " + Util.getProductName() + "!", 
					stringsBundle.getString("NO_UPDATE_TITLE"), display, parent);
			return;
		}
		
		final Shell myWindow = new Shell(parent, SWT.TITLE | SWT.BORDER);
		Rectangle windowRect = Util.calculateWindowLocation(parent, null, 300, 150);
		myWindow.setSize(windowRect.width, windowRect.height);
		myWindow.setLocation(windowRect.x, windowRect.y);
		GridLayout iLayout = new GridLayout();
		iLayout.numColumns= 2;
		myWindow.setLayout(iLayout);
		myWindow.setImages(Main.icons);
		final Text messageText = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL);
		
		if (newerVersionString != null) {
			myWindow.setText(stringsBundle.getString("UPDATE_TITLE"));
			messageText.append(stringsBundle.getString("UPDATE_AVAILABLE"));
		} else {
			myWindow.setText(stringsBundle.getString("NO_UPDATE_TITLE"));
			messageText.append(stringsBundle.getString("NO_UPDATE_AVAILABLE"));
		}
        GridData messageTextData = new GridData();
        messageTextData.verticalAlignment = SWT.FILL;
        messageTextData.grabExcessVerticalSpace = true;
		messageTextData.horizontalAlignment = SWT.FILL;
		messageTextData.horizontalSpan = 2;
		messageTextData.grabExcessHorizontalSpace = true;
		messageText.setLayoutData(messageTextData);
		messageText.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		// Yes and No each take one of the two grid columns, under the message that spans both.
		if (newerVersionString != null) {
			Button okButton = new Button(myWindow,SWT.PUSH);
			okButton.setText("    " + stringsBundle.getString("UPDATE_YES") + "    ");
			okButton.addSelectionListener(new SelectionAdapter()
                    {
                         public void widgetSelected(SelectionEvent e) {
                        	 myWindow.close();
                        	 downloadWithDialog(parent, newerVersionString);
                         }
                    });
			GridData okData = new GridData();
			okData.horizontalAlignment = GridData.CENTER;
			okData.horizontalSpan = 1;
			okData.grabExcessHorizontalSpace = true;
			okButton.setLayoutData(okData);
		}
		
		Button cancelButton = new Button(myWindow,SWT.PUSH);
		if (newerVersionString != null) {
			cancelButton.setText("     " + stringsBundle.getString("UPDATE_NO") + "    ");
			GridData cancelData = new GridData();
			cancelData.horizontalAlignment = GridData.CENTER;
			cancelData.horizontalSpan = 1;
			cancelData.grabExcessHorizontalSpace = true;
			cancelButton.setLayoutData(cancelData);
		} else {
			cancelButton.setText("     " + stringsBundle.getString("NO_UPDATE_OK") + "    ");
			GridData cancelData = new GridData();
			cancelData.horizontalAlignment = GridData.CENTER;
			cancelData.horizontalSpan = 2;
			cancelButton.setLayoutData(cancelData);
		}
		cancelButton.addSelectionListener(new SelectionAdapter()
                {
                     public void widgetSelected(SelectionEvent e) {
                    	 myWindow.close();
                     }
                });
		
		myWindow.pack();
		myWindow.open();
	}
	
	@SuppressWarnings("resource")
	private static void downloadWithDialog(Shell parent, String newerVersionString) {
		URL u;
		URLConnection uc;
		if(Registration.HACKED_FULL) {
			newerVersionString = ""; // Produce tm_windows.msi, not tm_windows5.0.2.msi
		}
		String urlString; // which URL to load
		String extension; // .dmg / .msi
		try {
			if (Util.isMac()) {
				urlString = updateBaseURL+"/"+PRODUCT_NAME_PREFIX_MAC+newerVersionString;
				extension = ".dmg";
			} else {
				urlString = updateBaseURL+"/"+PRODUCT_NAME_PREFIX_WIN+newerVersionString;
				extension = PRODUCT_INSTALLER_EXTENSION_WIN;
			}
			// Example download name with the newer layout: updateBaseURL + "/" + "<code>_windows"
			// + "9.4.0" + ".msi".
			if (WILL_UPDATE_TO_5)
				urlString += extension;
			u = new URL(urlString);
			System.out.println("Url is: " +u);
			uc = u.openConnection();
			if (Util.isMac()) {
				uc.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			} else {
				uc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; U; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			}
			int contentLength = uc.getContentLength();
			final Shell downloadingShell = new Shell(parent, SWT.TITLE | SWT.CLOSE);
			Display display = parent.getDisplay();
			ResourceBundle stringsBundle = Resources.getLocalizedStringsBundle();
			downloadingShell.setText(stringsBundle.getString("UPDATE_DOWNLOADING"));
			downloadingShell.setImages(Main.icons);
			Rectangle windowRect = Util.calculateWindowLocation(parent, parent.getDisplay(), 400, 100);
			downloadingShell.setSize(windowRect.width, windowRect.height);
			downloadingShell.setLocation(windowRect.x, windowRect.y);
			GridLayout iLayout = new GridLayout();
			downloadingShell.setLayout(iLayout);
			final ProgressBar finalBar = new ProgressBar(downloadingShell, SWT.HORIZONTAL | SWT.SMOOTH);
			finalBar.setMinimum(0);
			finalBar.setMaximum(contentLength);
			finalBar.setSelection(0);
			GridData finalData = new GridData();
			finalData.horizontalAlignment = SWT.FILL;
			finalBar.setLayoutData(finalData);
			// Make the text field fill the shell (but not progress bar!)
			final Text finalText = new Text(downloadingShell, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL);
	        GridData finalTextData = new GridData();
	        finalTextData.verticalAlignment = SWT.FILL;
	        finalTextData.grabExcessVerticalSpace = true;
	        finalTextData.horizontalAlignment = SWT.FILL;
	        finalTextData.grabExcessHorizontalSpace = true;
	        finalText.setLayoutData(finalTextData);
			finalText.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			finalText.append(stringsBundle.getString("UPDATE_DOWNLOADING"));
			downloadingShell.open();
			InputStream raw = uc.getInputStream();
			// Write the file
			File outFile = File.createTempFile("decipher_update", extension);
			OutputStream os = new FileOutputStream(outFile);
			byte[] buf = new byte[4096];
			int read;
			int total_read = 0;
			int last_total = 0;
			try {
				while((read = raw.read(buf)) >= 0)
				{
					os.write(buf, 0, read);
					total_read += read;
					// Advance the progress bar in steps of more than 1%
					if((double)(total_read - last_total)/contentLength > 0.01) {
						finalBar.setSelection(finalBar.getSelection() + (total_read - last_total));
						last_total = total_read;
					}
				}
			} finally {
				os.close();
				raw.close();
			}
			String fileURI = Util.fileUrl(outFile.getAbsolutePath());
			if (Util.isMac()) {
				// exec(String) splits the command on whitespace. On the Mac, fileUrl
				// percent-encodes spaces, so the path stays a single argument to open.
				Process process = Runtime.getRuntime().exec("open "+fileURI);
				process.waitFor();
			} else
				Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", outFile.getAbsolutePath()});
			// lastly delete share.dat on exit
			File possibleShareDat = new File(PDB.decipherAppDir+File.separator+"share.dat");
			// The exit hook has to be registered before System.exit below, because the process
			// ends right after the installer is launched.
			possibleShareDat.deleteOnExit();
			System.exit(0);
		} catch (SocketException e) {
			// skip to manual download page, user is not connected to internet
			e.printStackTrace();
			String welcomeOrDownloadURL = "http://vendor.example/updates/check_update.html?version=" + Util.currentVersion + "&product="+(char)Registration.getProductCode();
			openURLInBrowser(welcomeOrDownloadURL, true);
		} catch (Exception e) {
			e.printStackTrace();
			String welcomeOrDownloadURL = "http://vendor.example/updates/check_update.html?version=" + Util.currentVersion + "&product="+(char)Registration.getProductCode();
			openURLInBrowser(welcomeOrDownloadURL, true);
		}
	}
	
	/**
	 * Prompts user to hit Like to share
	 */
	public static void doLikeSuggest() {
		if (Registration.isPerDeviceTrial()) {
			return; // don't try to share if per device trial
		}
		Boolean hasOpenedFull = (Boolean)Preferences.getPreferenceItem("hasOpenedFull", null);
		// The first full run only records the flag. The share page opens once, on a later run.
		// hasShared is stored before the browser opens, so a failed open is not retried.
		if (hasOpenedFull == null || !hasOpenedFull) {
			Preferences.setPreferenceItem("hasOpenedFull", new Boolean(true)); // don't suggest share yet
		} else { // suggest share
			Boolean hasShared = (Boolean)Preferences.getPreferenceItem("hasShared", null);
			if (hasShared==null||!hasShared) {
				Preferences.setPreferenceItem("hasShared", new Boolean(true));
				if (isAtLeastVersion("5.0.0")) {
					ResourceBundle stringsBundle = Resources.getLocalizedStringsBundle();
					openURLInBrowser("http://"+stringsBundle.getString("SHARE_LINK"), true);
				} else {
					openURLInBrowser("http://vendor.example/dtm5-new-mac.html"
							, "http://vendor.example/dtm5-new-win.html", true);
				}
			}
		}
	}
	
	/** Reads the latest version number from the old info file on the update server */
	@SuppressWarnings("resource")
	private static String oldUpdateAvailable() {
		try {
			String urlString = updateBaseURL+"/"+TM_INFO;
			URL url = new URL(urlString);
			InputStream is = url.openStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			String line = r.readLine();
			if(line == null) {
				return null;
			}
			else
				return line.trim();
		} catch (@SuppressWarnings("unused") Exception e) {
			return null;
		}
	}
	
	/** Opens a file on the local filesystem with the default program associated with it
	 * by the user's operating system. (For example targetFile.jpg -> Preview.app/Photoshop.exe)
	 * @param targetFile The file to be opened locally
	 * @return 0 for success, 1 for failure to find, -1 for fallback
	 */
	public static int openFile(String targetFile) {
		try {
			// Locale.US keeps lowercasing independent of the user's locale.
			String lowerCase = targetFile.toLowerCase(Locale.US); // one less case to be insensitive to
			String osName = System.getProperty("os.name");
        	if (osName.contains("Mac") || osName.contains("mac")) {
        		// m4a files are opened in QuickTime
        		if (lowerCase.endsWith(".m4a")) {
        			// A nonzero exit from open falls through to the next attempt. The order is
        			// QuickTime, the SQLite browser, the default app, then TextEdit (-e).
        			String[] forceQTCommand = { "open", "-a", "/Applications/QuickTime Player.app", targetFile };
        			Process forceQT = Runtime.getRuntime().exec(forceQTCommand);
        			int quickTimeExit = forceQT.waitFor();
        			if (quickTimeExit == 0) {
        				return 0;
        			}
        		}
        		
        		// no default handler for sqlite, attempt to open in DB Browser for SQLite
        		if (lowerCase.endsWith(".sqlite") || lowerCase.endsWith(".db") || lowerCase.endsWith(".sqlitedb")) {
        			String[] forceSQLCommand = { "open", "-a", "/Applications/SQLite Database Browser 2.0 b1.app", targetFile };
        			Process forceSQL = Runtime
        					.getRuntime()
        					.exec(forceSQLCommand);
        			int sqliteBrowserExit = forceSQL.waitFor();
        			if (sqliteBrowserExit == 0) {
        				return 0;
        			}
        		}
        		
        		// attempt to open in default application
        		String[] openCommand = { "open", targetFile };
        		Process proc = Runtime.getRuntime().exec(openCommand); 
        		int openExit = proc.waitFor();
        		if (openExit == 0) {
        			return 0; // success
        		}
        		
        		// open in TextEdit
				String[] backupCommand = { "open", "-e", targetFile };
				Process backupProc = Runtime.getRuntime().exec(backupCommand); 
				int textEditExit = backupProc.waitFor();
				if (textEditExit == 0) {
					// -1 means the file opened only as text in TextEdit.
					return -1; // fallback
				}
				
				return 1; // total FAIL
        	} else {
        		if (targetFile.endsWith(".exe")) {
                        String[] commands = new String[3];
                        commands[0] = "cmd";
                        commands[1] = "/c";
                        commands[2] = "start " + targetFile;
                        Runtime.getRuntime().exec(commands);					
				} else if(isImage(lowerCase)) {
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+targetFile);
				} else {
					// Show the Windows "Open With" dialog
					Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL "+targetFile);
				}
        		// exec does not wait on Windows, so this path returns 0 whenever the process
        		// starts.
        		return 0; // success
        	}
        	
		} catch (Exception exc) {
			// Checked exceptions are wrapped, so callers see a RuntimeException instead of a
			// return code.
			throw new RuntimeException(exc); // keep a trace
		}
	}
	
	/**
	 * Extensions match only in all-lower or all-upper case, so "photo.Jpg" does not match. The
	 * whole name must end with the extension.
	 */
	private static final Pattern imagePattern = Pattern.compile(".*[.](?:jpg|jpeg|JPG|JPEG|gif|GIF|giff|GIFF|tif|TIF|tiff|TIFF|png|PNG"
			+ "|altPath)$");
	
	private static final Pattern videoPattern = Pattern.compile(".*[.](?:mov|MOV|avi|AVI|qt|QT|wmv|WMV|mp4|MP4|m4p|M4P|m4v|M4V|mpg"
			+ "|MPG|mpeg|MPEG|m4v|M4V|3gp|3GP|3g2|3G2)$");
	
	public static boolean isImage(String filename) {
		return imagePattern.matcher(filename).matches();
	}
	
	public static boolean isVideo(String filename) {
		return videoPattern.matcher(filename).matches();
	}
	
	/**
	 * Checks if file is an XML property list by checking whether it starts with "<?xml"
	 * @param myFile The file to check
	 * @return True if it looks like an XML property list
	 */
	public static boolean isXMLPropertyList(File myFile) {
		FileInputStream potentialPropFrom;
		try {
			potentialPropFrom = new FileInputStream(myFile);
			byte[] isXMLBuffer = new byte[8];
			// At most 8 bytes are read, so a file shorter than five bytes, or a missing one, gives
			// false.
			potentialPropFrom.read(isXMLBuffer);
			String typicalBeginningOfXmlPlist = new String(isXMLBuffer);
			potentialPropFrom.close();
			if(typicalBeginningOfXmlPlist.startsWith("<?xml"))
				return true;
		} catch (@SuppressWarnings("unused") Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Opens a URL in a web browser.
	 * 
	 * @param url The URL to open
	 * @param useDefaultHandler On Windows, when true, skips the browser lookup and uses the default handler
	 */
	public static void openURLInBrowser(String url, boolean useDefaultHandler) {
		try {
			if(isMac())
				Runtime.getRuntime().exec("open "+url);
			else if(!useDefaultHandler) { // Look for an installed browser, 0x80000002 is HKEY_LOCAL_MACHINE
				String query;
				String command = WinRegistry.readString(0x80000002,
						"SOFTWARE\\Classes\\ChromeHTML\\shell\\open\\command", "(Default)");
				// Two value names are tried. A non-null result from either counts as the browser
				// being installed.
				if (command == null) {
					command = WinRegistry.readString(0x80000002,
                								"SOFTWARE\\Classes\\ChromeHTML\\shell\\open\\command", "");
				}
				
				if (command != null) {
					// In cmd, an unescaped & would end the command and drop the rest of the query
					// string. The caret makes it a literal.
					url = url.replace("&", "^&");
					query = "cmd /s /c \"start chrome " + url + "\"";
					Runtime.getRuntime().exec(query);
				} else {
					command = WinRegistry.readString(0x80000002,
									"SOFTWARE\\Classes\\FirefoxHTML\\shell\\open\\command", "");
					if (command != null) {
						url = url.replace("&", "^&");
						String dist = "cmd /c start firefox "+url;
						Runtime.getRuntime().exec(dist);
					} else {
						// Try InternetExplorer

						command = WinRegistry.readString(0x80000002,
								"SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "");
						if (command == null) {
							command = WinRegistry.readString(0x80000002,
									"SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "(Default)");
						}
						if (command != null) {
							// prefer to use iexplore start command
							url = url.replace("&", "^&");
							String dist = "cmd /c start iexplore "+url;
							Runtime.getRuntime().exec(dist);
						} else { // Couldn't determine a browser, resort to default
							Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \""+url+"\"");
						}
					}
				}
			} else {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \""+url+"\"");
			}
			
		} catch(Exception e2) {
			throw new RuntimeException(e2);
		}
	}

	/**
	 * Opens the macOS or Windows URL specified based on what OS we are running at runtime.
	 * @param urlForMac URL for macOS
	 * @param urlForWindows URL for Windows
	 * @param useDefaultHandler On Windows, when true, uses the default handler instead of looking up a browser
	 */
	public static void openURLInBrowser(String urlForMac, String urlForWindows, boolean useDefaultHandler) {
		try {
			if(isMac())
				openURLInBrowser(urlForMac, useDefaultHandler);
			else
				openURLInBrowser(urlForWindows, useDefaultHandler);
		} catch(Exception e2) {
			throw new RuntimeException(e2);
		}
	}
	
	/**
	 * Opens a folder in Finder or Explorer.
	 * @param fullPath The path of the folder
	 */
	public static void openFolderInFinderExplorer(String fullPath) {
		try{
			if(isMac())
				Runtime.getRuntime().exec(new String[] {"open", fullPath});
			else
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \""+fullPath+"\"");
		} catch(Exception e2) {
			throw new RuntimeException(e2);
		}
	}

	public static String formatAsSize(long length) {
		// Uses decimal units with no GB step. Examples: 999 gives "999 B", 1500 gives "1.50 KB",
		// and 5,000,000,000 gives "5000.00 MB". String.format follows the default locale's decimal
		// separator.
		if(length < ONE_K)
			return "" + length + " B";
		else if(length < ONE_K * ONE_K)
			return String.format("%1$.2f KB", (double)length / ONE_K);
		else
			return String.format("%1$.2f MB", (double)length / (ONE_K * ONE_K));
	}
	
	private static final long ONE_K = 1000;
	
	private static Pattern csvChars = null;
	private static Pattern csvQuoter = null;
	
	public static String getShortPhone(String phone) {
		// Keeps the last six characters of numbers longer than six. For example, "+15551234567"
		// gives "234567". Values with '@' are returned whole.
		if(phone != null && phone.length() > 6 && phone.indexOf("@") < 0 && phone.indexOf("|") <= 0)
			return phone.substring(phone.length() - 6, phone.length());
		return phone;
	}
	
	public static String escapeCSV(String value) {
		if(csvChars == null) {
			csvChars = Pattern.compile("[,\"\r\n]");
			csvQuoter = Pattern.compile("\"");
		}
		// A value containing a comma, quote, CR or LF is wrapped in quotes, with inner quotes
		// doubled. Example: 5" screen, x becomes "5"" screen, x". The value must not be null.
		if(csvChars.matcher(value).find()) {
			Matcher m = csvQuoter.matcher(value);
			return "\"" + m.replaceAll("\"\"") + "\"";
		} else
			return value;
	}
	
	public static Image getDefaultImage(Display display) {
		ResourceBundle stringsBundle = Resources.getLocalizedStringsBundle();
		return loadImage(display, "res/" + stringsBundle.getString("CONTACT_DEFAULT_ICON"));
	}
	
	public static Image getGroupImage(Display display) {
		Resources.getLocalizedStringsBundle();
		return loadImage(display, "res/group.png");
	}
	
	private static final int THUMB_DIM = 50;
	
	private static Image mask = null;
	
	/**
	 * The frame is drawn onto the given image in place. The mask is kept both in this field and in
	 * the resource cache.
	 */
	private static Image addBox(Image photo) {
		if(mask == null)
			mask = loadImage(photo.getDevice(), "res/frame.png");
		GC gc = new GC(photo);
		gc.drawImage(mask, 0, 0);
		gc.dispose();
		return photo;
	}
	
	private static void addBoxFinalize() {
		if(mask != null) {
			// disposeImage also removes the cache entry, and resetting the field makes the next
			// addBox reload the frame.
			disposeImage(mask, "res/frame.png");
			mask = null;
		}
	}
	
	public static Image makeContactThumb(byte photo[], Display display) {
		Image contactPhoto;
	    if (photo == null) {
	        return null;
		} else {
	    	try {
		    	// Undecodable bytes raise SWTException, which returns null, the same as a null
		    	// array. The result is a 50x50 image owned by the caller.
		    	contactPhoto = new Image(display, new ByteArrayInputStream(photo));
		    	Image resizedPhoto = resizeImage(contactPhoto, THUMB_DIM, THUMB_DIM, display);
		    	// Only the scaled copy is returned, so the decoded original is disposed here.
		    	contactPhoto.dispose();
		    	addBox(resizedPhoto);
		    	return resizedPhoto;
			} catch(SWTException ioe) {
				return null;
			}
	    }
	}
	
	public static File createTempDirectory(File parent) throws IOException {
        // createTempFile reserves a unique name. The file is then deleted and a directory is made
        // at the same path. Either step failing throws IOException. Example name: product name,
        // random digits, then " Safe to Erase".
        final File temp = File.createTempFile(getProductName(), " Safe to Erase", parent);
        if (!(temp.delete()))
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        if (!(temp.mkdir()))
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        return temp;
    }
	
	public static String encodeURIComponent(String s) {
	    String result = null;
	    try {
	        // URLEncoder does form encoding. Spaces become '+' and are turned into %20, then !'()~
	        // are un-escaped. A literal '+' was already encoded as %2B, so the first replace
	        // leaves it alone. Example: "a b(1)" becomes "a%20b(1)".
	        result = URLEncoder.encode(s, "UTF-8")
	                .replaceAll("\\+", "%20")
	                .replaceAll("\\%21", "!")
	                .replaceAll("\\%27", "'")
	                .replaceAll("\\%28", "(")
	                .replaceAll("\\%29", ")")
	                .replaceAll("\\%7E", "~");
	    } catch (UnsupportedEncodingException e) {
	        // UTF-8 is a charset every Java runtime must support, so this branch is not expected
	        // to run.
	        result = s;
	    }
	    return result;
	}
	
	/**
	 * Requests a URL and ignores the response.
	 * @param url The URL to request.
	 */
	public static void pingURL(String url) {
		try {
			try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
				// The "\\A" delimiter reads the whole body as one token. An empty body or any
				// network error is ignored.
				scanner.useDelimiter("\\A").next();
			}
		} catch(Exception e) {
		}
	}
	
	public static String byteCountToDisplaySize(long size) {
        // 1024^3 is 2^30, which still fits in an int before widening to long.
        final long giga = 1024 * 1024 * 1024;
        final long mega = 1024 * 1024;
        final long kilo = 1024;
        // Uses binary units; for example, 1536 gives "1.500 KB".
        double calculate = ((double)(size)) / ((double)giga);
        if (calculate >= 1.0)
            return String.format("%.3f GB", calculate);
        calculate = ((double)(size)) / ((double)mega);
        if (calculate >= 1.0)
            return String.format("%.3f MB", calculate);
        calculate = ((double)(size)) / ((double)kilo);
        if (calculate >= 1.0)
            return String.format("%.3f KB", calculate);
        return size + " bytes";
    }
}
