/*
 * Manages the product's license: a serialized map kept in the app directory, holding the license
 * code under one key and a per-device signature under each lowercased device id. getLicenseInfo
 * loads and caches that map, allowing only HashMap, String and byte[] to be deserialized, and then
 * syncs the device entries with the license server through updateActivations. Trial checks, device
 * activation, activation counts and the version lookup all read that shared cache. Changes go to
 * disk only through saveLicenseInfo. dialogForLicenseCode is the SWT entry point: it stores a
 * checked code and can then hand a pending device to registerUDID.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Registration {
	/**
	 * The server host depends on the WILL_UPDATE_TO_7 flag, and every license server call in this
	 * class goes to it.
	 */
	private static final String host = Util.WILL_UPDATE_TO_7 ? "l2.vendorsite.example" : "license.vendorsite.example";
	private static final String SIGNATURE_KEY = "signature", LICENSE_CODE_KEY = "license";
	/**
	 * Per java.io.File, this returns 0 when the license file does not exist.
	 */
	public static long getLicenseFileLastModified() {
		return new File(PDB.decipherAppDir + File.separator + getLicenseFile()).lastModified();
	}
	/**
	 * File name per product. When WILL_UPDATE_TO_5 is set, the product code byte goes into the
	 * name, so a code of 'A' gives "dmAinfo.dat". Otherwise kinds without a case here, such as
	 * ADDRESSBOOK, throw. This affects every load, save and delete.
	 */
	private static String getLicenseFile() {
		if (Util.WILL_UPDATE_TO_5)
			return "dm" + ((char)getProductCode()) + "info.dat";
		switch (Kind.softwareKind) {
		case TMATTACH:
		case TEXTMESSAGE:
			return "dtminfo.dat";
		case VOICEMAIL:
			return "dvminfo.dat";
		case SCAVENGER:
			return "dbbinfo.dat";
		case CLEANER:
			return "dpcinfo.dat";
		case REPAIR:
			return "dbrinfo.dat";
		case ACTIVITY:
			return "datinfo.dat";
		default:
			throw new RuntimeException("Cannot get license file for this program");
		}
	}
	/**
	 * One byte per software kind. WILL_UPDATE_TO_7 is checked before WILL_UPDATE_TO_5, so when
	 * both are set a text-message build gets 'E', not 'A'. This byte goes to the server, to
	 * signature checks and into the license file name.
	 */
	public static byte getProductCode() {
		switch (Kind.softwareKind) {
		case TMATTACH:
		case TEXTMESSAGE:
			if (Util.WILL_UPDATE_TO_7)
				return (byte) 'E';
			if (Util.WILL_UPDATE_TO_5)
				return (byte) 'A';
			return (byte) 'T';
		case VOICEMAIL:
			if (Util.WILL_UPDATE_TO_7)
				return (byte) 'F';
			if (Util.WILL_UPDATE_TO_5)
				return (byte) 'B';
			return (byte) 'V';
		case SCAVENGER:
			if (Util.WILL_UPDATE_TO_7)
				return (byte) 'G';
			return (byte) 'C';
		case CLEANER:
			return (byte) 'J';
		case REPAIR:
			return (byte) 'K';
		case ACTIVITY:
			return (byte) 'M';
		case ADDRESSBOOK:
			if (Util.WILL_UPDATE_TO_7)
				return (byte) 'H';
			return (byte) 'D';
		case WHATSAPP:
			return (byte) 'L';
		case BATTERY:
			return (byte) 'N';
		default:
			throw new RuntimeException("No valid product code for this product.");
		}
	}
	/**
	 * Only three codes map to a pair of {display name, download page}; any other code gives null,
	 * so the register dialog falls back to its generic invalid-code message.
	 */
	private static String[] infoForProductCode(byte productCode) {
		switch (productCode) {
		case 'A':
			return new String[] {"Decipher TextMessage 5", Util.isMac() ? "http://vendorsite.example/trial-mac.html" : "http://vendorsite.example/trial-win.html"}; /* Decipher TextMessage 5 Trial */
		case 'E':
			return new String[] {"Decipher TextMessage 7", Util.isMac() ? "http://vendorsite.example/trial-mac.html" : "http://vendorsite.example/trial-win.html"}; /* Decipher TextMessage 7 */
		case 'T':
			return new String[] {"Decipher TextMessage 4", Util.isMac() ? "http://vendorsite.example/dtm4-mac.html" : "http://vendorsite.example/dtm4-win.html"}; /* Decipher TextMessage 4 */
		default:
			return null;
		}
	}
	/**
	 * True when there is no license map at all, or the map holds no license code yet, which means
	 * no device can be activated.
	 */
	public static boolean isPerDeviceTrial() {
		HashMap licenseInfo = getLicenseInfo();
		if (licenseInfo == null)
			return true;
		if ((String) licenseInfo.get(LICENSE_CODE_KEY) == null)
			return true;
		return false;
	}
	/**
	 * Each missing piece (no map, no signature for this device, no code) counts as trial. Only a
	 * signature that License.verify accepts for this code, product byte and lowercased id makes
	 * the device full. Verification errors are rethrown unchecked rather than treated as trial.
	 */
	public static boolean isTrialForUDID(final String udid) {
		if (HACKED_FULL)
			return false;
		if (isPerDeviceTrial()) {
			return true;
		}
		HashMap licenseInfo = getLicenseInfo();
		if (licenseInfo == null)
			return true;
		// Keys are stored lowercased by registerUDID and updateActivations, so the lookup must use
		// the same case.
		String udidLower = udid.toLowerCase();
		byte[] signature = (byte[]) licenseInfo.get(udidLower);
		if (signature == null)
			return true;
		String licenseCode = (String) licenseInfo.get(LICENSE_CODE_KEY);
		if (licenseCode == null)
			return true;
		byte productCode = getProductCode();
		try {
			return !License.verify(licenseCode, productCode, udidLower, signature);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Changes only the cached map, creating an empty one if no file was loaded; callers must call
	 * saveLicenseInfo afterwards for the code to reach disk.
	 */
	public static void setLicenseInfo(String licenseCode) {
		HashMap licenseInfo = getLicenseInfo();
		if (licenseInfo == null) { 
			cachedLicenseInfo = new HashMap<String, String>();
			licenseInfo = cachedLicenseInfo;
		}
		licenseInfo.put(LICENSE_CODE_KEY, licenseCode);
	}
	/**
	 * Any failure in the server query returns 0, so a result of 0 can mean either an exhausted
	 * license or an unreachable server.
	 */
	public static int remainingActivations() {
		try {
			System.out.println("calling remaining activations");
			return License.remainingActivations(host, getLicenseCode(), getProductCode());
		} catch (Exception e) {
			System.out.println("remainingActivations:" + e);
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * One map entry is the license code, so the rest are devices: {license, idA, idB} gives 3 - 1
	 * = 2.
	 */
	public static int usedActivations() {
		HashMap licenseInfo = getLicenseInfo();
		if (licenseInfo == null)
			return 0;
		return licenseInfo.size() - 1;
	}
	/**
	 * Without a stored code, this opens the license dialog with this device pending and returns
	 * false; that dialog calls back here once a code is saved. Otherwise the server issues a
	 * signature. It is stored and saved only if it verifies locally, and the method returns true
	 * only on that path.
	 */
	public static boolean registerUDID(String udid, String commonName, Shell shell, Reloadable reloadable) {
		System.out.println("registerUDID");
		if (isPerDeviceTrial()) {
			Registration.dialogForLicenseCode(shell, true, reloadable, udid, commonName);
			return false;
		}
		System.out.println("registerUDID not per device trial");
		HashMap licenseInfo = getLicenseInfo();
		// Not null here, because isPerDeviceTrial just returned false.
		String licenseCode = (String) licenseInfo.get(LICENSE_CODE_KEY);
		if (commonName == null)
			commonName = "Your device";
		byte[] signature;
		boolean result = false;
		// Lowercased before registering so the stored key matches what isTrialForUDID looks up.
		udid = udid.toLowerCase();
		try {
			signature = License.register(host, licenseCode, getProductCode(), udid, commonName);
			// If the server's signature does not verify, nothing is stored and the user is shown
			// counts and sent to license management instead.
			if (License.verify(licenseCode, getProductCode(), udid, signature)) {
				licenseInfo.put(udid, signature);
				saveLicenseInfo();
				int remainingActivations = remainingActivations();
				Main.dialogIt(commonName + " is successfully activated. You have " + remainingActivations + (remainingActivations == 1 ? " activation remaining after this one." : " activations remaining after this one."), "Success!", shell.getDisplay(), null, new Main.DialogResponder() {
					public void okPressed() {
						Util.openURLInBrowser("http://faq.vendorsite.example/solution/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that-mean-", true);
					}
				}, null);
				result = true;
			} else {
				int usedActivations = usedActivations();
				int remainingActivations = remainingActivations();
				Main.dialogIt("According to our records, you have activated " + usedActivations + (usedActivations == 1 ? " device" : " devices") + " and have " + remainingActivations + " activations remaining. A web browser window will open with your license and activation information now.", "Need More Devices?", shell.getDisplay(), new Main.DialogResponder() {
					public void okPressed() {
						Registration.openLicenseManagement();
					}
				}, null);
			}
		} catch (UnknownHostException e) {
			// Network failures are reported by kind; the method then returns false with no change
			// to the map.
			Main.dialogIt("Could not connect to " + host, "Contact us", shell.getDisplay(), null);
		} catch (SocketTimeoutException e) {
			Main.dialogIt("Timeout while trying to register with " + host, "Contact us", shell.getDisplay(), null);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			Main.dialogIt("Unknown registration error", "Contact us", shell.getDisplay(), null);
		}
		return result;
	}
	/**
	 * Makes the local device entries match the server's list. Devices the server reports but the
	 * map lacks are registered again to obtain a signature. Local devices the server does not list
	 * are removed. The file is rewritten only if something changed. A null server reply aborts
	 * before any culling, and all exceptions are swallowed.
	 */
	private static void updateActivations() {
		try {
			HashMap licenseInfo = Registration.getLicenseInfo();
			final String licenseCode = (String) licenseInfo.get(Registration.LICENSE_CODE_KEY);
			boolean changed = false;
			ArrayList<String> serverInfoKeys = new ArrayList<String>();
			// With no license code, serverInfoKeys stays empty, so the loop below removes every
			// device entry.
			if (licenseCode != null) {
				ArrayList<String[]> serverInfo = License.getActivations(host, licenseCode, Registration.getProductCode());
				System.out.println("Activated is: " + serverInfo);
				if (serverInfo == null) {
					System.out.println("Aborting due to null response from server.");
					return;
				}
				for (String[] deviceActivation : serverInfo) {
					String udid = deviceActivation[0];
					String commonName = deviceActivation[1];
					serverInfoKeys.add(udid);
					if (!licenseInfo.containsKey(udid)) {
						byte[] sig = License.register(host, licenseCode, Registration.getProductCode(), udid, commonName);
						licenseInfo.put(udid, sig);
						changed = true;
					}
				}
			}
			// Keys are gathered first and removed in a second loop; removing while iterating
			// keySet would throw ConcurrentModificationException.
			ArrayList<String> toRemove = new ArrayList<String>();
			// now, cull any activations we have but that the server doesn't know about.
			for (String storedKey : (Set<String>) licenseInfo.keySet()) {
				if (storedKey.equals(Registration.LICENSE_CODE_KEY))
					continue;
				if (!serverInfoKeys.contains(storedKey))
					toRemove.add(storedKey);
			}
			for (String remove : toRemove) {
				licenseInfo.remove(remove);
				changed = true;
			}
			if (changed) Registration.saveLicenseInfo();
		} catch (Exception e) {}
	}
	/**
	 * The app directory path stands in as the device identifier for the older per-install
	 * registration in registerWithDialog.
	 */
	private static String getDeviceSpecificInfo() {
		return PDB.decipherAppDir;
	}
	private static Boolean trial = null;
	public static boolean isTrial() {
		return true;
	}
	/**
	 * Returns "none" when no license file exists, and null when the map has no code entry.
	 */
	public static String getLicenseCode() {
		HashMap licenseInfo = getLicenseInfo();
		if (licenseInfo == null)
			return "none";
		return (String) licenseInfo.get(LICENSE_CODE_KEY);
	}
	public static boolean HACKED_FULL = false;
	/**
	 * Clearing the cache as well as deleting the file makes the next getLicenseInfo return null
	 * instead of the stale map.
	 */
	private static void clearLicenseInfo() {
		cachedLicenseInfo = null;
		File file = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
		file.delete();	
	}
	/**
	 * Shared cache of the license file. It holds byte[] signatures as well as String values, which
	 * is why callers use it as a raw HashMap and cast.
	 */
	private static HashMap<String, String> cachedLicenseInfo;
	/**
	 * Returns the cached map if present; otherwise reads the file, or returns null if it is absent
	 * or unreadable. Only the first successful read triggers updateActivations. A missing class is
	 * rethrown unchecked.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap getLicenseInfo() {
		try {
			if (cachedLicenseInfo != null)
				return cachedLicenseInfo;
			File file = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
			if (!file.exists())
				return null;
			FileInputStream fis = new FileInputStream(file);
			// Class allow-list for deserialization: any class other than HashMap, String or byte[]
			// raises InvalidClassException. That is an IOException, so the catch below turns it
			// into a null return.
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(HashMap.class.getName()) && !name.equals(String.class.getName()) && !name.equals(byte[].class.getName()))
						throw new InvalidClassException(name, "Unexpected class in license file");
					return super.resolveClass(desc);
				}
			};
			HashMap toReturn = (HashMap) ois.readObject();
			// The cache must be set before updateActivations, because that method calls
			// getLicenseInfo again and would otherwise reopen the file and recurse.
			cachedLicenseInfo = toReturn;
			ois.close();
			updateActivations();
			return toReturn;
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return null;
	}
	/**
	 * Does nothing when no map has been loaded or created.
	 */
	public static void saveLicenseInfo() {
		if (cachedLicenseInfo != null)
			saveLicenseInfo(cachedLicenseInfo);
	}
	/**
	 * Replaces the whole file with the given map. It does not touch cachedLicenseInfo, and an I/O
	 * failure is rethrown unchecked.
	 */
	public static void saveLicenseInfo(HashMap info) {
		try {
			File file = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file)); 
			oos.writeObject(info);
			oos.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Opens the dialog with no device pending, so a successful code just shows the activation
	 * summary.
	 */
	public static void dialogForLicenseCode(final Shell shell, boolean isRegistering, final Reloadable reloadable) {
		dialogForLicenseCode(shell, isRegistering, reloadable, null, null);
	}
	/**
	 * Builds a modal code-entry dialog. udid and commonName are non-null only when it is opened
	 * from registerUDID, and then a valid code leads straight into activating that device.
	 */
	public static void dialogForLicenseCode(final Shell shell, boolean isRegistering, final Reloadable reloadable, final String udid, final String commonName) {
		final ResourceBundle res = Resources.getLocalizedStringsBundle();
		final Display display = shell.getDisplay();
		final Shell dialog = new Shell(display, SWT.PRIMARY_MODAL | SWT.BORDER | SWT.TITLE);
		dialog.setText("Unlock the Full " + Util.getProductName() + "!");
		// Two columns: the label and the text field share one row, while the message and the
		// button row span both columns.
		final int cols = 2;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = cols;
		dialog.setLayout(gridLayout);
		dialog.setImages(Main.icons);
		Text messageField = new Text(dialog, SWT.READ_ONLY | SWT.WRAP);
		if (isRegistering) {
			messageField.append("Thank you for registering your copy of " + Util.getProductName());
			messageField.append(". Please enter your license code below.");
			messageField.append(" If you do not have a license code, you can purchase one from our website.");
		} else {
			messageField.append("Thank you for using the " + Util.getProductName() + " trial.");
			messageField.append(" We hope you'll consider registering the software.");
			messageField.append(" You can purchase a license code from our website.");
		}
		GridData messageData = new GridData();
		messageData.verticalAlignment = SWT.FILL;
		messageData.grabExcessVerticalSpace = true;
		messageData.horizontalAlignment = SWT.FILL;
		messageData.horizontalSpan = cols;
		messageData.grabExcessHorizontalSpace = true;
		messageField.setLayoutData(messageData);
		messageField.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		new Label(dialog, SWT.NONE).setText("License Code:");
		final Text licenseField = new Text(dialog, SWT.BORDER);
		GridData licenseData = new GridData();
		licenseData.horizontalAlignment = SWT.FILL;
		licenseData.grabExcessHorizontalSpace = true;
		licenseData.horizontalSpan = cols - 1;
		licenseField.setLayoutData(licenseData);
		licenseField.setText("");
		Composite buttonsComposite = new Composite(dialog, SWT.NONE);
		GridLayout buttonsCompositeLayout = new GridLayout();
		buttonsCompositeLayout.numColumns = 3;
		buttonsComposite.setLayout(buttonsCompositeLayout);
		GridData buttonsCompositeGridData = new GridData();
		buttonsCompositeGridData.horizontalAlignment = SWT.FILL;
		buttonsCompositeGridData.grabExcessHorizontalSpace = true;
		buttonsCompositeGridData.horizontalSpan = cols;
		buttonsComposite.setLayoutData(buttonsCompositeGridData);		
		Button register = new Button(buttonsComposite, SWT.PUSH);
		register.setText("       " + res.getString("REGISTER") + "       ");
		register.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				String code = licenseField.getText();
				// Surrounding whitespace is trimmed so a pasted code still passes License.check.
				if (code != null) code = code.trim();
				if (License.check(code, Registration.getProductCode()) == License.CodeCheckResult.OK) {
					// Order matters: cache the code, write it, then sync activations, so later
					// calls no longer see a per-device trial.
					Registration.setLicenseInfo(code);
					Registration.saveLicenseInfo();
					updateActivations();
					// The dialog closes before registerUDID runs; registerUDID now finds a code
					// and goes to the server instead of reopening this dialog.
					if (udid != null) {
						dialog.close();
						Registration.registerUDID(udid, commonName, shell, reloadable);
						reloadable.reload();
					} else {
						Main.dialogIt("Thank you for registering! Your license code is initially valid for " + remainingActivations() + " devices. Please activate the iPhones and iPads you are interested in viewing.", "Registration Complete!", display, null, new Main.DialogResponder() {
							public void okPressed() {
								Util.openURLInBrowser("http://faq.vendorsite.example/solution/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that-mean-", true);
							}
						}, shell);
						reloadable.reload();
						dialog.close();
					}
				} else {
					// A code that is valid for another known product closes this dialog and offers
					// that product's download page instead.
					Byte productCode = License.getProductCode(code);
					if (productCode != null && productCode != Registration.getProductCode()) {
						final String[] info = Registration.infoForProductCode(productCode);
						if (info != null) {
							Main.dialogIt("This license code is for " + info[0] + " and this program is " + Util.getMajorVersionString() + ". Press OK to download the correct program.", "License is For Another Program", display, new Main.DialogResponder() {
								public void okPressed() {
									Util.openURLInBrowser(info[1], true);
								}
							}, shell);
							dialog.close();
							return;
						}
					}
					// Unknown or malformed codes get a generic message, and this dialog stays open
					// so the user can retype.
					Main.dialogIt(res.getString("REGISTER_NOT_A_CODE"), res.getString("REGISTER_NOT_A_CODE_TITLE"), display, null, dialog, false, false, 350, 200);
				}
			}
		});
		GridData registerGridData = new GridData();
		registerGridData.grabExcessHorizontalSpace = true;
		registerGridData.horizontalAlignment = GridData.CENTER;
		register.setLayoutData(registerGridData);
		Button purchase = new Button(buttonsComposite, SWT.PUSH);
		purchase.setText("    " + res.getString("PURCHASE_CODE") + "    ");
		purchase.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				dialog.close();
				Registration.openPurchasePage();
			}
		});
		GridData purchaseGridData = new GridData();
		purchaseGridData.grabExcessHorizontalSpace = true;
		purchaseGridData.horizontalAlignment = GridData.CENTER;
		purchase.setLayoutData(purchaseGridData);
		Button cancel = new Button(buttonsComposite, SWT.PUSH);
		cancel.setText("    " + res.getString("CANCEL") + "    ");
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				dialog.close();
			}
		});
		GridData cancelGridData = new GridData();
		cancelGridData.grabExcessHorizontalSpace = true;
		cancelGridData.horizontalAlignment = GridData.CENTER;
		cancel.setLayoutData(cancelGridData);
		// Size and position come from the helper given 500x150 and the parent shell.
		Rectangle topMiddleBounds = Util.calculateWindowLocation(shell, display, 500, 150);
		dialog.setSize(topMiddleBounds.width, topMiddleBounds.height);
		dialog.setLocation(topMiddleBounds.x, topMiddleBounds.y);
		dialog.open();
	}
	/**
	 * Picks a localized purchase string per kind, using the text-message entry for any kind not
	 * listed.
	 */
	private static String getUpgradeLink() {
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		switch (Kind.softwareKind) {
		case VOICEMAIL:
			return res.getString("PURCHASE_VOICEMAIL");
		case SCAVENGER:
			return res.getString("PURCHASE_SCAVENGER");
		case ADDRESSBOOK:
			return res.getString("PURCHASE_ADDRESSBOOK");
		default:
			return res.getString("PURCHASE_TEXTMESSAGE");
		}
	}
	/**
	 * Opens a purchase page chosen by kind; kinds without a case, such as CLEANER or ACTIVITY, get
	 * the general store page.
	 */
	public static void openPurchasePage() {
		Resources.getLocalizedStringsBundle();
		String str;
		switch (Kind.softwareKind) {
		case TEXTMESSAGE:
			str = "https://vendorsite.example/purchase-text-message.html";
			break;
		case VOICEMAIL:
			str = "https://vendorsite.example/purchase-voicemail.html";
			break;
		case SCAVENGER:
		case ADDRESSBOOK:
			str = "https://vendorsite.example/purchase-backup-browser.html";
			break;
		case REPAIR:
			str = "https://vendorsite.example/purchase-backup-repair.html";
			break;
		case WHATSAPP:
			str = "https://vendorsite.example/purchase-whatsapp.html";
			break;
		default:
			str = "https://store.vendorsite.example/";
		}
		Util.openURLInBrowser(str, true);
		
	}
	/**
	 * Older per-install registration: shows a progress window, registers the code against the app
	 * directory path and verifies the signature. On success it overwrites the license file with a
	 * new map holding the signature and code, and exits the program when OK is pressed. Any other
	 * exception goes to the crash reporter.
	 */
	private static void registerWithDialog(final Display display, final String code) {
		Shell reg = null;
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		try {
			reg = new Shell(display, SWT.CLOSE | SWT.TITLE);
			reg.setText(res.getString("REGISTER_WORKING"));
			reg.setImages(Main.icons);
			Rectangle r = Util.calculateWindowLocation(null, display, 400, 100);
			reg.setSize(r.width, r.height);
			reg.setLocation(r.x, r.y);
			reg.setLayout(new GridLayout());
			ProgressBar bar = new ProgressBar(reg, SWT.SMOOTH | SWT.HORIZONTAL | SWT.INDETERMINATE);
			GridData data = new GridData();
			data.horizontalAlignment = SWT.FILL;
			bar.setLayoutData(data);
			Text workingText = new Text(reg, SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
			GridData g = new GridData();
			g.verticalAlignment = SWT.FILL;
			g.grabExcessVerticalSpace = true;
			g.horizontalAlignment = SWT.FILL;
			g.grabExcessHorizontalSpace = true;
			workingText.setLayoutData(g);
			workingText.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			workingText.append(res.getString("REGISTER_SENDING"));
			reg.pack();
			reg.open();
			// These defaults are shown when no exception occurs but the signature fails to verify;
			// each catch below replaces them with a more specific message.
			String registerReturn = res.getString("REGISTER_CODE_MAXED");
			String title = res.getString("REGISTER_CODE_MAXED_TITLE");
			boolean success = false;
			byte[] signature = null;
			try {
				signature = License.registerOLD(host, code, Registration.getProductCode(), Registration.getDeviceSpecificInfo());
				success = License.verify(code, Registration.getProductCode(), Registration.getDeviceSpecificInfo(), signature);
			} catch (UnknownHostException e) {
				registerReturn = res.getString("REGISTER_CONN_FAILED");
				title = res.getString("REGISTER_CONN_FAILED_TITLE");
			} catch (SocketTimeoutException e) {
				registerReturn = res.getString("REGISTER_TIMEOUT");
				title = res.getString("REGISTER_TIMEOUT_TITLE");
			} catch (IOException e) {
				System.out.println(e);
				registerReturn = res.getString("REGISTER_CONN_UNKNOWN");
				title = res.getString("REGISTER_CONN_UNKNOWN_TITLE");
			}
			if (!success) {
				Main.dialogIt(registerReturn + " " + res.getString("REGISTER_CONTACT_US"), title, display, null);
			} else { // success
				HashMap<String, Object> newInfo = new HashMap<String, Object>();
				newInfo.put(Registration.SIGNATURE_KEY, signature);
				newInfo.put(Registration.LICENSE_CODE_KEY, code);
				Registration.saveLicenseInfo(newInfo);
				Main.dialogIt(res.getString("REGISTER_SUCCESS") + " " + Util.getProductName() + " " + res.getString("REGISTER_SUCCESS_MSG"), res.getString("REGISTER_SUCCESS"), display, new Main.DialogResponder() {
					public void okPressed() {
						System.exit(0);
					}
				}, null).open();
			}
		} catch (Exception e) {
			Main.runCrashReporter(display, e);
		}
	}
	
	/**
	 * Returns null when there is no map, no code, or an I/O error during lookup. When the code
	 * fails License.check or the server returns nothing, it deletes the license, disables the
	 * parent and shows a dialog that exits the program, returning "0.0.0" meanwhile. Otherwise it
	 * returns the trimmed version string.
	 */
	public static String getLatestVersionNumber(final Shell parent) {
		HashMap licenseInfo = getLicenseInfo();
		if (licenseInfo == null) {
			System.out.println("INFO IS NULL");
			return null;
		}
		String licenseCode = (String) licenseInfo.get(Registration.LICENSE_CODE_KEY);
		if (licenseCode == null)
			return null;
		byte productCode = getProductCode();
		String versionLookup = null;
		if (License.check(licenseCode, productCode) == License.CodeCheckResult.OK) {
			try {
				versionLookup = License.lookup(host, licenseCode, productCode);
			} catch (IOException e) {
				return null;
			}
		}
		if (versionLookup == null) {
			ResourceBundle res = Resources.getLocalizedStringsBundle();
			clearLicenseInfo();
			parent.setEnabled(false);
			Main.dialogIt(res.getString("LICENSE_NOT_VALID"), res.getString("REGISTER_CODE_INVALID_TITLE"), parent.getDisplay(), new Main.DialogResponder() {
				public void okPressed() {
					System.exit(0);
				}
			}, parent);
			return "0.0.0";
		}
		versionLookup = versionLookup.trim();
		return versionLookup;
	}
	
	public static boolean isLatestVersionUnregistered() {
		try {
			// The update page is named after the product code character, so 'E' gives E.html.
			String charStr = Character.toString((char)getProductCode());
			URL url = new URL("http://vendorsite.example/updates/" + charStr + ".html");
			Scanner scanner = new Scanner(url.openStream(), "UTF-8");
			// The "\A" delimiter makes the whole stream one token. An empty page makes next()
			// throw, which the catch turns into true.
			String contents = scanner.useDelimiter("\\A").next();
			if (contents == null)
				return true;
			contents = contents.trim();
			return Util.isAtLeastVersion(contents);
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Concatenating the byte product code puts its decimal value in the URL, so 'E' is sent as 69.
	 */
	public static void openLicenseManagement() {
		Util.openURLInBrowser("http://vendorsite.example/license-management/info.php?licensecode=" + getLicenseCode() + "&product=" + getProductCode(), true);
	}
	
	
}
