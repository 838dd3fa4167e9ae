/*
 * Registers each backup location handed to the handle callbacks under a sequential id and opens
 * one backup at a time by parsing its MBDB records into the current record list and summary list.
 * Most methods that read backup contents call verifySelectedBackup first, so openBackupDID must
 * already have been called with the same id, or they throw. The current record list drives the
 * file tree through computeChildrenFor, which saveFile also uses to copy whole folders. Keybags
 * are read on demand and cached in the per-device info map. Files are copied, decrypted or
 * converted to temporary files for opening and thumbnails.
 */
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.widgets.Shell;

/**
 * This class retrieves backups for the scavenger browser,
 * and also constructs summaries for viewing different file trees 
 * within the backup.
 */
public class ScavengerFileFilter implements BackupFileFilter {
	
	/**
	 * Keyed by the id that handleBackupLocation assigns, so a TreeMap iterates in registration
	 * order. Each value is the caller's device map, which this class extends with BACKUP_PATH, did
	 * and later keypair.
	 */
	Map<Long,Map> didToInfoMap = new TreeMap<Long,Map>();
	
	@Override
	public boolean handleEncryptedBackups() {
		return true;
	}

	@Override
	public boolean parseBackupMBDB() {
		return false;
	}

	@Override
	public boolean handleFileWithDomain() {
		return false;
	}

	@Override
	public void handleBackupLocation(long dID, String locationString,
			Map devData) {
		// Backups without a location are never registered, so every stored entry has a
		// BACKUP_PATH.
		if(locationString == null) {return;}
		
		// The new id is the current entry count, and nothing here removes entries, so ids run 0,
		// 1, 2 and never collide; the dID argument is not used.
		Long did = new Long(this.didToInfoMap.size());
		this.didToInfoMap.put(did, devData);
		// This writes into the caller's map, which is the same object stored above.
		devData.put("BACKUP_PATH", locationString);
		devData.put("did",did);
	}

	@Override
	public void handleFile(HashMap fileMap, String relativePath, String backupFilePath,
			String domain, byte[] encryptionKey, Short protectionClass, Keybag keybag,
			Map perDeviceOut) {
		//not used by this filter
	}

	/**
	 * Nothing is synced here, and the result is always -1.
	 */
	@Override
	public long sync(Map fileMap, Map backupInfo) throws PDBException {
		//do nothing
		return -1;
	}
	
	public Map getDeviceInfoMap() {
		return this.didToInfoMap;
	}
	
	/**
	 * Builds the list by insertion: dated entries go before the first key that is undated or not
	 * newer, and undated entries are appended. That gives newest first, with undated entries last.
	 * For dates 5, 9, none, 7 the list grows as [5], [9,5], [9,5,none], [9,7,5,none].
	 */
	public ArrayList<Long> getDevices() {
		ArrayList<Long> sortedKeys = new ArrayList<Long>();

		for (Map info : this.didToInfoMap.values()) {
			Long date = (Long) info.get("datelong");
			Long did = (Long) info.get("did");
			// Every entry added through handleBackupLocation has did, so this fires only for maps
			// stored some other way.
			if (did == null){
				throw new RuntimeException("Have backup with no dID");
			}
			
			if (date == null) {
				sortedKeys.add(did);
				continue;
			}
			
			boolean inserted = false;
			for(int i = 0; i < sortedKeys.size(); i++) {
				Long kDid = sortedKeys.get(i);
				Map kInfo = this.didToInfoMap.get(kDid);
				Long kDate = null;
				if (kInfo != null){
					kDate = (Long) kInfo.get("datelong");
				}
				if(kDate == null || kDate.compareTo(date) <= 0) {
					sortedKeys.add(i,did);
					inserted = true;
					break;
				}
			}
			if(!inserted) {
				sortedKeys.add(did);
			}
		}
		return sortedKeys;
	}

	//**** INFORMATION FOR CURRENT ****/
	protected Long currentDid = null;
	/**
	 * Set only by openBackupDID, and valid only while currentDid matches the id passed to the
	 * accessors.
	 */
	private ArrayList<MBDB.Record> currentMBDB = null;
	private ArrayList<ScavengerSummary> currentSummaries = null;

	
	/**
	 * Used both as the thumbnail bound and as the divisor for subsampling in getSmallerImage.
	 */
	private static final int THUMBNAIL_SIZE = 80;
	
