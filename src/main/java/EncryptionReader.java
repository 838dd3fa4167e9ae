/*
 * Opens, decrypts and parses files from a backup directory whose Manifest.plist may mark it as
 * encrypted. getKeybag finds the manifest. getKeybagFromFile reads IsEncrypted and unlocks
 * BackupKeyBag with a password taken first from a per-backup cache, then from passwords already
 * accepted for the same device UDID, and last from a Swing prompt that repeats until it works or
 * is cancelled. The resulting Keybag goes to the openEncryptedFileForRead overloads, which return
 * a plain stream or an AES-decrypting one depending on whether the record yields a decryption key.
 * decryptFile and parsePlist build on those overloads, and both password caches are static, so an
 * accepted password is reused by later calls for the life of the process.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class EncryptionReader {

	/**
	 * Maps a lowercased device UDID to every password that has unlocked a keybag for that device;
	 * the list grows by one each time a prompted password succeeds.
	 */
	private static final Map<String,ArrayList<String>> knownPasswords = new TreeMap<String, ArrayList<String>>();
	/**
	 * Maps a backup directory's absolute path to the last password accepted for it, and this cache
	 * is tried before any other password source.
	 */
	private static final Map<String,String> passwordsForBackups = new TreeMap<String,String>();
	
	
	/* convenience used for searching when we don't want to create a full record */
	public static MBDB.Record makeTempRecord(String domain,String path,byte[] encryptionKey,short flags) {
		// Only these four fields are set; every other field keeps whatever the no-argument
		// MBDB.Record constructor gives it.
		MBDB.Record r = new MBDB.Record();
		r.domain = domain;
		r.path = path;
		r.encryptionKey = encryptionKey;
		r.flags = flags;
		return r;
	}
	
	/* convenience as above. Takes a Short to allow null flags. */
	public static MBDB.Record makeTempRecord(String domain,String path,byte[] encryptionKey,Short flags) {
		// A null flags value becomes 0 before delegating.
		return makeTempRecord(domain, path, encryptionKey, flags == null ? (short)0 : flags.shortValue());
	}

	public static boolean isThisFileEncrypted(MBDB.Record rec,Keybag keybag) {
		if (keybag == null)
			return false;
		
		try {
			// A non-null key means the record carries its own encryption, so the file needs
			// decrypting; null means it is stored as-is.
			if (rec.getDecryptionKey(keybag) != null)
				return true;
			else {
				return false;
			}
		} catch (Keybag.InvalidPasswordException e) {
			/* this can only mean something is encrypted */
			return true;
		}
	}
	
	public static InputStream openEncryptedFileForRead(File f,MBDB.Record rec,Keybag keybag) {
		
		if (rec == null)
			return null;
		
		if (!f.exists())
			return null;
		
		try {
			// Without a keybag, or when the record yields no key, the file is returned
			// undecrypted.
			if (keybag == null)
				return FileUtils.openInputStream(f);
		
			byte[] key = rec.getDecryptionKey(keybag);
			
			if (key == null)
				return FileUtils.openInputStream(f);
		
			return Keybag.AESDecrypt(key, f);
		} catch (Keybag.InvalidPasswordException err) {
			// A wrong password is reported on stdout and becomes a null stream, while an I/O
			// failure is rethrown unchecked.
			System.out.println("encrypted with the wrong password?");
			err.printStackTrace();
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	public static InputStream openEncryptedFileForRead(File f,String domain,String path,ArrayList<MBDB.Record> records,Keybag keybag) throws IOException {
		
		if (!f.exists())
			return null;
		
		if (keybag == null)
			return FileUtils.openInputStream(f);
		
		// If no record matches domain and path, rec is null and the overload above returns null
		// rather than a plain stream.
		MBDB.Record rec = MBDB.findRecord(domain, path, records);
		return openEncryptedFileForRead(f,rec,keybag);
	}
	
	
	public static InputStream openEncryptedFileForRead(File f,String domain,String path,ArrayList<MBDB.Record> records) throws IOException {
		
		// The file's parent directory is taken as the backup root that holds Manifest.plist and
		// the MBDB database.
		File parent = f.getParentFile();
		Pair<Keybag,Boolean> keybagPair = getKeybag(parent, "Please enter the password for this backup","or cancel.");
		// right is false when the manifest is absent, unreadable or not marked encrypted, so the
		// file is read plainly.
		if (!keybagPair.right)	// not encrypted at all
			return FileUtils.openInputStream(f);
		
		Keybag keybag = keybagPair.left;
		// left is also null when the manifest has no BackupKeyBag, so that case also returns null
		// here.
		if (keybag == null)
			return null;	// the user cancelled
		
		// Records are parsed only when the caller passed none, and only after the password step,
		// so a cancelled prompt never reads the database.
		if (records == null)
			records = MBDB.parseMBDB(parent);
		
		return openEncryptedFileForRead(f, domain, path, records, keybag);
	}
	
	public static void decryptFile(File orig,MBDB.Record rec,Keybag keybag,File dest) throws IOException {
		if (!orig.exists())
			throw new FileNotFoundException("original file missing: " + orig.getAbsolutePath());
		
		// A wrong password makes this null; the output stream is opened next regardless, so the
		// failure branch below closes it before throwing.
		InputStream is = openEncryptedFileForRead(orig, rec, keybag);
		FileOutputStream fos = FileUtils.openOutputStream(dest);
		
		if (is == null) {
			IOUtils.closeQuietly(fos);
			throw new IOException("input stream not opened: " + orig.getAbsolutePath());
		}

		if (fos == null) {
			IOUtils.closeQuietly(is);
			throw new IOException("output stream not opened: " + dest.getAbsolutePath());
		}
		
		// Both streams are closed whether or not the copy fails, and a copy error still
		// propagates.
		try {
			PDB.copyFileStreams(is, fos);
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);
		}
	}
	
	// works for encrypted or unencrypted files
	// with a null keybag the file is read as-is
	// if plist is missing or stream fails to open, then returns null.
	public static NSObject parsePlist(Keybag keybag,File backup,MBDB.Record rec) throws Exception{
		// backupLocation gives the record's file name relative to the backup directory; a missing
		// file leaves is null, so the method returns null.
		File plistFile = new File(backup,rec.backupLocation());
		InputStream is = null;
		if (plistFile.exists()) {
			if (keybag != null)
				is = openEncryptedFileForRead(plistFile, rec, keybag);
			else
				is = FileUtils.openInputStream(plistFile);
		}
		
		if (is == null)
			return null;
		try {
			// Parse errors propagate to the caller after the finally block closes the stream.
			return PropertyListParser.parse(is);
		} finally {
			is.close();
		}
	}
	
	/**
	 * Example: NSNumber true gives true, NSString "YES" gives true, "1" gives false, and null
	 * gives false.
	 */
	public static boolean isEncryptedAsBoolean(NSObject isEncrypted) {
		if (isEncrypted == null)
			return false;
		else if (isEncrypted instanceof NSNumber)
			return ((NSNumber)isEncrypted).boolValue();
		else if (isEncrypted instanceof NSString) {
			String s = isEncrypted.toString();
			return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true");
		} else {
			/* it should never be a dict unless something is seriously wrong */
			throw new RuntimeException("Expected num/bool encryption entry. Got: " + isEncrypted);
		}		
	}

	public static Pair<Keybag,Boolean> getKeybag(File backup,String desc,String details) {
		// Defaults quiet to false, so an encrypted backup triggers the password prompt.
		return getKeybag(backup, desc, details, false);
	}
	
	
	public static Pair<Keybag,Boolean> getKeybag(File backup,String desc,String details,boolean quiet) {
	
		// Returns (null, false) when backup is not a directory or has no Manifest.plist at either
		// checked location, so callers treat it as unencrypted.
		if (!backup.isDirectory())
			return new Pair<Keybag, Boolean>(null, false);
		
		File manifestPlist = new File(backup,"Manifest.plist");
		if (!manifestPlist.exists())
			// if not directly in there, maybe they've selected a snapshot sub-dir
			manifestPlist = new File(backup,"Snapshot/Manifest.plist");
		
		if (!manifestPlist.exists()) {
			return new Pair<Keybag, Boolean>(null, false);
		}
		
		return getKeybagFromFile(manifestPlist, desc, details, quiet, backup);
	}
	
	public static Pair<Keybag,Boolean> getKeybagFromFile(File manifestPlist,String desc,String details,boolean quiet,File associatedBackup) {
	
		try {
			// The cast throws if the plist root is not a dictionary; that and any parse error
			// yield (null, false).
			NSDictionary manifest = (NSDictionary) PropertyListParser.parse(manifestPlist);
			return getKeybagFromFile(manifest, desc, details, quiet, associatedBackup);
		} catch (Exception e) {
			return new Pair<Keybag, Boolean>(null, false);
		}
	}
	
	
	/**
	 * @param associatedBackup - if provided, used as the key for caching the password.
	 */
	public static Pair<Keybag,Boolean> getKeybagFromFile(NSDictionary manifest,String desc,String details,boolean quiet,File associatedBackup) {
		
		// The Pair's right is true when the manifest says encrypted; left holds the unlocked
		// Keybag, or null when quiet is set, the user cancels or BackupKeyBag is missing.
		try {
			NSObject isEncrypted = manifest.objectForKey("IsEncrypted");
			boolean encrypted = false;
			// Same rule as isEncryptedAsBoolean; the RuntimeException for other types is caught by
			// the outer handler, which returns (null, false).
			if (isEncrypted != null)
				if (isEncrypted instanceof NSNumber)
					encrypted = ((NSNumber)isEncrypted).boolValue();
				else if (isEncrypted instanceof NSString) {
					String s = isEncrypted.toString();
					encrypted = s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true");
				} else {
					/* it should never be a dict unless something is seriously wrong */
					throw new RuntimeException("Expected num/bool encryption entry. Got: " + isEncrypted);
				}
			
			if (!encrypted)
				return new Pair<Keybag, Boolean>(null, false);
			
			// Quiet mode only reports that the backup is encrypted, with no prompt and no cache
			// lookup.
			if (quiet)
				return new Pair<Keybag, Boolean>(null, true);
			
			// demand password
			NSData keyData = (NSData) manifest.objectForKey("BackupKeyBag");
			if (keyData != null) {
				Keybag keybag = null;
				
				String deviceUDID = null;
				String cacheKey = null;
				if (associatedBackup != null) {
					cacheKey = associatedBackup.getAbsolutePath();
					
					
					// A cached password that no longer opens the keybag is ignored and the next
					// source is tried; a hit returns before the device index is consulted.
					String cachedP = passwordsForBackups.get(cacheKey);
					if (cachedP != null) {
						try {
							keybag = new Keybag(keyData, cachedP);
							return new Pair<Keybag, Boolean>(keybag, true);	
						} catch (Exception e1) {} // silent fall thru to normal prompt method
					}
				}
				
				
				/* the device UDID is used to look up passwords already known for this device */
				NSDictionary lockdown = null;
				NSString udid = null;
				// Any failure here, such as a missing Lockdown dictionary or UniqueDeviceID,
				// leaves deviceUDID null and skips the device lookup and indexing.
				try {
					lockdown = (NSDictionary) manifest.objectForKey("Lockdown");
					udid = (NSString)lockdown.objectForKey("UniqueDeviceID");
					// Lowercasing makes UDIDs that differ only in case share one password list.
					deviceUDID = udid.toString().toLowerCase();
				} catch (Throwable e) {}
				
				if (deviceUDID != null) {					
					ArrayList<String> alreadyKnownForThisDevice = knownPasswords.get(deviceUDID);
					if (alreadyKnownForThisDevice != null) {
						// Passwords are tried in the order they were accepted, and the first one
						// that builds a Keybag wins.
						for (String p : alreadyKnownForThisDevice) {
							try {
								keybag = new Keybag(keyData, p);
								return new Pair<Keybag, Boolean>(keybag, true);	
							} catch (Exception e1) {}
						}						
					}
				}
				
				String password = null;
				
				while (true) {
					
					System.out.println("prompting...");
				
					password = getPasswordOrNull(desc, details);
					// Cancelling ends the loop with (null, true): the backup is encrypted but not
					// unlocked.
					if (password == null)
						return new Pair<Keybag, Boolean>(null, true);
				
					try {
						// The Keybag constructor throws when the password does not open the
						// keybag; the loop then repeats with the message changed to say the
						// password was wrong.
						keybag = new Keybag(keyData, password);
						break;	// success!!
					} catch (Exception e1) {
						e1.printStackTrace();
						desc = "Incorrect backup password, please try again.";
					}
				}	// end while until password is accepted or user cancels
				
				
				
				
				// if we get here, password was accepted
				if (cacheKey != null) {
					// Only the prompted path stores passwords; the two cache hits above return
					// before reaching here.
					passwordsForBackups.put(cacheKey, password);
				}
				
				
				/* index the correct password for this device. Can be multiple passwords per device! */
				if (deviceUDID != null) {
					ArrayList<String> devicePasswords = knownPasswords.get(deviceUDID);
					if (devicePasswords == null) {
						devicePasswords = new ArrayList<String>();
						knownPasswords.put(deviceUDID, devicePasswords);
					}
					devicePasswords.add(password);
				}
				
				return new Pair<Keybag, Boolean>(keybag, true);
			} else {
				return new Pair<Keybag, Boolean>(null, true);	// no keybag
			}
			
			
		} catch (Exception e) {
			// Any unexpected failure, including a BackupKeyBag that is not NSData, is reported as
			// unencrypted.
			return new Pair<Keybag, Boolean>(null, false);
		}
		
		
	}
	
	
	/* returns null if user-cancelled. string if we've got a password */
	public static String getPasswordOrNull(String desc,String details) {
		
		// A JPasswordField masks the typed characters, but getText still returns them as a String.
		JTextField field = new JPasswordField();
		int closeOption = JOptionPane.showConfirmDialog(null, new Object[]{desc,field,details}, "Please enter your backup password", JOptionPane.OK_CANCEL_OPTION);
		// Any result other than OK, including closing the dialog, counts as cancel; an empty OK
		// entry returns an empty string, not null.
		if (closeOption == JOptionPane.OK_OPTION) {
			return field.getText();
		} else {
			return null;
		}
	}
	
}
