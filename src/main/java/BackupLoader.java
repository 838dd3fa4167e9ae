/*
 * Finds iOS device backups on disk, reads each backup's device details and file manifest, and
 * passes every file record to a BackupFileFilter that decides what to keep. loadBackups walks the
 * platform's default backup folder and then each extra location from preferences. For each
 * subfolder, loadBackup checks that it looks like a backup and reads Info.plist through
 * dialogDeviceInfo. It then gets a keybag from EncryptionReader and parses either the binary
 * Manifest.mbdb or the older per-file .mdinfo plists. Records collect in a HashMap that the filter
 * fills through handleFile and then consumes in sync. After a full load, a marker file is touched
 * so later runs can skip that backup while its Manifest.plist is older than the marker.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.commons.io.FilenameUtils;

public class BackupLoader {
	private static final boolean FORCE_READ_BACKUPS = false;
	private static final boolean CHECK_CORRUPTED_BACKUPS = false;
	/**
	 * Fixed when the class loads: true for every software kind except SCAVENGER.
	 */
	private static final boolean SKIP_ENCRYPTED_BACKUPS = Kind.softwareKind !=Kind.SoftwareKind.SCAVENGER;	
	/**
	 * Receives all log text and progress for every backup this instance loads.
	 */
	private LoadingDialog myLoadDialog;
    private ResourceBundle res;
	
	public BackupLoader(LoadingDialog myLoadDialog){
		this.myLoadDialog = myLoadDialog;
	    res = Resources.getLocalizedStringsBundle();
	}
	
	
	@SuppressWarnings("unchecked")
	public BackupFileFilter loadBackups(BackupFileFilter filter) throws PDBException {
		String licenseCode = Registration.getLicenseCode();
		if(licenseCode!=null  && !licenseCode.equals("none"))
			myLoadDialog.appendText(Util.getVersionString()+" " + "License code: "+licenseCode+"\n");
		else
			myLoadDialog.appendText(Util.getVersionString() + " " + "Trial Version\n");
		BackupFileFilter result = loadBackups(filter, getBackupPath());
		ArrayList<String> allBackupPaths = (ArrayList<String>) Preferences.getPreferenceItem( "cbLocations",new ArrayList<String>());
		for(String backupLocation : allBackupPaths){
			result = loadBackups(result,backupLocation);
		}
		LoadingDialog.setStatusLabel("Finished Reading Backups.");
		return result;
	}

	/**
	 * Returns the same filter it was given; a null filter throws at once. Each folder entry
	 * advances progress by 3, whether it is a plain file, a skipped backup or a loaded one,
	 * matching the three one-step advances inside loadBackup.
	 */
	public BackupFileFilter loadBackups(BackupFileFilter filter,String path) throws PDBException {
		if (filter == null)
			throw new RuntimeException("BackupFileFilter is null! ");
			
		myLoadDialog.appendText(res.getString("BACKUP_LOOKING")+" " + path +"\n");
		BackupFileFilter result = filter;
		File rootDir = new File(path);
		File[] listedFiles = rootDir.listFiles();
		boolean foundValid = false;

		// listFiles gives null when the path is missing or is not a directory, so both cases end
		// here and return the filter unchanged.
		if(listedFiles==null || listedFiles.length == 0){
			myLoadDialog.appendText(res.getString("BACKUP_NONE_FOUND"));
			return result;
		}
		
		myLoadDialog.setMaxProgress(listedFiles.length+2);
		// Skipping backups that were already read happens only when Util.canSkipBackups allows it;
		// the preference then defaults to true.
		Boolean handleReadBackups = false;
		if(Util.canSkipBackups()){
			handleReadBackups = (Boolean) Preferences.getPreferenceItem("skipReadBackups",true);
		}
		
		for (int k = 0; k < listedFiles.length; k++) {
			if (listedFiles[k].isDirectory() == false) {
				LoadingDialog.appendProgress(3);
				continue;//skip zips, etc
			}
			// haveReadBefore stores the manifest time in haveReadBeforeBKDate as a side effect,
			// and the next lines read it, so the call must come first.
			if(handleReadBackups && haveReadBefore(listedFiles[k])){
                String backupDate="";
                if(haveReadBeforeBKDate>0){
                        backupDate = res.getString("LOADING_DATE_PREFIX")+" "+new Date(haveReadBeforeBKDate)+"\n";
                }
                myLoadDialog.appendText("The backup \""+ listedFiles[k].getName()+"\" has been read-in before, skipping.\n"+backupDate);
                LoadingDialog.appendProgress(3);
                // A skipped backup still counts as found, so the "none valid" message is not
                // shown.
                foundValid = true;
                continue;
			}
			//1 backup was theoretically found, try to read it.
			boolean loadedOK = loadBackup(listedFiles[k],filter);
			// Once any backup loads, foundValid stays true for the rest of the folder.
			foundValid = foundValid || loadedOK;
		}

		if(!foundValid)
			myLoadDialog.appendText(res.getString("BACKUP_NONE_VALID"));
		return result;
	}	
	
	/**
	 * Set by each haveReadBefore call to the Manifest.plist modification time, or 0 when there is
	 * no manifest; read by loadBackups right after that call.
	 */
	long haveReadBeforeBKDate = 0;
	/**
	 * Compares the Manifest.plist time with the marker file's time. A missing manifest counts as
	 * Long.MAX_VALUE and a missing marker as 0, so either case gives false. For example, manifest
	 * 1000 and marker 2000 give true, while equal times give false and force a reload. Any
	 * exception also gives false, so the backup is read again.
	 */
	private boolean haveReadBefore(File backupPath){
		if(Registration.isPerDeviceTrial()){
			return false;	//re-read every time if they havent registered
		}
		try{
			haveReadBeforeBKDate=0;
			File manifest = new File(backupPath +File.separator+"Manifest.plist");
			File marker = new File(backupPath +File.separator+Util.getBackupTag());
			
			long manifestDate = Long.MAX_VALUE;
			long markerDate = 0;
			
			if(manifest.exists()){
				manifestDate = manifest.lastModified();
				haveReadBeforeBKDate = manifestDate;
			}
			if(marker.exists())
				markerDate = marker.lastModified();
			
			return manifestDate<markerDate;//If manifest == marker, the backup needs to be fully reloaded, though it may not have actually changed.
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Touches the marker, or creates it if absent. Errors are ignored; the only effect of a
	 * failure is that the backup is read again next time.
	 */
	private void updateReadBeforeTag(File backupPath){
		try{
			File marker = new File(backupPath +File.separator+Util.getBackupTag());
			if(marker.exists()){
				marker.setLastModified(System.currentTimeMillis());
			}else{
				marker.createNewFile();				
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * Returns false when the folder is not a backup, when an encrypted backup cannot be handled,
	 * or when the older layout lacks a readable Manifest.plist. The database-error path and some
	 * null-manifest cases still return true. Any other exception is logged and rethrown as a
	 * RuntimeException.
	 */
	private boolean loadBackup(File backup,BackupFileFilter filter) {
		myLoadDialog.appendText(res.getString("BACKUP_LOCATION")+" "+backup);
		if(!isABackup(backup)){
			myLoadDialog.appendText("This folder does not appear to be an iOS backup. Skipping");
			return false;
		}
		
		File mbdbFile = new File(backup + File.separator + "Manifest.mbdb");
		File mbdxFile = new File(backup + File.separator + "Manifest.mbdx");
		// The presence of Manifest.mbdb selects the binary manifest parser; otherwise
		// Manifest.plist and the .mdinfo files are used.
		boolean iOS_4_and_later = mbdbFile.exists();
		
		try {
			HashMap infoMap = dialogDeviceInfo(backup + File.separator + "Info.plist",filter);
			LoadingDialog.appendProgress(1);
			
			HashMap fileDataMap = null;
			String iOSV = (infoMap != null ? (String) infoMap.get("version") : null);
			long filesRead = -1;

			if (filter.parseBackupMBDB()) {
				// The prompt lets the user cancel. The final flag is true when encrypted data will
				// not be processed here: either the filter does not handle encryption or the
				// layout is the older one. right reports whether the backup is encrypted; left is
				// the keybag and is checked for null before use.
				Pair<Keybag,Boolean> ekresult = EncryptionReader.getKeybag(backup,
						"Please enter your password for "+infoMap.get("name")+" "+infoMap.get("version"),"Press cancel to skip processing this backup"+(Registration
						.isPerDeviceTrial() ? "\nYou will not be prompted for already-read backups after registering!":""),
						filter.handleEncryptedBackups() == false || iOS_4_and_later == false);
				boolean encrypted = ekresult.right;
				if (encrypted) {
					// An encrypted backup goes on only with the newer layout, a filter that
					// handles encryption and a keybag in hand. Otherwise progress jumps by 2 to
					// cover the steps that were skipped.
					if (iOS_4_and_later && filter.handleEncryptedBackups() && (ekresult.left != null)) {
						infoMap.put("keybag", ekresult.left);
						infoMap.put("encrypted", new Boolean(encrypted));
					} else {
						myLoadDialog.appendText(res.getString("BACKUP_IS_ENCRYPTED") + "\n");
						LoadingDialog.appendProgress(2);
						return false;
					}
				}

				fileDataMap = null;
				if (iOS_4_and_later) {
					fileDataMap = loadFileData45(backup, filter, infoMap, encrypted);

					if (fileDataMap != null) {
						// Exposes the filter's hash-to-key map through infoMap so that sync can
						// reach it.
						infoMap.put("shaToKeys", fileDataMap.get("shaToKeys"));
					}
				} else {
					NSDictionary iTunesBackup = null;
					try {
						iTunesBackup = (NSDictionary) PropertyListParser.parse(new File(backup + File.separator
								+ "Manifest.plist"));
						fileDataMap = loadFileData3(backup, filter, iTunesBackup);
					} catch (Exception e2) {
						myLoadDialog.appendText(res.getString("BACKUP_NO_MANIFEST"));
						myLoadDialog.appendText("\n");
						return false;
					}
				}
				// For these three kinds a bad manifest still counts as handled, but the marker is
				// not touched, so the backup is read again next run. Other kinds continue with a
				// null map into handleFile and sync.
				if (fileDataMap == null) {
					myLoadDialog.appendText(res.getString("BACKUP_ERROR") + "\n");
					switch (Kind.softwareKind) {
					case SCAVENGER:
					case TMATTACH:
					case ADDRESSBOOK:
						return true;//treat the backup as handled even with bad data
					default:
						break;
					}
				}
				LoadingDialog.appendProgress(1);
				// Info.plist is registered as a file before sync so the filter sees it alongside
				// the manifest entries.
				filter.handleFile(fileDataMap, "Info.plist", backup + File.separator + "Info.plist", null, null, null, null,null);

				infoMap.put("BACKUP_PATH", backup.getAbsolutePath());
				
				// A negative count from sync signals a database failure. That path returns true
				// but never touches the marker.
				filesRead = filter.sync(fileDataMap, infoMap);//hand off to the filter
				if (filesRead < 0) {
					myLoadDialog.appendText("We encountered a database problem while reading this backup. You can try making a fresh backup in iTunes, or contact us at support.example for assistance with this error if you see it repeatedly.\n");
					LoadingDialog.appendProgress(1);
					return true;
				}
			} else {//!filter.parseBackupMBDB()
				// Without parsing, only the encryption flag is recorded, and filesRead stays -1
				// for handleBackupLocation.
				infoMap.put("encrypted", EncryptionReader.getKeybag(backup,null,null,true).right);
			}
			filter.handleBackupLocation(filesRead,backup.getAbsolutePath(),infoMap);
			LoadingDialog.appendProgress(1);
			
			myLoadDialog.appendText(res.getString("BACKUP_COMPLETE") + "\n");
			// The marker is touched last so that only a fully completed load is skipped on later
			// runs.
			updateReadBeforeTag(backup);
			
			return true;
		} catch (Exception e) {
			myLoadDialog.appendText(res.getString("BACKUP_ERROR"));
			throw new RuntimeException(e);
		}
	}

	
    /**
     * Walks every Manifest.mbdb record after the 6-byte header. It gives each file its on-disk
     * name, the SHA-1 of "domain-path", and hands the filter the path, key, flags, keybag and the
     * shared shaToKeys map. Returns null only for an empty manifest. After a parse exception it
     * logs and returns whatever was gathered.
     */
    private HashMap loadFileData45(File fbackup,BackupFileFilter filter,HashMap infoMap,boolean encrypted){
    	HashMap result = new HashMap();
    	HashMap shaToKeys = new HashMap();
    	result.put("shaToKeys",shaToKeys);
    	try{	    	
	    	byte[] mbdb = getBytes(fbackup.getAbsolutePath()+File.separator+"Manifest.mbdb");
	    	if(mbdb.length==0){
	    		myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
	    		return null;
	    	}
	    	
	    	int offset = 6;//skip mbdb header
	    	MessageDigest digest = MessageDigest.getInstance("SHA-1");
	    	
	    	Keybag keybag = (Keybag) infoMap.get("keybag");
			while(offset<mbdb.length){
	    		HashMap dbRecord = readDBRecord(mbdb,offset);
	    		// A null record means the data ran out mid-record; the records read so far are
	    		// kept.
	    		if(dbRecord==null){
	    			return result;
	    		}
    			offset = (Integer) dbRecord.get("newIndex");
    			String domain = (String) dbRecord.get("domain");
    			String path = (String) dbRecord.get("path");    			
    			// digest() resets the MessageDigest, so reusing one instance per record is fine.
    			// For example, domain HomeDomain and path Library/x hash the string
    			// "HomeDomain-Library/x".
    			digest.update((domain+"-"+path).getBytes("utf-8"));
    			// %040x keeps leading zeros that BigInteger would drop, so the name is always 40
    			// lowercase hex digits.
    			String digHash = String.format("%040x", new BigInteger(1, digest.digest()));
    			String filePath = fbackup + File.separator +digHash ;

    			if(domain==null || path==null || filePath==null){
    				//invalid file record, skip it
    			}
    			else{
    				filter.handleFile(result,path,filePath,domain, (byte[]) dbRecord.get("key"), (Short) dbRecord.get("flags"), keybag, shaToKeys);
    			}
			}
    	
    	}catch(Exception e){
    		myLoadDialog.appendText("Error reading iOS4 or iOS5 backup.");
    		myLoadDialog.appendText("This likely means that the backup is corrupted.");
    		myLoadDialog.appendText(Util.getProductName()+" will try to use the information that it was able to read, but creating a new backup from scratch is suggested.");	    		
    		myLoadDialog.appendText("Some photo and other attachments may be missing from message history.");
    	}
		return result;
	}

	/**
	 * Each text field is a 2-byte big-endian length followed by that many bytes, so the offset
	 * moves by length+2. For example, a domain of length 10 at offset 6 occupies bytes 8 to 17,
	 * and the next field starts at 18. The two fields after path are read only to step past them.
	 * A fixed 38-byte block follows the key, then one flag byte, a property count and that many
	 * name/value pairs.
	 */
	private HashMap readDBRecord(byte[] mbdb, int current) {//returns hashmap containing domain, path, key, flags and newIndex, or null if the record runs past the end of the data.
		String domain = lv(mbdb,current);
		current += domain.length() + 2;
		String path = lv(mbdb,current);
		current += path.length() + 2;
		String misc = lv(mbdb,current);
		current += misc.length() + 2;
		misc = lv(mbdb,current);
		current += misc.length() + 2;
		byte[] key = lv2(mbdb,current);
 
		current += key.length + 2;
		current += 80 - 42;

		// This is the only bounds check; a field running past the end throws inside lv, which the
		// caller's catch handles.
		if(current >= mbdb.length){
			//corrupted file
			return null;
		}
		byte flag = mbdb[current++];
		byte propCount = mbdb[current++];
		String one,two;
		for(int i = 0; i < propCount; i++){
			one = lv(mbdb,current);
			current +=one.length()+2;
			two = lv(mbdb,current);
			current +=two.length()+2;
		}
		HashMap result = new HashMap();
		if(domain!=null)
			result.put("domain",domain);
		if(path!=null)
			result.put("path",path);
		if(key!=null)
			result.put("key",key);
		if(key!=null)
			result.put("flags",new Short((short)flag));
		// Tells the caller where the next record starts.
		result.put("newIndex",new Integer(current));
			return result;
	}
	
    /**
     * Reads the Manifest.mbdx index. Entries begin at byte 10 (5 + 4 + 1), and each one is a
     * 20-byte hash, a 4-byte big-endian offset into Manifest.mbdb and 2 skipped bytes, 26 bytes in
     * all. The loop test offset+25 < length makes sure a whole entry remains. Only files that
     * exist on disk reach the filter, with no key or flags. Any error returns null.
     */
    private HashMap loadFileData4(File backup,BackupFileFilter filter){
    	HashMap result = new HashMap();
    	try{	    	

	    	byte[] mbdx = getBytes(backup.getAbsolutePath()+File.separator+"Manifest.mbdx");
	    	byte[] mbdb = getBytes(backup.getAbsolutePath()+File.separator+"Manifest.mbdb");
	    	
	    	if(mbdx.length==0 || mbdb.length==0){
	    		myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
	    		return null;
	    	}
	    	

	    	int mbdxOffset=5; //header length;
	    	int mbdbOffset=5; //header length;
	    	mbdxOffset+=4+1;
	    	while(mbdxOffset + 25<mbdx.length){
	    		String digest = hexcpy(mbdx,mbdxOffset); //this is the file's hashed name
	    		mbdxOffset+=20;
	    		
	    		byte[] offsetBytes = new byte[4];
	    		System.arraycopy(mbdx,mbdxOffset,offsetBytes,0,4);
	    		int recordOffset= ByteBuffer.wrap(offsetBytes).getInt();
	    		
	    		mbdxOffset=mbdxOffset+4+2; //skip over attributes for now

	    		String filePath = backup + File.separator +digest ; //this is the full path
	    		if(!new File(filePath).exists()){
	    		} else{	    		
		    		int i=mbdbOffset;
		    		// A record offset of 100, for example, puts the domain's length field at byte
		    		// 106 of Manifest.mbdb.
		    		i=i + recordOffset + 1; //skip to the record
		    		
		    		String domain =  lv(mbdb,i);
		    		i=i+2+domain.length();
		    		String path = lv(mbdb,i);
		    		filter.handleFile(result,path,filePath,domain, null,null, null, null);
	    		}
	    	}
    	}catch(Exception e){
    		myLoadDialog.appendText("Error reading ios4 data in directory "+backup);
    		System.err.println("Error reading ios4 data in directory "+backup+"\n"+e+": "+e.getMessage());
    		e.printStackTrace(System.err);
    		return null;
    	}
		return result;
	}

	/*
	 *  Load up the HashMap with all the filenames/paths
	 */
	private static HashMap loadFileData3(File path,BackupFileFilter filter,NSDictionary itunesBackupInfo) throws Exception {
		// Older layout: each .mdinfo file is a plist whose Metadata data is itself a plist holding
		// Path and Domain, and the content sits in the matching .mddata file. When the filter
		// wants domains, the Files dictionary inside Manifest.plist's embedded Data plist
		// overrides the Domain. It is keyed by the file name without its extension. A failing file
		// is logged and skipped.
		HashMap result = new HashMap(); 
		File[] files = path.listFiles();
		
        NSDictionary backupFiles = null;
		if (itunesBackupInfo != null && filter.handleFileWithDomain() ) {
			NSData manifestData = (NSData) itunesBackupInfo.objectForKey("Data");
			if (manifestData != null) {
				NSDictionary root = (NSDictionary) PropertyListParser.parse(manifestData.bytes());
				if (root != null) {
					NSDictionary appsInfo = (NSDictionary) root
							.objectForKey("Applications");
					backupFiles = (NSDictionary) root.objectForKey("Files");
				}
			}
		}
		
		for (int k = 0; k < files.length; k++) {
			try {
				File f = files[k];
				String extension = getExtension(f);
				// getExtension returns the dot as part of the extension and "" when there is none.
				if (extension == null || !extension.equals(".mdinfo"))
					continue;
				NSDictionary info = (NSDictionary) PropertyListParser
						.parse(f);
				if (info == null)
					{
					continue; // e.g., file is damaged
					}
				NSData metadata = (NSData) info.objectForKey("Metadata");
				if (metadata == null)
					{
					continue;
					}

				NSDictionary root = (NSDictionary) PropertyListParser
						.parse(metadata.bytes());
				NSString pathName = (NSString) root.objectForKey("Path");
				if (pathName == null){
					continue;
				}
				String filepath = pathName.toString();
				NSString domain = (NSString) root.objectForKey("Domain");
				if(filter.handleFileWithDomain()){
					if(backupFiles!=null){
						NSDictionary dataClasses = (NSDictionary)backupFiles.objectForKey(dropPathAndExtension(f));
						if(dataClasses!=null){
							domain = (NSString)dataClasses.objectForKey("Domain");							
						}
					}
				}

				// For example, /b/abc.mdinfo is passed on as /b/abc.mddata, built from the
				// canonical path.
				filter.handleFile(result,filepath,changeExtension(f,"mddata"),domain!=null?domain.toString():null, null,null, null, null);
			} catch (Exception e) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Builds the device summary from Info.plist; a missing or unreadable file becomes an empty
	 * dictionary and a log message. The date comes from the first source that has one: Info's Last
	 * Backup Date, Status.plist's Date, Manifest.plist's Date, Info.plist's modification time, and
	 * otherwise 0. Blank id, type, name or version are filled from Manifest.plist's Lockdown
	 * dictionary. The returned map holds name, version, udid, datelong, type, number and, when
	 * present, displayName.
	 */
	private HashMap dialogDeviceInfo(String infoPlistPath,BackupFileFilter filter) throws Exception {
		File plistFile = new File(infoPlistPath);
		String backupDir = plistFile.getParent();

		NSDictionary root = null;
		try {
			root = (NSDictionary) PropertyListParser.parse(plistFile);
			if (root==null)
				root = new NSDictionary();
		} catch (Exception e) {
			myLoadDialog.appendText(res.getString("BACKUP_NO_INFO"));
			root = new NSDictionary();
		}

		NSString deviceName = (NSString) root.objectForKey("Device Name");
		NSString version = (NSString) root
				.objectForKey("Product Version");
		NSString uid = (NSString) root.objectForKey("Unique Identifier");
		NSString type = (NSString) root.objectForKey("Product Type");
		NSString number = (NSString) root.objectForKey("Phone Number");
		NSString displayName = (NSString) root.objectForKey("Display Name");
		long datelong = 0;
		boolean foundDate = false;

		if(!foundDate){		
			NSDate date = (NSDate) root.objectForKey("Last Backup Date");
	
			if (date != null) {
				foundDate = true;
				datelong = date.getDate().getTime();
			}
		}

		if(!foundDate){
			try{
				NSDictionary statusDic = (NSDictionary) PropertyListParser
						.parse(new File(backupDir, "Status.plist"));
				NSDate date = (NSDate) statusDic.objectForKey("Date");
				if (date != null) {
					foundDate = true;
					datelong = date.getDate().getTime();
				}
			} catch(Throwable e){}//end try
		}

		try{//this could fail
			// Manifest.plist is parsed only when something is still missing; any failure there
			// keeps the values gathered so far.
			if (uid == null || uid.toString().length() == 0 || !foundDate || type == null || type.toString().length()==0 || deviceName == null || deviceName.toString().length()==0 || version == null || version.toString().length() == 0) {
				NSDictionary manifest = (NSDictionary) PropertyListParser
						.parse(new File(backupDir, "Manifest.plist"));
				// Last fallback to get some date in case the new Status.plist
				// doesn't contain a proper date.
				if(!foundDate){
						NSDate lastDate = (NSDate) manifest.objectForKey("Date");
					if (lastDate != null) {
							foundDate = true;
							datelong = lastDate.getDate().getTime();
					}
				}
				
				NSDictionary lockdown = (NSDictionary) manifest.objectForKey("Lockdown");
				if(lockdown==null){
						// no lockdown metadata available
				}else{
					if(uid==null || uid.toString().length()==0)
							uid = (NSString) lockdown.objectForKey("UniqueDeviceID");
					if(type==null || type.toString().length()==0)
							type = (NSString) lockdown.objectForKey("ProductType");
					if( deviceName== null || deviceName.toString().length()==0)
							deviceName = (NSString) lockdown.objectForKey("DeviceName");
					if(version ==null || version.toString().length()==0)
							version = (NSString) lockdown.objectForKey("ProductVersion");
				}
							
			}
		}catch(Throwable t){
		}

		if(!foundDate){
				if(plistFile.exists()){
					datelong = plistFile.lastModified();
				}else{
					datelong = 0;
				}
		}
		// For WHATSAPP and SCAVENGER, a non-empty Display Name replaces the device name.
		switch(Kind.softwareKind){
		case WHATSAPP:
		case SCAVENGER:
			if(displayName!=null && displayName.toString().length()>0){
				deviceName = displayName;
			}
			break;
		}//END switch
		
		// Defaults replace only null values; empty strings taken from the plists are kept.
		if(number==null)
			number = new NSString("");
		if(deviceName==null)
			deviceName = new NSString("Unknown Device");
		if(version==null)
			version = new NSString("Unknown Version");
		if(uid==null)
			uid = new NSString("unknown");
		if(type==null)
			type = new NSString("unknown");

		DateFormat dt = DateFormat.getDateInstance();
		String backupDesc = dt.format(new Date(datelong));
		// For example, name "My Phone" and version "5.1" give "My Phone: <formatted date> (5.1)".
		backupDesc = deviceName + ": " + backupDesc + " (" + version + ")";

		String message = res.getString("BACKUP_LOADING") + " "+backupDesc + "...";
		myLoadDialog.appendText(message);
		LoadingDialog.setDeviceLabel(res.getString("LOADING_LOADING") + " "+backupDesc);

		HashMap maps = new HashMap();
		maps.put("name", deviceName.toString());
		maps.put("version", version.toString());
		// The device id is stored in upper case.
		maps.put("udid",uid.toString().toUpperCase());
        maps.put("datelong", new Long(datelong));
        maps.put("type",type.toString());
        maps.put("number",number.toString());
        if(displayName!=null)
        	maps.put("displayName", displayName.toString());
		return maps;
	}


	/**
	 * Any os.name containing "Mac" or "mac" uses the home-folder path; every other system is
	 * treated as Windows under PDB.getAppDir().
	 */
	public static String getBackupPath() {
		String os = System.getProperty("os.name");
		if (os.contains("Mac") || os.contains("mac")) { // all versions like Mac
														// OS X, OS 9
			return getMacBackupPath();
		} else { // Windows
			return getWinBackupPath();
		}
	}

	private static String getMacBackupPath() {
		return System.getProperty("user.home") + File.separator + "Library"
				+ File.separator + "Application Support" + File.separator
				+ "MobileSync" + File.separator + "Backup";
	}

	private static String getMac16InfoPath() {
		return System.getProperty("user.home") + File.separator + "Library"
				+ File.separator + "VendorMedia";
	}

	private static String getWinBackupPath() {
		return PDB.getAppDir() + "\\Apple Computer\\MobileSync\\Backup";
	}


	
	/**
	 * Prefers the canonical path and falls back to the raw path on IOException. For example,
	 * "a.mdinfo" gives ".mdinfo".
	 */
	public static String getExtension(File ffile) {
		String filename;
		try {
			filename = ffile.getCanonicalPath();
		} catch (IOException ioE) {
			filename = ffile.getPath();
		}
		String extension = FilenameUtils.getExtension(filename);
	    if (extension != null && extension.length() > 0) {
	    	return "."+extension;
	      }
	    return "";
	}

	/**
	 * For example, /b/abc.mdinfo gives "abc", the key used in the manifest's Files dictionary.
	 */
	public static String dropPathAndExtension(File file) {
		return FilenameUtils.removeExtension(file.getName());
	}
	
	private static String changeExtension(File file, String extension) throws IOException {
		return changeExtension(file.getCanonicalPath(),extension);
	}
	
	/**
	 * Removes only the last extension, so "x.tar.gz" with "zip" gives "x.tar.zip".
	 */
	public static String changeExtension(String filename, String extension) {
		filename = FilenameUtils.removeExtension(filename);
		return filename+"."+extension;
	}

	
	/**
	 * Sizes the array from the file's length and reads until it is full or the stream ends; the
	 * stream is closed in finally. An empty file gives a zero-length array, which callers test
	 * for.
	 */
	public static byte[] getBytes(String filename) throws IOException {
		File file = new File(filename);
		FileInputStream is = new FileInputStream(file);
		try {
			// Get the size of the file
			long length = file.length();
			if (length > Integer.MAX_VALUE) {
				throw new IOException("File " + filename
						+ " is too large to store into an array.");
			}

			// Create the byte array to hold the data
			byte[] bytes = new byte[(int) length];
			// Read in the bytes; a short read just returns what we have
			int offset = 0;
			int numRead = 0;
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) > 0) {
				offset += numRead;
			}
			return bytes;
		} finally {
			is.close();
		}
	}

	
	
	// convert a binary byte array into readable hex characters
	private static String hexcpy(byte[] in, int offset) {
		// Reads exactly 20 bytes from offset and writes 40 lowercase hex characters, high nybble
		// first. Masking after the shift keeps negative bytes correct, so 0xA3 gives "a3".
		char[] digest = new char[40];
		for (int i = 0; i < 20; i++) {
			byte b = in[i + offset];
			int high = ((b >> 4) & 0x0f);
			int low = (b & 0x0f);

			digest[2 * i] = toHex(high);
			digest[2 * i + 1] = toHex(low);

		}
		return new String(digest);
	}

	// convert a nybble into a hex char.
	private static char toHex(int nybble) {
		// Maps 0 to 9 to '0' to '9' and 10 to 15 to 'a' to 'f'; for example, 11 gives 'b'.
		if (nybble < 10) {
			return (char) ('0' + nybble);
		}
		return (char) ('a' + nybble - 10);
	}

	// return the corresponding length-prefixed string in a byte array.
	private static String lv(byte[] array, int offset) {
		// Turns each byte into one char without decoding, so the string's length equals the byte
		// count; readDBRecord relies on this when it advances by length()+2.
		byte[] asciibytes = lv2(array, offset);
		char[] ascii = new char[asciibytes.length];
		for (int k = 0; k < asciibytes.length; k++) {
			ascii[k] = (char) asciibytes[k];
		}
		return new String(ascii);
	}

	// return the bytes of a field with a 2-byte length prefix; 0x0000 and 0xFFFF mean empty.
	private static byte[] lv2(byte[] array, int offset) {
		// Puts the 2-byte length into the low half of a 4-byte big-endian int, so it reads as
		// unsigned, 0 to 65535. For example, 0x00 0x05 returns the 5 bytes after the prefix. Both
		// 0x0000 and 0xFFFF return an empty array.
		byte[] length = new byte[4];
		length[0] = 0;
		length[1] = 0;
		length[2] = array[offset++];
		length[3] = array[offset++];

		if(length[2]==-1 && length[3]==-1)
			return new byte[]{};
		if(length[2]==0 && length[3]==0)
			return new byte[]{};
		
		int number = ByteBuffer.wrap(length).getInt();

		byte[] ans = new byte[number];
		for (int k = 0; k < number; k++) {
			ans[k] = array[offset + k];
		}
		return ans;
	}

	/**
	 * A folder counts as a backup if any one of Manifest.plist, Status.plist, Manifest.mbdb or
	 * Info.plist exists, checked in that order.
	 */
	private static boolean isABackup(File path) {
		File manifest = new File(path, "Manifest.plist");
		if (manifest.exists())
			return true;
		File statusPlist = new File(path, "Status.plist");
		if (statusPlist.exists())
			return true;
		if (new File(path, "Manifest.mbdb").exists())
			return true;
		return new File(path, "Info.plist").exists(); // softer threshold to see
														// if its an iTunes dir.
	}

}