	/**
	 * Reopening the id that is already current keeps the parsed records, as long as parsing
	 * produced a list. Any other call clears the current state first. A null id, an unknown id or
	 * a missing path leaves currentDid null, so later verifySelectedBackup calls throw.
	 */
	public void openBackupDID(Long did) {
		if(did != null && did.equals(this.currentDid) && this.currentMBDB != null) {return;}
		this.currentDid = did;
		this.currentSummaries = null;
		this.currentMBDB = null;
		if (did == null) return;
		
		Map devInfo = this.didToInfoMap.get(did);
		if (devInfo == null) {
			this.currentDid = null;
			return;
		}
		String loc = (String)devInfo.get("BACKUP_PATH");
		if (loc == null){
			this.currentDid = null;
			return;
		}
		File backupDir = new File(loc);
		// Summaries are built from the record list just parsed, so both always belong to the same
		// backup.
		this.currentMBDB = MBDB.parseMBDB(backupDir);
		this.currentSummaries = generateSummaries(this.currentMBDB,backupDir);
	}
	
	/**
	 * A null id gets an empty list. Any other id must be the open one, or verifySelectedBackup
	 * throws.
	 */
	public ArrayList<ScavengerSummary> getSummaryItemsForDid(Long did) {
		if (did == null){
			return new ArrayList<ScavengerSummary>();
		}
		
		verifySelectedBackup(did);
		
		return this.currentSummaries;
	}
	
	/**
	 * Returns null when the domain and path have no record. Otherwise it returns a map whose
	 * rootNode is that record.
	 */
	private Map<String,Object> fileTreeSummary(String domain, String path, String name, String imageURL, ArrayList<MBDB.Record> res, File theLoc) {
		MBDB.Record rec = MBDB.findRecord(domain, path, res);
		if(rec == null) {return null;}
		return makeSummary(name, imageURL, rec);
	}
	
	/**
	 * Disabled summaries are dropped, so the result keeps the call order below minus whatever is
	 * not enabled.
	 */
	private void addEnabled(ScavengerSummary summary, ArrayList<ScavengerSummary> summaries) {
		if(summary.isEnabled()) {summaries.add(summary);}
	}
	
