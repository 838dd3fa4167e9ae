/*
 * Keeps a voicemail store in a native database named vm.sqlite in the app folder and fills it from
 * phone backups. During a backup scan, handleFile collects voicemail, address book and audio files
 * into a map keyed by bare file name. It decrypts the voicemail database at once, under the key
 * "vm.db". sync then consumes that map: it decrypts the address book, gets a device id from
 * syncDB, copies each numbered audio file that syncAudio accepts, and stores the outgoing
 * greeting. process wraps one row's fields in a VMMessage for the callback, and VMMessage can turn
 * its AMR audio into an MP3 when the preference allows.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parse voicemail for a phone
 * 
 *
 */
public class PDBVM extends PDB {

	/**
	 * Binds this object to the database at path; the constructor treats any exception from it as a
	 * database that cannot be used.
	 */
	private native void open(String path) throws PDBException;
	private native void close();
	
	/**
	 * The superclass constructor PDB(boolean) leaves the messages database unopened. If the
	 * voicemail database cannot be opened, the existing files are moved aside and an empty
	 * database is opened in their place.
	 */
	public PDBVM() throws PDBException {
		super(false);
		
		try {
			open(decipherAppDir+File.separator+"vm.sqlite");
		} catch (Exception exc) {
			// move the old voicemail files out of the way and start a fresh database
			
			{
				// Moved files go to a folder on the user's Desktop; mkdirs also creates any
				// missing parent folders.
				String voicemailDirLoc = System.getProperty("user.home")+File.separator+"Desktop"+File.separator+"DecipherVoiceBackup";
				File voicemailDir = new File(voicemailDirLoc);
				if (!voicemailDir.exists())
					voicemailDir.mkdirs();
				
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// Matches vm.sqlite and every name that begins with "voicemail", such as
						// "voicemail.db" together with its side files.
						return name.startsWith("voicemail") || name.equals("vm.sqlite");
					}
				};

				for (File child : decipherAppDirFile.listFiles(filter)) {
					String name = child.getName();
					// The extension becomes the suffix of the unique name if the plain rename
					// cannot be used.
					String ext = BackupLoader.getExtension(child);
					try {
						// The first try keeps the original name. If a file of that name is already
						// there, or that rename fails, the file is moved onto a uniquely named file in
						// the same folder; a failed move ends here.
						File moved = new File(voicemailDirLoc+File.separator+name);
						if (!moved.exists() && child.renameTo(moved))
							continue;
						// createTempFile has already created an empty file with a random middle
						// part, such as name + digits + ext, so REPLACE_EXISTING is needed for the
						// move to overwrite it. Both possible prefixes meet its three-character
						// minimum.
						Files.move(child.toPath(), File.createTempFile(name, ext, voicemailDir).toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException exc2) {
						// Files already moved stay moved, and the rest stay where they were.
						throw new RuntimeException("While moving old files: "+exc2);
					}
				}
				
				// This second open is not guarded, so if it also fails its PDBException leaves the
				// constructor and wasCorrupted stays unset.
				open(decipherAppDir+File.separator+"vm.sqlite");
				wasCorrupted = true;
			}
		}
	}
	
	/**
	 * Releases the native database when the garbage collector reclaims this object.
	 */
	protected void finalize() throws Throwable {
		close();
	}
	
	/**
	 * Checks only that the file exists, without opening it.
	 */
	public static boolean dbExists() {
		return new File(decipherAppDir+File.separator+"vm.sqlite").exists();
	}
	

	public boolean handleEncryptedBackups() {
		return true;
	}
	
	public boolean parseBackupMBDB() {
		return true;
	}
	
	public boolean handleFileWithDomain() {
		return false;
	}
	
	/**
	 * A null domain passes this check, as do HomeDomain and MediaDomain; files from any other
	 * domain are ignored.
	 */
	public void handleFile(HashMap files, String path, String fullPath, String domain, byte[] key, Short flags, Keybag keybag, Map extraPerFileInfo) {
		if (domain != null && !domain.equals("HomeDomain") && !domain.equals("MediaDomain"))
			return;
		
		// Only voicemail files under Library/Voicemail and files whose path contains either
		// address book database name are kept.
		if (path.startsWith("Library/Voicemail") || path.contains("AddressBook.sqlitedb") || path.contains("AddressBookImages.sqlitedb")) {

			// The voicemail database is decrypted right away into a temp file and stored under the
			// key "vm.db". An I/O error is rethrown unchecked, so the loader reports an error
			// reading the backup rather than a backup without voicemail.
			if (path.contains("voicemail.db")) {
				try {
					// The decrypted copy is deleted when the JVM exits, so sync must run in the
					// same session.
					var fileOnComputer = File.createTempFile("voicemail", ".db");
					fileOnComputer.deleteOnExit();
					String tempFilePath = fileOnComputer.getAbsolutePath();
									
					var rec = EncryptionReader.makeTempRecord(domain, path, key, flags);

					EncryptionReader.decryptFile(new File(fullPath), rec, keybag, fileOnComputer);

					fullPath = tempFilePath;

					// Renaming path here also makes the key info below be stored under "vm.db",
					// the same key that sync removes from files.
					path = "vm.db";
					files.put(path, tempFilePath);
				} catch (IOException exc) {
					throw new RuntimeException("While reading the voicemail database: "+exc);
				}
			} else {
				// The key is the last path segment: "Library/Voicemail/12.amr" gives "12.amr". Two
				// files with the same name in different folders share a key, and the later one
				// wins.
				var truncPath = new File(path).getName();

				files.put(truncPath, fullPath);
			}
						
			// Key info is kept only for encrypted backups, meaning a keybag is present and the
			// file key is longer than 4 bytes.
			if (extraPerFileInfo != null && keybag != null && key != null && key.length > 4) {
				var m = new TreeMap();
				if (key != null) m.put("key", key);
				if (flags != null) m.put("flags", flags);
				if (domain != null) m.put("domain", domain);
				if (path != null) m.put("path", path);
				
				var truncPath = new File(path).getName();
				extraPerFileInfo.put(truncPath, m);
			}
		}
	}

	public native void deleteThread(long device, String name) throws PDBException;
	public native void purgeDeleted() throws PDBException;
	public native void undeleteDeleted() throws PDBException;
	
	/**
	 * Intentionally does nothing.
	 */
	public void handleBackupLocation(long dbId, String path, Map backupInfo) {
		// nothing
	}
	
	/**
	 * Returns the device id that is passed to every later syncAudio, syncAB and insertMessage
	 * call.
	 */
	private native long syncDB(String fullPath, String deviceId, String phoneName, String productType, String firmwareVersion, long datelong) throws PDBException;
	private native int syncAudio(long did, long mid, String audioPath) throws PDBException;

	/**
	 * Syncs the voicemail database, the address book, the audio files and the greeting
	 */
	public long sync(Map files, final Map backupInfo) throws PDBException {
		// The three special entries are removed so that the audio loop below does not see them.
		String dbFile = (String)files.remove("vm.db");
		String abFile = (String)files.remove("AddressBook.sqlitedb");
		String abiFile = (String)files.remove("AddressBookImages.sqlitedb");
		
		// If there is no voicemail database, nothing is synced and 0 is returned in place of a
		// device id.
		if (dbFile == null) return 0;
		
		// Key info is looked up by bare file name. A missing entry falls back to an empty TreeMap,
		// so makeTempRecord gets a null key and null flags.
		HashMap fileInfo = (HashMap)files.get("shaToKeys");
		if (fileInfo == null) fileInfo = new HashMap();
		
		Keybag keybag = (Keybag)backupInfo.get("keybag");		
		
		// try to add in the address book and images
		if (abFile != null && abiFile != null) {
			try {
				File encryptedFile = new File(abFile);
				Map m = (Map)fileInfo.get("AddressBook.sqlitedb");
				if (m == null) m = new TreeMap();
				MBDB.Record rec = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", (byte[])m.get("key"), (Short)m.get("flags"));

				File decryptedFile = File.createTempFile("abdb", ".db");
				decryptedFile.deleteOnExit();
				EncryptionReader.decryptFile(encryptedFile, rec, keybag, decryptedFile);
				abFile = decryptedFile.getAbsolutePath();
				
				encryptedFile = new File(abiFile);
				m = (Map)fileInfo.get("AddressBookImages.sqlitedb");
				if (m == null) m = new TreeMap();
				rec = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", (byte[])m.get("key"), (Short)m.get("flags"));

				decryptedFile = File.createTempFile("abi", ".db");
				decryptedFile.deleteOnExit();
				EncryptionReader.decryptFile(encryptedFile, rec, keybag, decryptedFile);
				abiFile = decryptedFile.getAbsolutePath();
			} catch (IOException exc) {
				abFile = null;
				abiFile = null;
			}
		}
		
		// backupInfo must hold udid, name, type, version and a Long datelong; a missing entry
		// throws. The udid is upper-cased before it is stored.
		long did = syncDB(dbFile, backupInfo.get("udid").toString().toUpperCase(), backupInfo.get("name").toString(), backupInfo.get("type").toString(), backupInfo.get("version").toString(), (Long)backupInfo.get("datelong"));
		// The device id is written back into backupInfo for the caller.
		backupInfo.put("did", did);
		
		if (abFile != null && abiFile != null) {
			LoadingDialog.setStatusLabel("Syncing Address Book...");
			syncAB(did, abFile, abiFile);
		}
		
		// The count includes entries that the loop skips, so the progress text can end below its
		// total. The bar's maximum grows by only a tenth of the count.
		int totalItems = files.size();
		int itemCount = 0;
		LoadingDialog.appendMaxProgress(totalItems / 10);
		LoadingDialog.setStatusLabel("Copying voicemail files...");
		for (Iterator i = files.entrySet().iterator(); i.hasNext(); ) {
			++itemCount;
			Map.Entry ent = (Map.Entry)i.next();
			String fileKey = (String)ent.getKey();
			Object f = ent.getValue();
			// The value stored under "shaToKeys" is a map, not a String, so it is skipped here.
			if (!(f instanceof String))
				continue;
			
			String audiof = (String)f;
			
			// A key such as "12.amr" splits at its first dot into message id "12" and extension
			// ".amr". A trailing ">" is dropped, so "12.amr>" also gives ".amr".
			int dotIdx = fileKey.indexOf('.');
			if (dotIdx < 0) continue;
			String ext = fileKey.substring(dotIdx);
			if (ext.endsWith(">"))
				ext = ext.substring(0, ext.length() - 1);
			String midStr = fileKey.substring(0, dotIdx);
			long mid;
			try {
				// Only ids within int range are accepted. Keys such as "Greeting.amr" or
				// "99999999999.amr" fail to parse and are skipped, so the greeting is still in the
				// map after the loop.
				mid = Integer.parseInt(midStr);
			} catch (NumberFormatException exc) {
				continue;
			}
			
			String outAudioPath = uniqueDecipherFile("voicemail", ext);
			
			if (!(new File(audiof)).exists())
				continue;

			try {
				// The output path is registered with the database first; a positive result means
				// the message exists, and only then is the audio decrypted into it.
				if (syncAudio(did, mid, outAudioPath) > 0) {
					LoadingDialog.setStatusLabel("Copying audio files: ["+itemCount+"/"+totalItems+"]");
					// decrypt it and puke it in
					Map m = (Map)fileInfo.get((new File(fileKey)).getName());
					if (m == null) m = new TreeMap();
					MBDB.Record rec = EncryptionReader.makeTempRecord("HomeDomain", fileKey, (byte[])m.get("key"), (Short)m.get("flags"));					
					EncryptionReader.decryptFile(new File(audiof), rec, keybag, new File(outAudioPath));
				} else {
					// this means that the database entry did not match any audio
					(new File(outAudioPath)).delete();
				}
			} catch (Exception exc) {
				// the partial copy is removed, so the next sync copies this audio again
				(new File(outAudioPath)).delete();
				// A failure is logged, and the loop goes on with the next file.
				System.out.println("Error syncing audio: "+outAudioPath);
			}
		}
		
		// now see if there is a greeting and add that too
		try {
			// The greeting has no numeric id, so it is handled here after the loop rather than
			// inside it.
			String greetingAMR = (String)files.remove("Greeting.amr");
			if (greetingAMR != null) {
				String greetingPath = uniqueDecipherFile("greeting", ".amr");

				// the greeting may be encrypted, so decrypt it into place
				Map m = (Map)fileInfo.get("Greeting.amr");
				if (m == null) m = new TreeMap();
				MBDB.Record rec = EncryptionReader.makeTempRecord("HomeDomain", "Library/Voicemail/Greeting.amr", (byte[])m.get("key"), (Short)m.get("flags"));					
				EncryptionReader.decryptFile(new File(greetingAMR), rec, keybag, new File(greetingPath));

				// The greeting is stored as its own message dated at the backup time.
				insertMessage(""+did, "Outgoing Greeting", backupInfo.get("datelong").toString(), greetingPath);
			}
		} catch (Exception exc) {
			System.out.println("Error copying greeting: "+exc);
		}

		return did;
	}
	
	/**
	 * A voicemail message that carries a duration and the path of its audio file.
	 */
	public static class VMMessage extends PDB.Message {
		long duration;
		private String audio;
		
		public String toString() {
			return "Voicemail length "+duration+" from "+name;
		}
		
		/**
		 * Returns null when there is no audio, otherwise a one-element list.
		 */
		public ArrayList<File> associatedFiles() {
			if (audio == null)
				return null;
			ArrayList<File> l = new ArrayList<File>(1);
			l.add(new File(audio));
			return l;
		}
	
		public void setAudio(String a) {
			audio = a;
		}
		
		/**
		 * Without MP3 conversion, the stored path is returned unchanged. Otherwise a missing file
		 * is looked up by name in the app folder, and the field is updated to that path even if it
		 * is missing there too. An existing .mp3 beside the audio is reused; a failed conversion
		 * returns the AMR path.
		 */
		public String getAudio(String contact) {
			if (!willConvertToMP3())
				return audio;
			
			if (audio == null)
				return null;
			
			File f = new File(audio);
			if (!f.exists()) {
				// see if the decipher dir has it
				audio = decipherAppDir+File.separator+f.getName();
				if (!(new File(audio)).exists())
					return audio;
			}
			
			String mp3Path = BackupLoader.changeExtension(audio, "mp3");
			if (!(new File(mp3Path)).exists()) {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				// The cover image is copied out of the resources only once. Copy errors are
				// ignored, and the path is passed to the converter either way.
				File coverImageFile = new File(decipherAppDir+File.separator+"iTunesVM.jpg");
				if (!coverImageFile.exists()) {
					InputStream in = null;
					FileOutputStream fout = null;
					try {
						in = Util.class.getResourceAsStream("res/iTunes_voicemail.jpg");
						
						fout = new FileOutputStream(coverImageFile);
						copyFileStreams(in, fout);
						in.close();
						fout.close();
					} catch (IOException exc) {
					}					
				}
				
				// Tags the MP3 with the short date and time as its title, the contact, "Voice
				// Mail" and the four-digit year.
				if (!copyAmrToMp3(audio, mp3Path, df.format(date), contact, "Voice Mail", ""+cal.get(Calendar.YEAR), coverImageFile.getAbsolutePath()))
					return audio;
			}
			
			return mp3Path;
		}
	}
	/**
	 * What we do with the info
	 * @param datelong the date in seconds
	 * @param duration how long
	 */

	protected void process(long uid, long device, String name, long datelong, long duration, String audio) {
		VMMessage s = new VMMessage();
		s.uid = uid;
		s.device = String.valueOf(device);
		s.name = name;
		// datelong is in seconds and Date needs milliseconds: 1,000,000,000 seconds becomes
		// 1,000,000,000,000 ms.
		s.date = new Date(datelong * 1000);
		s.duration = duration;
		s.audio = audio;
		cb.processMessage(s);
	}
	
	private static native int amrToMp3(String in, String out, String wavFileCache, String title, String contact, String desc, String year, String jpg);
	
	/**
	 * Off unless Util.WILL_UPDATE_TO_5 is set; after that, the stored preference decides, and it
	 * defaults to on everywhere except on Mac.
	 */
	public static boolean willConvertToMP3() {
		if (!Util.WILL_UPDATE_TO_5)
			return false;
		
		return ((Boolean)Preferences.getPreferenceItem(Preferences.MP3_CONVERT, Boolean.valueOf(!Util.isMac()))).booleanValue();
	}
	
	/**
	 * The temp WAV is scratch space for the native converter, which returns 0 on success. If the
	 * temp file cannot be created, the result is false.
	 */
	public static boolean copyAmrToMp3(String in, String out, String title, String contact, String desc, String year, String jpg) {
		try {
			File tempWav = File.createTempFile("vmail", ".wav");
			tempWav.deleteOnExit();
			return amrToMp3(in, out, tempWav.getAbsolutePath(), title, contact, desc, year, jpg) == 0;
		} catch (IOException exc) {
			return false;
		}
	}

	public native void insertMessage(String did, String name, String datestr, String filePath) throws PDBException;

	protected native void _query(String deviceID, String name, boolean type) throws PDBException;
}