	/**
	 * The order of these calls is the order of the returned list. The anonymous subclasses only
	 * replace the icon name returned by getImageName.
	 */
	public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> res, File theLoc) {
		ArrayList<ScavengerSummary> toRet = new ArrayList<ScavengerSummary>();
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.CameraRollFilter(),"Camera Roll Gallery") {
			public String getImageName() {return "camera.png";}}, toRet);
		
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.GenericFilter("MediaDomain","Media/PhotoStreamsData"),"My Photo Stream"),toRet);
		
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.GenericFilter("CameraRollDomain","Media/PhotoData/Metadata/DCIM"),"Miscellaneous Duplicate Photos"),toRet);
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.GenericFilter("CameraRollDomain","Media/PhotoData/Mutations"),"Edited Photo Copies"),toRet);
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.GenericFilter("CameraRollDomain","Media/PhotoData/Metadata/PhotoData"),"Thumbnails for Synced Videos"),toRet);
		
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.SMSAttachmentFilter(),"Text Message Attachments") {
			public String getImageName() {return "messages.png";}
		}, toRet);
		
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.GenericFilter("CameraRollDomain","Media/PhotoData/Thumbnails/V2/PhotoData/PhotoCloudSharingData"),"Thumbnails For Cloud-Shared Photos"), toRet);
		
		// getMultiGallery can yield several galleries, and each one is filtered and added
		// separately.
		for(NicePhotoGallery aGal : NicePhotoGallery.getMultiGallery(res,theLoc,new NicePhotoGallery.AllMediaFilter(),"All Photos / Videos in Backup")) {
			addEnabled(aGal, toRet);
		}
		
		addEnabled(new AddressBookData(res, theLoc), toRet);
		addEnabled(new MailRecentsSummary(res, theLoc), toRet);
		addEnabled(new NotesSummary(res, theLoc),toRet);
		addEnabled(new DeletedNotesSummary(res, theLoc), toRet);
		addEnabled(new CallHistorySummary(res, theLoc), toRet);
		
		addEnabled(new VoiceMemoData(res, theLoc, this),toRet);
		
		//dedicated safari stuffs
		addEnabled(new SafariData.SafariBrowsingSummary2(res, theLoc),toRet);
		addEnabled(new SafariData.SafariSearchSummary(res, theLoc),toRet);
		addEnabled(new SafariData.SafariBookmarksSummary(res, theLoc),toRet);
		addEnabled(new SafariData.SafariBrowsingSummary(res, theLoc),toRet);
		
		//Snapchat dedicated data summary as well
		addEnabled(new SnapchatSummary(res, theLoc),toRet);
		addEnabled(new SnapchatSummary(res, theLoc, 1),toRet);
		
		//other popular apps
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.GenericFilter("AppDomain-com.toyopagroup.picaboo",""),"Snapchat Media") {
			public String getImageName() {return "snapchat.png";}
		}, toRet);
		
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.GenericFilter("AppDomain-com.yahoo.flickr",""),"Cached Flickr Photos") {
			public String getImageName() {return "flickr.png";}
		}, toRet);
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.AppGroupFilter("com.vaporchat.app"),"Fade Messenger") {
			public String getImageName() {return "fade.png";}
		}, toRet);
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.AppGroupFilter("com.juxtalabs.jott"),"Jott Messenger") {
			public String getImageName() {return "jott.png";}
		}, toRet);
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.WhatsAppFilter(),"WhatsApp Messenger") {
			public String getImageName() {return "wa_icon32.png";}
		}, toRet);
		addEnabled(new NicePhotoGallery(res,theLoc,new NicePhotoGallery.AppGroupFilter("com.viber"),"Viber Chat") {
			public String getImageName() {return "messages.png";}
		}, toRet);
		
		//File Tree
		addEnabled(new ScavengerFileTreeSummary(null,"All Files", "appdata.png"),toRet);
		addEnabled(new ScavengerFileTreeSummary(MBDB.findRecord("CameraRollDomain", "Media", res), "Photo App Files","appdata.png"),toRet);
		
		addEnabled(new IMEISummary(res,theLoc),toRet);
		
		return toRet;
	}
	
	public void verifySelectedBackup(Long did) {
		// Also throws when no backup is open, because currentDid is then null.
		if(this.currentDid == null || !this.currentDid.equals(did)) {throw new RuntimeException("Trying to access non-current backup?");}
	}
	
	/**
	 * Returns null for an unknown id, but throws for a registered entry that lacks BACKUP_PATH.
	 */
	public String getBackupPath(Long did) {
		Map devInfo = this.didToInfoMap.get(did);
		if (devInfo == null) return null;
		
		String loc = (String)devInfo.get("BACKUP_PATH");
		if (loc == null){
			throw new RuntimeException("Backup with no location");
		}
		return loc;
	}
	
	/**
	 * Reports only the Boolean half of the pair that parseKeybag returns, using the prompt mode
	 * without cancel and no-password.
	 */
	public boolean isEncrypted(Long did) {
		Pair<Keybag,Boolean> pair = parseKeybag(did, false);
		return pair.right;
	}
	
	/**
	 * A keypair already stored in the device map is returned without reading anything. Unknown ids
	 * return null, and a missing BACKUP_PATH throws.
	 */
	public Pair<Keybag,Boolean> parseKeybag(Long device_id, boolean showCancelAndNoPass) {
		
		Map devInfo = this.didToInfoMap.get(device_id);
		if (devInfo == null){
			System.out.println("device info is null");
			return null;
		}

		Pair<Keybag,Boolean> pair = (Pair<Keybag,Boolean>)devInfo.get("keypair");

		if(pair != null) {
			System.out.println("device info had keypair");
			return pair;
		}
	
		String source_loc = (String) devInfo.get("BACKUP_PATH");
		if(source_loc == null) {
			System.out.println("device info had no location");
			throw new RuntimeException("Backup with no location");
		}
		
		System.out.println("reading keybag");
		// The last argument is the inverse of showCancelAndNoPass. The prompt text includes the
		// device name and version from the info map.
		pair = EncryptionReader.getKeybag(new File(source_loc), "Please enter your password for "+devInfo.get("name")+" "+devInfo.get("version"), "Press cancel if you do not know the password.",!showCancelAndNoPass);

		// Caching rule: a pair whose Boolean is false is always stored, and a pair whose Boolean
		// is true is stored only when it carries a keybag. A true result without a keybag is not
		// stored, so the next call reads the keybag again.
		if(pair.right) {
			if(pair.left != null) {
				devInfo.put("keypair",pair);
			}
		} else {
			devInfo.put("keypair", pair);
		}
		
		return pair;
		
	}
	
	/**
	 * This variant stores a path string under root, while the one below stores a record under
	 * rootNode.
	 */
	private static Map<String,Object> makeSummary(String name, String image, String rootPath) {
		Map<String,Object> toRet = new TreeMap<String,Object>();
		toRet.put("name", name);
		toRet.put("icon", image);
		toRet.put("root", rootPath);
		return toRet;
	}
	
	private static Map<String,Object> makeSummary(String name, String image, MBDB.Record root) {
		Map<String,Object> toRet = new TreeMap<String,Object>();
		toRet.put("name", name);
		toRet.put("icon", image);
		toRet.put("rootNode", root);
		return toRet;
	}
	
	/**
	 * Each missing piece returns a fixed message instead of a name. The stored map is cast to
	 * HashMap.
	 */
	public String getDeviceName(Long did) {
		if(did==null) return "No device id";
		if(didToInfoMap==null) return "No devices info";
		HashMap map = (HashMap) didToInfoMap.get(did);
		if (map==null) return "No device info";
		return (String)map.get("name");
	}
	
	/**
	 * Returns the "real" file (after it is unpacked) corresponding to the given file in a backup
	 */
	public File getRealFile(Long backup_id,MBDB.Record rec) {
		// Builds the path from the backup directory and rec.backupLocation() without checking that
		// the file exists. A null result means the id, the record or the path was missing.
		Map devInfo = this.didToInfoMap.get(backup_id);
		if (devInfo == null) return null;
		if (rec == null) return null;
		String backupPath = (String)devInfo.get("BACKUP_PATH");
		if (backupPath == null) return null;
		return new File(backupPath,rec.backupLocation());
	}
	
	/**
	 * The default keeps the SMS and voicemail special entries.
	 */
	public ArrayList<Pair<MBDB.Record,String>> computeChildrenFor(MBDB.Record parent,Long did) {
		return computeChildrenFor(parent,did,false);
	}
	
	/**
	 * Returns null when the open backup produced no record list.
	 */
	public ArrayList<Pair<MBDB.Record,String>> computeChildrenFor(MBDB.Record parent, Long did, boolean skipSpecial) {
		verifySelectedBackup(did);
		if(this.currentMBDB == null) {return null;}
		return computeChildrenFor(parent, did, skipSpecial, this.currentMBDB);
	}
	
	/**
	 * Pair<MBDB.Record,String> -- Record is the file; string is shown filename
	 */
	private ArrayList<Pair<MBDB.Record,String>> computeChildrenFor(MBDB.Record parent, Long backupID, boolean skipSpecial, ArrayList<MBDB.Record> mbdbIn) {
		// Only real child lists are cached on the parent. Special entries, the root list (parent
		// null) and lists built with skipSpecial are rebuilt on every call, so a special folder
		// keeps showing its special entry.
		if(parent != null && parent.dbb_children != null) {return parent.dbb_children;}
		
		if(parent != null)
			System.out.println("COMPUTING FOR: "+parent.path);
		else
			System.out.println("computing for root");
		//SMS and voicemail folders are shown as a single special entry
		if(!skipSpecial && parent != null) {
			ArrayList<Pair<MBDB.Record,String>> specialEntries = new ArrayList<Pair<MBDB.Record,String>>();
			
			boolean hasSpecial = false;
			// SMS folders in both MediaDomain and HomeDomain get the text-message entry, and
			// voicemail gets one only in HomeDomain. Each special entry has a null record and only
			// a display name.
			if(parent.domain.equals("MediaDomain") && parent.path.equals("Library/SMS")) {
				specialEntries.add(new Pair<MBDB.Record,String>(null,"Decipher TextMessage"));
				hasSpecial = true;
			} else if(parent.domain.equals("HomeDomain")) {
				if(parent.path.equals("Library/SMS")) {
					specialEntries.add(new Pair<MBDB.Record,String>(null,"Decipher TextMessage"));
					hasSpecial = true;
				} else if(parent.path.equals("Library/Voicemail")) {
					specialEntries.add(new Pair<MBDB.Record,String>(null,"Decipher VoiceMail"));
					hasSpecial = true;
				}
			}
			
			if(hasSpecial) {
				System.out.println("returning: "+specialEntries.get(0));
				return specialEntries;
			}
		}
		
		
		// Scans every record once per uncached call, so the cost grows with backup size times
		// folders opened.
		ArrayList<Pair<MBDB.Record,String>> toRet = new ArrayList<Pair<MBDB.Record,String>>();
		for(MBDB.Record rec : mbdbIn) {
			// At the root, one entry per domain. A record with an empty path is used as is, and
			// otherwise a new Record(domain, "") is built. Names are deduplicated, so whichever
			// record of a domain comes first supplies that entry.
			if(parent == null) {
				
				//add only each domain
				if(rec.path == null || rec.path.length() == 0) {
					addChildToSet(new Pair<MBDB.Record,String>(rec,rec.domain), toRet);
				} else {
					addChildToSet(new Pair<MBDB.Record,String>(new MBDB.Record(rec.domain, ""),rec.domain), toRet);	
				}
			} else if(rec.path != null && rec.path.length() != 0 && rec.domain.equals(parent.domain) && !rec.path.equals(parent.path)) {
				// For example, "Library/SMS/sms.db" gives "Library/SMS", which makes it a direct
				// child of a parent at "Library/SMS".
				String containingFolder = FilenameUtils.getFullPathNoEndSeparator(rec.path);
				if(parent.path.equals(containingFolder)) {
					//add directly -- its a direct child
					Pair<MBDB.Record,String> pa = new Pair<MBDB.Record,String>(rec,FilenameUtils.getName(rec.path));
					System.out.println("adding direct: "+rec.path+" as child to "+parent.path);
					addChildToSet(pa,toRet);
				} else if(rec.path.startsWith(parent.path)){
					// Walks up from the containing folder until the next ancestor is the parent,
					// then adds that folder as a new record. For parent "Library" and record
					// "Library/Caches/a/b.db", it walks "Library/Caches/a", then "Library/Caches",
					// and adds "Caches". The walk stops when the ancestor becomes empty, so it
					// never matches a parent whose path is empty.
					String aChild = containingFolder;
					String aParent = FilenameUtils.getFullPathNoEndSeparator(containingFolder);
					while(aParent != null && aParent.length() > 0) {
						System.out.println("aParent: "+aParent+" aChild: "+aChild+" parent.path: "+parent.path);
						if(aParent.equals(parent.path)){
							String name = FilenameUtils.getName(aChild);
							addChildToSet(new Pair<MBDB.Record,String>(new MBDB.Record(rec.domain,aChild),name), toRet);
							break;
						} 
						aChild = aParent;
						aParent = FilenameUtils.getFullPathNoEndSeparator(aChild);
					}
				}
					
			}
		}
		
		// The order comes from Pair's own comparison.
		Collections.sort(toRet);
		// Only lists built with special handling on are cached, so the skipSpecial lists that
		// saveFile uses do not replace the cached list.
		if(parent != null && !skipSpecial) 
			parent.dbb_children = toRet;
		return toRet;
	}

	/**
	 * Deduplicates by display name: entries with a null name are dropped, and the first pair with
	 * a given name wins. This is what merges the many records under one folder into a single
	 * entry.
	 */
	private static void addChildToSet(Pair<MBDB.Record, String> aRecordPair, ArrayList<Pair<MBDB.Record,String>> theSet) {
		if(aRecordPair.getSecond() == null) {return;}
		if(ScavengerFileFilter.childSetContainsName(aRecordPair.getSecond(),theSet)) {return;}
		theSet.add(aRecordPair);
	}
	
	private static boolean childSetContainsName(String name, ArrayList<Pair<MBDB.Record,String>> theSet) {
		for(int i = 0; i < theSet.size(); i++) {
			Pair<MBDB.Record,String> pair = theSet.get(i);
			if(pair.getSecond().equals(name)) {return true;}
		}
		return false;
	}
	
	private enum FileKindHandler {
		PLIST,
		NORMAL
	}
	
	//returns { new prefix, front name, extension}
	private static String[] pathNameAndExtension(String aPath) {
		// Splits on the last slash and then on the last dot, and the extension keeps its dot. For
		// example, "Media/DCIM/IMG_1.JPG" gives {"Media/DCIM/", "IMG_1", ".JPG"}, and "a/b/" gives
		// {"a/b/", "", ""}.
		int lastSlash = aPath.lastIndexOf("/");
		String[] toRet = new String[3];
		if(lastSlash >= 0) {
			toRet[0] = aPath.substring(0, lastSlash+1);
			if(lastSlash + 1 < aPath.length()) {
				aPath = aPath.substring(lastSlash + 1);
			} else {
				aPath = "";
			}
		} else {
			toRet[0] = "";
		}
		
		int ext = aPath.lastIndexOf(".");
		if (ext < 0) {
			toRet[1] = aPath;
			toRet[2] = "";
		} else {
			toRet[1] = aPath.substring(0, ext);
			toRet[2] = aPath.substring(ext, aPath.length());
		}
		
		return toRet;
	}
	
	/**
	 * Returns negative if file doesn't exist.
	 */
	public int interpretFile(MBDB.Record rec, Long dID,Keybag keybag, Shell shell) {
		try {
		//HACK: copy to temp first. 
		verifySelectedBackup(dID);
		File real = getRealFile(dID,rec);
		// This check reads getRealFile's result directly, which is null when the id or record is
		// unknown.
		if (!real.exists()) return -500;
		
		String[] split = pathNameAndExtension(rec.path);
		String ext = split[2];
		//java's silly. Have to have 3 chars in a temp name -- a prefix of at least three
		String prefix = split[1];
		// File.createTempFile rejects prefixes shorter than three characters, so "ab" becomes
		// "abtmp". The name from pathNameAndExtension is never null.
		if(prefix == null || prefix.length() < 3) {
			prefix += "tmp";
		}
		
		// Files with this extension get a .jpg temp name, so the system opener treats them as
		// images.
		if(ext.equalsIgnoreCase(".altPath")) {
			ext = ".jpg";
		}
		
		File temp = File.createTempFile(prefix, ext);
		temp.deleteOnExit();
		
		InputStream copy = null;
		// With a keybag the backup file is read through a decrypting stream, and without one it is
		// read as stored.
		if (keybag != null) {
			copy = EncryptionReader.openEncryptedFileForRead(real, rec, keybag);
		} else
		{
			copy = FileUtils.openInputStream(real);
		}
		
		try {
			// Bytes are copied unchanged unless the host is not a Mac, the extension is exactly
			// ".plist" (case-sensitive) and the backup file is not an XML plist. In that case the
			// plist is parsed and rewritten as XML text so it can be read.
			if(Util.isMac() || ext == null || !ext.equals(".plist") || Util.isXMLPropertyList(real)) {
				FileOutputStream outStream = FileUtils.openOutputStream(temp);
				try {
					PDB.copyFileStreams(copy,outStream);
				} finally {
					IOUtils.closeQuietly(outStream);
				}
			} else {
				//Hack because the plist files are not human readable
				NSObject obj = PropertyListParser.parse(copy);
				BufferedWriter writer = new BufferedWriter(new FileWriter(temp.getAbsolutePath()));
				try {
					writer.write(obj.toXMLPropertyList());
					writer.flush();
				} finally {
					IOUtils.closeQuietly(writer);
				}
			}
		} finally {
			// The input stream is closed whichever branch ran, even when writing fails.
			IOUtils.closeQuietly(copy);
		}
			
		// The result of Util.openFile is returned as is. Any checked failure above reaches the
		// caller wrapped in a RuntimeException.
		return Util.openFile(temp.getAbsolutePath());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Works from a file path rather than a record, so it never decrypts. An http link first tries
	 * the matching Decipher application for special entries, then opens the link itself, and
	 * returns 0 either way.
	 */
	public static int interpretFile(String path, String extFile, Shell aShell) {
		try {
		if(extFile != null && extFile.startsWith("http")) {
			boolean specialHandled = false;
			if(path.contains("Decipher VoiceMail")) {
				specialHandled = Util.openFile("/Applications/Decipher VoiceMail.app") == 0;
			} else if(path.contains("Decipher TextMessage")) {
				specialHandled = Util.openFile("/Applications/Decipher TextMessage.app") == 0;
			}

			if(!specialHandled){
				Util.openFile(extFile);
			}
			
			return 0;
		}
		
		File real = new File(extFile);
		// Returns -500 when the file at extFile is missing, the same code the record-based variant
		// uses.
		if (!real.exists()) return -500;
		
		String[] split = pathNameAndExtension(path);
		String ext = split[2];
		//java's silly. Have to have 3 chars in a temp name -- a prefix of at least three
		String prefix = split[1];
		if(prefix == null || prefix.length() < 3) {
			prefix += "tmp";
		}
		
		File temp = File.createTempFile(prefix, ext);
		temp.deleteOnExit();
		
		// Uses the same plist rule as the record-based variant, but without the .altPath renaming.
		if(Util.isMac() || ext == null || !ext.equals(".plist") || Util.isXMLPropertyList(real)) {
			PDB.copyFile(extFile,temp.getAbsolutePath());
		} else {
			//Hack because the plist files are not human readable
			NSObject obj = PropertyListParser.parse(real);
			BufferedWriter writer = new BufferedWriter(new FileWriter(temp.getAbsolutePath()));
			writer.write(obj.toXMLPropertyList());
			writer.flush();
			writer.close();
		}
		
		return Util.openFile(temp.getAbsolutePath());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public MBDB.Record findRecordInBackup(Long did,String domain, String path) {
		verifySelectedBackup(did);
		return MBDB.findRecord(domain, path, this.currentMBDB);
	}
	
	/**
	 * save the decrypted file pointed to by rec to the path specified (including filename)
	 */
	public long saveFile(MBDB.Record rec, String savedFileNameWithPath, Long did, Keybag keybag) {
		// Returns a count: 1 for each folder plus the count of its children, 1 for each copied
		// file, and 0 for a missing or failed file. A folder holding two files gives 1+1+1 = 3. A
		// null record lists the domains, so the whole backup is saved as one folder per domain.
		verifySelectedBackup(did);
		// The SMS and Voicemail folders are saved with their files, not their special entry.
		ArrayList<Pair<MBDB.Record,String>> cs = computeChildrenFor(rec, did, true);
		if(cs.size() > 0) {
			//its a directory
			new File(savedFileNameWithPath).mkdirs();
			long total = 1;
			for(Pair<MBDB.Record,String> ce : cs) {
				String name = ce.getSecond();
				total += saveFile(ce.getFirst(),savedFileNameWithPath+File.separator+name,did,keybag);
			}
			return total;
		} else {
			//Just copy the file
			try {
				File inFile = getRealFile(did, rec);
				if (!inFile.exists()) return 0;
				
				if (keybag == null) {
					PDB.copyFile(inFile, new File(savedFileNameWithPath));
				} else {
					if (rec != null) {
						// A record without a per-file key is copied unchanged, even when a keybag
						// is given.
						byte[] fk = rec.getDecryptionKey(keybag);
						if (fk == null) {
							PDB.copyFile(inFile, new File(savedFileNameWithPath));
						} else {
							System.out.println("Decrypting...");
							Keybag.AESDecrypt(fk, inFile, new File(savedFileNameWithPath));
						}
					}
				}
			} catch(Exception e) {
				System.out.println(e);
				e.printStackTrace();
				return 0;
			}
			
			return 1;
		}
	}
	
	/**
	 * Always returns an image URL. It uses error.png for a missing record or file, video.png for
	 * videos, default.png when reading fails or runs out of memory, and otherwise a temporary PNG
	 * scaled to fit within THUMBNAIL_SIZE on each side.
	 */
	public String getThumbnailImage(Long did, String domain, String path) {
		System.out.println("get thumbnail image"+did + domain +path);
		verifySelectedBackup(did);
		//TODO: Maybe store thumbnails somewhere? For now, just delegate to thumbnailator
		
		MBDB.Record rec = findRecordInBackup(did,domain,path);
		
		if(rec == null) {
			//a bit of a hack, but this will be a nice "not found image"
			return Util.getHTMLResURL("/res/browser_html/error.png");
		}
		
		File realFile = new File(getBackupPath(did),rec.backupLocation());
		
		if(realFile == null || !realFile.exists()) {
			return Util.getHTMLResURL("/res/browser_html/error.png");
		}
		
		if(Util.isVideo(rec.path)) {
			return Util.getHTMLResURL("/res/browser_html/video.png");
		}
		
		// The keybag comes from parseKeybag in prompting mode, so a thumbnail of a backup with no
		// cached keypair can ask for a password.
		InputStream stream = EncryptionReader.openEncryptedFileForRead(realFile, rec, this.parseKeybag(did, true).left);
		
		File tempImage = null;
		try {
			BufferedImage smallImage = getSmallerImage(stream);
			
			tempImage = File.createTempFile("thumb", ".png");
			tempImage.deleteOnExit();
			
			if(smallImage == null) {
				// When getSmallerImage finds no reader, Thumbnailator is given the stream
				// directly.
				Thumbnails.of(stream).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).toFile(tempImage);
			} else {
				Thumbnails.of(smallImage).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).toFile(tempImage);
			}
			return Util.imgSrcUrl(tempImage.getAbsolutePath());
		} catch(Exception e) {
			//return some unknown image
			return Util.getHTMLResURL("/res/browser_html/default.png");
		} catch(OutOfMemoryError e) {
			// After an out-of-memory error, the partial temp file is removed before the default
			// image is returned.
			System.out.println("****OOOM on image "+rec);
			if(tempImage != null && tempImage.exists()) {
				tempImage.delete();
			}
			return Util.getHTMLResURL("/res/browser_html/default.png");
		} finally {
			IOUtils.closeQuietly(stream);
		}
	
	}
	
	/**
	 * Returns null when no ImageIO reader recognises the data. An embedded thumbnail is preferred,
	 * and any failure while checking for one is ignored. Otherwise the image is read subsampled.
	 */
	public static BufferedImage getSmallerImage(InputStream inputStream) throws IOException{
        //Get the reader
		
		ImageInputStream iis = ImageIO.createImageInputStream(inputStream);
		ImageReader imageReader = null;
		try {
			Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);

			if (!iter.hasNext()) {return null;}
		
			imageReader = iter.next();
			if (imageReader == null){
				System.out.println("no suitable reader");
				return null;
			}
		
			ImageReadParam irp = imageReader.getDefaultReadParam();
	        imageReader.setInput(iis, true, true);

	        try{
		        if (imageReader.hasThumbnails(0)){
		        	System.out.println("Had thumb already");
		            return imageReader.readThumbnail(0, 0);
		        }
	        } catch(Exception e) {}
        
	        // The integer factor keeps each side at least THUMBNAIL_SIZE px. For example, 4032x3024
	        // gives sx=50 and sy=37, and reads about 81x82 pixels.
	        int sx = 1, sy = 1;
	        int iWidth = imageReader.getWidth(0);
	        int iHeight = imageReader.getHeight(0);
	        if (iWidth > THUMBNAIL_SIZE)
	        {
	            sx = iWidth / THUMBNAIL_SIZE;
	        }
	        if (iHeight > THUMBNAIL_SIZE)
	        {
	            sy = iHeight / THUMBNAIL_SIZE;
	        }
        
	        // Zero offsets start sampling at the top-left pixel.
	        irp.setSourceSubsampling(sx, sy, 0, 0);
	        return imageReader.read(0,irp);
		} finally {
			// Runs on every return path, including the thumbnail and null cases, so the reader and
			// image stream are always released.
			if (imageReader != null) imageReader.dispose();
			if (iis != null) iis.close();
		}
    }
}
