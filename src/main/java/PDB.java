/*
 * Keeps a native message database in an application data folder and feeds it from phone backups,
 * message recovery and queries, through native methods from a library that the static block loads.
 * As a backup filter, handleFile and handleBackupLocation gather backup files into a name-to-path
 * map with key records and decrypt the message and recents databases. sync then passes them to
 * syncDB and syncAB and copies attachments in two passes. Native calls such as syncDB, search,
 * devices, phonebook and _query report back through imageInfo, sinfo, dinfo, abinfo and process,
 * which use a field the Java caller sets just before the native call and reads after it. Recovery
 * needs loadDeviceInfo first; getLostMessagesForDevice then collects lostMessageCB results into
 * recovered and fragment lists, which insertMessages can write back.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Image;

/**
 * The BackupFileFilter overrides further down answer with fixed values, so the backup reader hands
 * every file to handleFile and every backup folder to handleBackupLocation on this instance.
 */
public class PDB implements BackupFileFilter
{
    public static final boolean SWITCH_APP_DIR = false;
    
    private static void delete(File f) throws IOException {
        if (f.isDirectory()) {
          for (File c : f.listFiles())
            delete(c);
        }
        if (!f.delete())
          throw new RuntimeException("Failed to delete file: " + f);
      }

    /**
     * Returns the directory where this application lives
     */
    public static native String getAppDir();

    public static native void remapOut(String filename);

    public static native void flushOut();

    /**
     * Becomes true only when the first open in the constructor failed, the old files were moved to
     * the desktop backup folder and the second open then succeeded.
     */
    public boolean wasCorrupted = false;
    /**
     * Set once by the static block below; every database, attachment and per-device path in this
     * class is built from it.
     */
    static String decipherAppDir = null;
    static File decipherAppDirFile = null;
    static {
        // The library has to load first because the non-Mac branch calls the native getAppDir; any
        // other failure in this block is rethrown, so loading the class fails.
        try {
            try {
                // The plain library name is tried first and the 32-bit name second; if neither
                // loads, the process exits with status 1 instead of throwing.
                System.loadLibrary("decipher");
            } catch (UnsatisfiedLinkError e) {
                try {
                    System.loadLibrary("decipher_32");
                } catch (UnsatisfiedLinkError ex) {
                    System.out.println("Failed to load 32-bit library: " + ex);
                    System.exit(1);
                }
            }

            // On macOS the folder sits under the user's Library/Application Support; elsewhere it
            // sits under the folder the native getAppDir reports.
            String os = System.getProperty("os.name");
            if (os.contains("Mac") || os.contains("mac")) {
                decipherAppDir = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "Decipher Media";
            } else {
                decipherAppDir = getAppDir() + File.separator + "Decipher Media";
            }
            // mkdirs creates any missing parent folders, so later createTempFile calls in
            // uniqueDecipherFile have a folder to write into.
            decipherAppDirFile = new File(decipherAppDir);
            if (!decipherAppDirFile.exists())
                decipherAppDirFile.mkdirs();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static String getDecipherAppDir() { return decipherAppDir; }
    
    public static void printThreadInfo(String str) {
        Thread.currentThread();
    }
    
    private long db;
    private native void open(String filename) throws PDBException;
    private native void close();
    
    /**
     * The flag is ignored; this path runs neither the file migration nor open, so wasCorrupted
     * stays false and no database is opened by the constructor.
     */
    protected PDB(boolean call)
    {
    	// don't call open.  
    }
    
    /**
     * The database is opened at most twice: once in place and, if that throws anything, once more
     * after the old files have been moved aside; a second failure reaches the caller as
     * PDBException.
     */
    public PDB() throws PDBException {
        try {
            // sms.sqlite is copied to sms4x.sqlite only when the copy is missing, and an empty
            // sms4x.sqlite is created when neither file exists; an existing sms4x.sqlite is never
            // overwritten.
            File smsDb = new File(decipherAppDir + File.separator + "sms.sqlite");
            File sms4xDb = new File(decipherAppDir + File.separator + "sms4x.sqlite");
            if (smsDb.exists()) {
                if (!sms4xDb.exists())
                    copyFile(smsDb, sms4xDb);
            } else if (!sms4xDb.exists()) {
                sms4xDb.createNewFile();
            }

            open(decipherAppDir + File.separator + "sms.sqlite");
        } catch (Exception e) {
            // The recovery folder sits on the user's desktop and is created on first use; files
            // already there are kept, see the rename branch below.
            String backupPath = System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "DecipherTextBackup";
            File backupDir = new File(backupPath);
            if (!backupDir.exists())
                backupDir.mkdirs();
            // The prefixes match those uniqueDecipherFile is given in this class (attach, left,
            // right, preview), so attachment copies leave together with the database that refers
            // to them.
            File array[] = decipherAppDirFile.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return name.startsWith("attach") ||
                            name.startsWith("left") ||
                            name.startsWith("right") ||
                            name.startsWith("preview") ||
                            name.equals("sms.sqlite")
                            ;
                }
            });
            // The extension is reused as the temp-file suffix, so a renamed copy keeps its file
            // type.
            for (File f : array) {
                String name = f.getName();
                String extension = BackupLoader.getExtension(f);
                try {
                    File moved = new File(backupPath + File.separator + name);
                    if (moved.exists() || !f.renameTo(moved)) {
                        // a file moved there before is kept: this one gets a unique name, and a
                        // failed move ends here
                        Files.move(f.toPath(), File.createTempFile(name, extension, backupDir).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e1) {
                    throw new RuntimeException("While moving old files: " + e1);
                }
            }
            // sms.sqlite has been moved out of the folder by now, so this open works at the same
            // path without the old file.
            open(decipherAppDir + File.separator + "sms.sqlite");
            wasCorrupted = true;
        }
    }
    
    /**
     * close is called only here, so the native side is released when the garbage collector
     * finalizes the instance.
     */
    protected void finalize() throws Throwable
    {
        close();
    }
    
    public static boolean dbExists()
    {
        return dbFile().exists();
    }
    
    /**
     * Same path the constructor opens, so dbExists reports whether the constructor will find an
     * existing database.
     */
    public static File dbFile()
    {
        return new File(decipherAppDir + File.separator + "sms.sqlite");
    }
    
    private native long syncDB(String smsDBPath, String udid, String zDeviceName, String zProductType, String zIosVersion, String zPhoneNumber, long syncTimeEpoch) throws PDBException;
    protected native void syncAB(long did, String pathToABDB, String pathToABImagesDB) throws PDBException;
    private native int syncImage(long did, long mid, String previewPath, String realPath) throws PDBException;
    private native void finishSyncImage(long did);

    /**
     * Created just before syncDB and set back to null at the end of sync; imageInfo appends to it,
     * so it holds one entry per attachment reported during that sync.
     */
    private List<ImageInfo> imgInfo;
    /**
     * picture is a path from the synced database; sync cuts it at "Library/SMS" to find the
     * matching backup entry, and mid ties the entry back to syncImage and to the numeric name
     * prefix used in the second pass.
     */
    public class ImageInfo {
        public ImageInfo(long mid, String picture, String preview) {
            this.mid = mid;
            this.picture = picture;
            this.preview = preview;
        }
        long mid;
        String picture;
        String preview;
    }
    /**
     * Not called from the Java code here; it appends to imgInfo, which only exists between the
     * start of syncDB and the end of sync, so a call at any other time hits a null list.
     */
    private void imageInfo(long mid, String picturePath, String previewPath) {
        this.imgInfo.add(new ImageInfo(mid, picturePath, previewPath));
    }

    /**
     * A null map or a missing key both give "unknown", so syncDB always receives non-null strings;
     * only a null from toString throws.
     */
    private String lookupToString(Map infoMap, String key) {
        if (infoMap == null)
            return "unknown";
        Object obj = infoMap.get(key);
        if (obj == null)
            return "unknown";
        String str = obj.toString();
        if (str == null)
            throw new RuntimeException("Some toString is returning null! "+obj.getClass());
        return str;
    }
    
    /**
     * Falls back to the current time in milliseconds when the map or the key is missing; a value
     * of any type other than Long throws.
     */
    private Long lookupToLong(Map infoMap, String key) {
        if (infoMap == null)
            return System.currentTimeMillis();
        Object obj = infoMap.get(key);
        if (obj == null)
            return System.currentTimeMillis();
        if (obj instanceof Long) {
            return (Long)obj;
        }
        throw new RuntimeException("date long of incorrect type!");
    }
    
    /**
     * Returns 0 when there is nothing to sync, -1 when syncDB throws, a negative did as syncDB
     * returned it, and otherwise the device id after attachments are copied.
     */
    public long sync(Map fileMap, Map infoMap) throws PDBException {
        if (fileMap == null)
            return 0;
        
        // Entries map backup file names to maps of the shape handleFile builds: key bytes, flags,
        // domain and path; a missing map is treated as empty, so every lookup below yields null
        // key and flags.
        HashMap shaToKeys = (HashMap) fileMap.get("shaToKeys");
        if (shaToKeys == null)
            shaToKeys = new HashMap<String, Object>();

        MBDB.Record fileRecord = null;

        Keybag keybag = (Keybag) infoMap.get("keybag");
        System.out.println("decrypt map: " + shaToKeys);

        // remove takes these entries out of fileMap, so the pass over all entries near the end
        // never treats the databases as attachments.
        String smsDbPath = (String) fileMap.remove("sms.db");
        String smsWalPath = (String) fileMap.remove("sms.db-wal");
        String pathToABDB = (String) fileMap.remove("Library/AddressBook/AddressBook.sqlitedb");
        String pathToABImagesDB = (String) fileMap.remove("Library/AddressBook/AddressBookImages.sqlitedb");
        // Both address book files are needed; each is decrypted to its own temp file deleted at
        // exit. Any IOException clears both paths, which skips syncAB while the message sync still
        // runs.
        if (pathToABDB != null && pathToABImagesDB != null) {
            try {                
                File encryptedABDB = new File(pathToABDB);
                // With no key record an empty map is used, so makeTempRecord gets null key and
                // flags.
                Map info = (Map) shaToKeys.get(encryptedABDB.getName());
                if (info == null)
                    info = new TreeMap<String, Object>();
                fileRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", (byte[])info.get("key"), (Short)info.get("flags"));
                File pathABDB = File.createTempFile("abdb", ".db");
                pathABDB.deleteOnExit();
                EncryptionReader.decryptFile(encryptedABDB, fileRecord, keybag, pathABDB);
                pathToABDB = pathABDB.getAbsolutePath();
                
                File encryptedImages = new File(pathToABImagesDB);
                info = (Map) shaToKeys.get(encryptedImages.getName());
                if (info == null)
                    info = new TreeMap<String, Object>();
                fileRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", (byte[])info.get("key"), (Short)info.get("flags"));
                File pathABImagesDB = File.createTempFile("abi", ".db");
                pathABImagesDB.deleteOnExit();
                EncryptionReader.decryptFile(encryptedImages, fileRecord, keybag, pathABImagesDB);
                pathToABImagesDB = pathABImagesDB.getAbsolutePath();
            } catch (IOException e) {
                pathToABDB = null;
                pathToABImagesDB = null;
            }
        }
        
        // Without a message database nothing is synced and infoMap gets no did.
        if (smsDbPath == null)
            return 0;
        
        if (!(new File(smsDbPath)).exists())
            return 0;


        // A fresh list for this sync, filled during syncDB below.
        imgInfo = new LinkedList<ImageInfo>();
        LoadingDialog.setStatusLabel("Syncing messages...");

        // Any exception from the wal copy or syncDB, PDBException included, makes sync return -1
        // with the address book and attachments untouched.
        long did = 0;
        try {
            // SQLite reads a write-ahead log only from a file beside the database named with a
            // "-wal" suffix. So the copy must be in place before syncDB opens smsDbPath.
            if (smsWalPath != null) {
                System.out.println("MBDB reporting wal file " + smsWalPath);
                File f = new File(smsWalPath);
                if (f != null && f.exists() && !f.getAbsoluteFile().equals(new File(smsDbPath + "-wal").getAbsoluteFile()))
                    copyFile(smsWalPath, smsDbPath + "-wal");
            }

            // The udid is upper-cased before it is passed on; missing info values arrive as
            // "unknown" or as the current time.
            did = syncDB(smsDbPath, lookupToString(infoMap, "udid").toUpperCase(), lookupToString(infoMap, "name"), lookupToString(infoMap, "type"), lookupToString(infoMap, "version"), lookupToString(infoMap, "number"), lookupToLong(infoMap, "datelong"));
        } catch (Exception exc) {
            return -1;
        }
        // A negative did from syncDB is returned as is, before the address book or attachment
        // steps run.
        if (did < 0) return did;
        // The caller can read the assigned device id back from infoMap under "did".
        infoMap.put("did", new Long(did));
        if (pathToABDB != null && pathToABImagesDB != null) {
            syncAB(did, pathToABDB, pathToABImagesDB);
        }
        // Progress grows by max/10 and one step is added for every tenth image that reaches the
        // end of the loop, e.g. 25 images add 2 to the maximum and step at counts 10 and 20;
        // images left through continue do not advance current.
        int current = 0, max = imgInfo.size();
        LoadingDialog.appendMaxProgress(max/10);
        LoadingDialog.setStatusLabel("Looking for images...");
        Iterator<ImageInfo> it = imgInfo.iterator();
        while (it.hasNext()) {
            ImageInfo i = it.next();
            String picture = i.picture;

            if (picture != null) {
                // Example: "/var/mobile/Library/SMS/Attachments/ab/01/IMG_1.jpg" becomes
                // "Library/SMS/Attachments/ab/01/IMG_1.jpg", the form handleFile keys fileMap by;
                // a path without "Library/SMS" is left for the second pass.
                int index = picture.indexOf("Library/SMS");
                if (index < 0)
                    continue;

                picture = picture.substring(index);
                // No backup entry, or a missing backing file, leaves the image in imgInfo so the
                // second pass can look for it by message id.
                String originalPath = (String) fileMap.get(picture);
                if (originalPath != null) {
                    if (!(new File(originalPath)).exists())
                        continue;
                    File file = new File(picture);
                    // The extension comes from the cut path; ".jpg" is the default when it has
                    // none.
                    String pictureExt = BackupLoader.getExtension(file);
                    if (pictureExt == null)
                        pictureExt = ".jpg";
                    LoadingDialog.setStatusLabel("Copying new attachments: [" + current + "/" + max + "] -- " + file.getName());

                    String localPicturePath;
                    try {
                        // The reserved file already exists once this returns; it is filled by
                        // decryption or replaced by a link below.
                        localPicturePath = uniqueDecipherFile("attach", pictureExt);
                    } catch (RuntimeException e) {
                        throw new RuntimeException("Unable to create unique decipher attach file from original: " + file, e);
                    }

                    // Example: "Library/SMS/Attachments/ab/01/IMG_1.jpg" gives
                    // "Library/SMS/Attachments/ab/01/IMG_1"; with no dot the whole path is the
                    // stem.
                    int periodIndex = picture.lastIndexOf(".");
                    String pictureWithoutExt;
                    if (periodIndex < 0) {
                        pictureWithoutExt = picture;
                    } else {
                        pictureWithoutExt = picture.substring(0, periodIndex);
                    }

                    // check left, then right
                    String previewKey = pictureWithoutExt + "-preview-left.jpg";
                    // The side is later used as the file prefix of the local preview copy, so a
                    // right-hand preview is stored as right*.jpg.
                    String previewSide = "left";
                    if (fileMap.get(previewKey) == null) {
                        previewKey = pictureWithoutExt + "-preview-right.jpg";
                        previewSide = "right";
                    }

                    // neither -left nor -right: check for iOS 7 style previews
                    if (fileMap.get(previewKey) == null) {
                        // The four newer preview names are tried in a fixed order, left and right
                        // for one device form first, then right and left for the other, and the
                        // first present one wins.
                        Pair<String, String> p = getiOS7PreviewFor(fileMap, picture, pictureWithoutExt, "-preview_v2-l@2x~iphone.png", "left");
                        if (p == null) {
                            p = getiOS7PreviewFor(fileMap, picture, pictureWithoutExt, "-preview_v2-r@2x~iphone.png", "right");
                        }
                        if (p == null) {
                            p = getiOS7PreviewFor(fileMap, picture, pictureWithoutExt, "-preview_v2-r@1x~ipad.png", "right");
                        }
                        if (p == null) {
                            p = getiOS7PreviewFor(fileMap, picture, pictureWithoutExt, "-preview_v2-l@1x~ipad.png", "left");
                        }

                        if (p != null) {
                            previewKey = p.getFirst();
                            previewSide = p.getSecond();
                        }
                    }

                    // After the fallbacks previewKey still holds the last name tried, so this
                    // check clears it when none of them exists in fileMap.
                    if (fileMap.get(previewKey) == null) {
                        previewKey = null;
                        previewSide = null;
                    }

                    String previewBackupPath = null;
                    String localPreviewPath = null;
                    // The preview copy keeps the extension of its backup name, ".jpg" by default.
                    if (previewKey != null) {
                        String previewExt = BackupLoader.getExtension(new File(previewKey));
                        previewBackupPath = (String) fileMap.get(previewKey);
                        if (previewBackupPath != null) {
                            if (previewExt == null)
                                previewExt = ".jpg";
                            localPreviewPath = uniqueDecipherFile(previewSide, previewExt);
                        }
                    }
                    
                    try {
                        // Each file's key record is looked up by the name of its backing file, as
                        // handleFile stored it.
                        File encryptedPicture = new File(originalPath);
                        Map info = (Map) shaToKeys.get(encryptedPicture.getName());
                        if (info == null)
                            info =  new TreeMap<String, Object>();
                        fileRecord = EncryptionReader.makeTempRecord("HomeDomain", picture, (byte[])info.get("key"), (Short)info.get("flags"));
                        // Files the key record marks as encrypted are decrypted into the reserved
                        // file; others are hard-linked with override set, because the reserved
                        // file already exists and has to be deleted first.
                        if (EncryptionReader.isThisFileEncrypted(fileRecord, keybag)) {
                            EncryptionReader.decryptFile(encryptedPicture, fileRecord, keybag, new File(localPicturePath));
                        } else
                            hardLinkFile(originalPath, localPicturePath, true);
                        if (previewBackupPath != null) {
                            encryptedPicture = new File(previewBackupPath);
                            info = (Map) shaToKeys.get(encryptedPicture.getName());
                            if (info == null)
                                info =  new TreeMap<String, Object>();
                            fileRecord = EncryptionReader.makeTempRecord("HomeDomain", previewKey, (byte[])info.get("key"), (Short)info.get("flags"));
                            if (EncryptionReader.isThisFileEncrypted(fileRecord, keybag)) {
                                EncryptionReader.decryptFile(encryptedPicture, fileRecord, keybag, new File(localPreviewPath));
                            } else
                                hardLinkFile(previewBackupPath, localPreviewPath, true);
                        }
                    } catch (Exception e) {
                        // Both reserved files are deleted, so only files that were filled stay in
                        // the application folder.
                        System.out.println("Error copying images: " + originalPath + ", " + localPreviewPath);
                        System.out.println(e);
                        // The reserved files are not recorded; the image stays for the second pass.
                        new File(localPicturePath).delete();
                        if (localPreviewPath != null)
                            new File(localPreviewPath).delete();
                        continue;
                    }

                    // it.remove drops the image from the second pass.
                    syncImage(did, i.mid, localPreviewPath, localPicturePath);
                    it.remove();
                }
            }
            
            // Only images that reach this point are counted, so skipped or failed images do not
            // move the progress bar.
            current++;
            if (current % 10 == 0) {
                LoadingDialog.appendProgress(1);
            }
        }
        // The second pass matches backup files to images the first pass could not place by path,
        // using the message id in the file name.
        LoadingDialog.setStatusLabel("Looking for more attachments...");
        
        // move through ALL hashed files
        for (Map.Entry e : (Set<Map.Entry>) fileMap.entrySet()) {
            // fileMap also holds non-string values such as the shaToKeys map, which this check
            // skips.
            Object value = e.getValue();
            // only keep the hashed entries
            if (!(value instanceof String))
                continue;
                
            String hashedPath = (String) value;

            // Example: key "Library/SMS/Parts/12/3/4567-1.jpg" has file name "4567-1.jpg",
            // extension ".jpg", id "4567" and preview key ".../4567-1-preview".
            String fullPath = (String) e.getKey();
            File originalFile = new File(fullPath);
            String fileName = originalFile.getName();
            String parentName = originalFile.getParent();

            // The extension starts at the first dot, and the loop below cuts it at the next
            // character from its list, e.g. ".jpg?x" becomes ".jpg" and ".a.b" becomes ".a".
            int index = fileName.indexOf('.');
            if (index < 0) {
                continue;
            }
            String ext = fileName.substring(index);
            for (int i = 1; i < ext.length(); ++i) {
                char character = ext.charAt(i);
                // cut the extension at characters that cannot belong to it
                switch (character) {
                case '"':
                case '|':
                case '[':
                case ']':
                case '&':
                case '<':
                case '>':
                case ':':
                case '?':
                case '/':
                case '\\':
                case ';':
                case '=':
                case '.':
                case '+':
                case '*':
                    ext = ext.substring(0, i);
                    break;
                }
            }

            // the part before the last '-' should be the message id
            int dashIndex = fileName.lastIndexOf('-');
            if (dashIndex < 0)
                continue;

            // The id is everything before the last dash, so "12-3-1.jpg" gives "12-3", which fails
            // to parse and skips the file.
            String id = fileName.substring(0, dashIndex);
            long mid = -1;
            try {
                mid = Integer.parseInt(id);
            } catch (NumberFormatException exc) {
                continue;
            }
            boolean copy = false;
            // Only ids still waiting in imgInfo are copied, and each match is removed, so a second
            // file with the same id is skipped; the loop breaks right after the removal.
            for (ImageInfo i : imgInfo) {
                if (i.mid == mid) {
                    copy = true;
                    imgInfo.remove(i);
                    break;
                }
            }
            if (!copy)
                continue;

            // The preview is looked up by a name built from the part of the file name before its
            // first dot plus "-preview".
            String previewKey = parentName + File.separator + fileName.substring(0, index) + "-preview";
            String hashedPreviewPath = (String) fileMap.get(previewKey);

            // The attachment keeps the cut extension, while the preview copy is always stored as
            // ".png".
            String localfile = uniqueDecipherFile("attach", ext);
            String localPreviewFile = null;
            if (hashedPreviewPath != null) {
                localPreviewFile = uniqueDecipherFile("preview", ".png");
            }

            // A missing backing file drops both reserved files and the image, since it was already
            // removed from imgInfo.
            if (!(new File(hashedPath)).exists())
            {
                (new File(localfile)).delete();
                if (localPreviewFile != null) {
                    (new File(localPreviewFile)).delete();
                }
                continue;
            }
            try {
                // The files are only filled when syncImage reports a positive count; otherwise
                // both reserved files are deleted.
                if (syncImage(did, mid, localPreviewFile, localfile) > 0) {
                    File encryptedFile = new File(hashedPath);
                    Map info = (Map) shaToKeys.get(encryptedFile.getName());
                    if (info == null)
                        info = new TreeMap<String, Object>();
                    fileRecord = EncryptionReader.makeTempRecord("HomeDomain", fullPath, (byte[]) info.get("key"), (Short) info.get("flags"));
                    if (EncryptionReader.isThisFileEncrypted(fileRecord, keybag)) {
                        EncryptionReader.decryptFile(encryptedFile, fileRecord, keybag, new File(localfile));
                    } else {
                        hardLinkFile(hashedPath, localfile, true);
                    }
                    if (localPreviewFile != null) {
                        encryptedFile = new File(hashedPreviewPath);
                        info = (Map) shaToKeys.get(encryptedFile.getName());
                        if (info == null)
                            info = new TreeMap<String, Object>();
                        fileRecord = EncryptionReader.makeTempRecord("HomeDomain", previewKey, (byte[]) info.get("key"), (Short) info.get("flags"));
                        if (EncryptionReader.isThisFileEncrypted(fileRecord, keybag)) {
                            EncryptionReader.decryptFile(encryptedFile, fileRecord, keybag, new File(localPreviewFile));
                        } else {
                            hardLinkFile(hashedPreviewPath, localPreviewFile, true);
                        }
                    }
                } else {
                    System.out.println("Should NOT copy files");
                    (new File(localfile)).delete();
                    if (localPreviewFile != null) {
                        (new File(localPreviewFile)).delete();
                    }
                }
            } catch (Exception e1) {
                System.out.println("Error syncing image: " + localfile);
            }
        }

        // Clearing the list before finishSyncImage means a later imageInfo call outside a sync
        // fails.
        imgInfo = null;
        finishSyncImage(did);

        return did;
    }

    private ArrayList<MessagesDict.SearchResult> _searchResults;
    /**
     * Ignored outside Search, where the list is null; otherwise each call adds one result with the
     * date set through setDate.
     */
    private void sinfo(long uid, String device, boolean incoming, String name, String snippet, String text, long date) {
        if (_searchResults == null)
            return;

        PDB.Message m = new PDB.Message();
        m.uid = uid;
        m.device = device;
        m.incoming = incoming;
        m.name = name;
        m.message = text;
        setDate(m, date);

        MessagesDict.SearchResult r = new MessagesDict.SearchResult(m, snippet);
        _searchResults.add(r);
    }
    private native void search(String query);
    /**
     * The field holds the list only while the native search runs, and the method returns it after
     * setting the field back to null.
     */
    public ArrayList<MessagesDict.SearchResult> Search(String query) {
        _searchResults = new ArrayList<MessagesDict.SearchResult>();
        search(query);
        ArrayList<MessagesDict.SearchResult> searchResults = _searchResults;
        _searchResults = null;
        return searchResults;
    }

    /**
     * Keyed by the device id as a string; each value holds the same keys sync reads from its
     * infoMap. savedFileLocations reads this map, so loadDeviceInfo has to run before recovery.
     */
    private HashMap devices = null;
    /**
     * The phone number key is only added when a number is given; other keys are always present,
     * even with null values.
     */
    private void dinfo(long did, String udid, String name, String iosVers, long syncTime, String iphoneModel, /* opt*/ String iphoneNumber) {
        HashMap info = new HashMap();
        Long l = new Long(did);
        info.put("did", l);
        info.put("udid", udid);
        info.put("name", name);
        info.put("version", iosVers);
        info.put("datelong", new Long(syncTime));
        info.put("type", iphoneModel);
        if (iphoneNumber != null)
            info.put("number", iphoneNumber);
        devices.put(l.toString(), info);
    }
    private native void devices();
    /**
     * Each call starts an empty map, so devices removed from the database disappear from the
     * result.
     */
    public HashMap loadDeviceInfo() {
        devices = new HashMap();
        devices();
        return devices;
    }
    public native int countDevices();
    
    /**
     * img holds the raw picture bytes with the crop rectangle x, y, w, h, while realImage is a
     * loaded image; toString shows which of these is present.
     */
    public class AddressBookEntry {
        String number;
        String name;
        String organization;
        int x, y, w, h;
        byte[] img;
        Image realImage;
        int did;
        public String toString() {
            if (img == null)
                return name;
            if (realImage != null)
                return name+" loaded image";
            return name+" "+img.length+" (x: "+x+", y: "+y+", w: "+w+", h: "+h+")";
        }
    }
    /**
     * Keyed by the number and the device id joined as a string, e.g. number "5551234" and device 3
     * give "55512343".
     */
    private HashMap ab = null;
    /**
     * The first call for a key creates the entry; later calls replace it only if it has no picture
     * yet and the new call brings one, so the first picture seen for a key is kept.
     */
    private void abinfo(String number, String name, String organization, int x, int y, int w, int h, byte[] data, int did) {
        try {
            AddressBookEntry entry = (AddressBookEntry) ab.get(number+did);
            boolean put = false;
            if (entry == null) {
                entry = new AddressBookEntry();
                put = true;
            }
            if (!put && entry.img != null)
                return;
            if (put || entry.img != null || data != null) {
                entry.number = number;
                entry.name = name;
                entry.organization = organization;
                entry.x = x;
                entry.y = y;
                entry.w = w;
                entry.h = h;
                entry.img = data;
                entry.did = did;
                ab.put(number+did, entry);
            }
        } catch (Exception ex) {
            System.out.println("Exception in abinfo: "+ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
    private native void phonebook();
    /**
     * A fresh map per call, filled while the native phonebook call runs.
     */
    public HashMap loadPhoneBook() {
        ab = new HashMap();
        phonebook();
        return ab;
    }
    
    /**
     * realDate is in seconds since 1 Jan 2001, as setDate computes it; inMainLog is true when
     * count found the message in the database; unknownIncoming marks a direction below zero.
     */
    public static class RecoveredMessage extends Message {
        long realDate;
        boolean inMainLog;
        boolean unknownIncoming;
    }
    
    /**
     * date is set through setDate, which always reads its input as seconds.
     */
    public static class Message {
        long uid;
        String device;
        String name;
        boolean incoming;
        Date date;
        String message;
        String preview;
        String picture;
        
        /* if name="bob|kelly|joe" then chat_sender would be one of those names */
        String chat_sender; 
        
        /**
         * Filled from the native query and copied as is; nothing in this class reads it.
         */
        long orig_mid;
        
        MessageService service;
        public static enum MessageService {
            iMessage,
            SMS;
        }
        
        public String toString() { return message; }
        
        /**
         * Returns null when there are no attachment paths, otherwise the preview file before the
         * picture file.
         */
        public ArrayList<File> associatedFiles() {
            if (preview == null && picture == null)
                return null;
            ArrayList<File> set = new ArrayList<File>(2);
            if (preview != null)
                set.add(new File(preview));
            if (picture != null)
                set.add(new File(picture));
            return set;
        }
    }
    
    public static interface MessageProcessor {
        void processMessage(Message message);
    }
    /**
     * Set by query or queryFor, used by process during the native _query, and cleared by
     * completeProcess.
     */
    protected MessageProcessor cb;
    
    /**
     * Passes null for the device and the name and true for the type, with no filter of its own.
     */
    public void query(MessageProcessor processor) throws PDBException {
        cb = processor;
        _query(null, null, true);
    }
    
    public void queryFor(String deviceID, String name, boolean type, MessageProcessor processor) throws PDBException {
        cb = processor;
        _query(deviceID, name, type);
    }
    
    /**
     * Dropping the processor after a query ends lets process fail if the native side calls it
     * later.
     */
    public void completeProcess() {
        cb = null;
    }
    
    /**
     * Requires cb to be set by query or queryFor; each call builds one Message and hands it on at
     * once.
     */
    protected void process(long uid, long device, String name, boolean incoming, long date, String message, String attach_preview, String attach_attachment, long orig_mid, String chat_sender) {
        Message m = new Message();
        m.uid = uid;
        m.device = String.valueOf(device);
        m.name = name;
        m.incoming = incoming;
        setDate(m, date);
        m.message = message;
        m.preview = attach_preview;
        m.picture = attach_attachment;
        m.orig_mid = orig_mid;
        // The sender is only kept for group names containing '|', e.g. "bob|kelly" keeps it and
        // "bob" gets null.
        m.chat_sender = (name==null || name.indexOf("|")<0) ? null : chat_sender;
            cb.processMessage(m);
    }

    protected native void _query(String deviceID, String name, boolean type) throws PDBException;
    protected native void cleanup() throws PDBException;
    public native void deleteMessage(long uid, long device) throws PDBException;
    public native void deleteThread(long device, String name) throws PDBException;
    public native void purgeDeleted() throws PDBException;
    public native void undeleteDeleted() throws PDBException;

    /**
     * Creates an empty file in the application folder and returns its absolute path, so the name
     * is reserved before anything is written to it.
     */
    public static String uniqueDecipherFile(String prefix, String ext) {
        // File.createTempFile needs a prefix of at least three characters, so shorter prefixes are
        // replaced with "img".
        if (prefix.length() < 3) {
            prefix = "img";
        }
        // Only letters and digits of the extension are kept behind a new dot, e.g. ".jpg?x"
        // becomes ".jpgx"; a null extension is passed on, and createTempFile then uses ".tmp".
        if (ext != null) {
            StringBuilder alnum = new StringBuilder(ext.length());
            for (int i = 0; i < ext.length(); ++i) {
                char character = ext.charAt(i);
                if (Character.isLetterOrDigit(character)) {
                    alnum.append(character);
                }
            }
            ext = "." + alnum.toString();
        }
        try {
            return File.createTempFile(prefix, ext, decipherAppDirFile).getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException("Unable to create a new unique file.  Prefix: "+prefix+ " suffix: "+ext+" appdir: "+decipherAppDirFile,e);
        }
    }
    
    public static void copyFile(String src, String dst) throws IOException {
        copyFile(new File(src), new File(dst));
    }
    
    /**
     * A missing or directory source returns silently without creating the destination.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // An existing destination only prints a stack trace; the copy still goes ahead and
        // overwrites it.
        if (dst.exists()) {
            new RuntimeException("Copy file and dest already exists!"+dst).printStackTrace();
        }
        if (!src.exists() || src.isDirectory())
            return;
        
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyFileStreams(in,out);
        }
    }
    
    /**
     * Reads in 4 KB blocks until read returns -1; neither stream is closed here, so the caller
     * owns both.
     */
    public static void copyFileStreams(InputStream in, OutputStream out) throws IOException {
        // Transfer bytes from in to out
        byte[] buf = new byte[1024*4];
        int len;
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
    }
    
    public static native boolean hardLinkFileC(String src, String dst);
    
    public static boolean hardLinkFile(String src, String dst) {
        return hardLinkFile(src, dst, false);
    }
    
    /**
     * An existing destination throws unless override is set, in which case it is deleted first;
     * when the native hard link fails, the file is copied instead.
     */
    public static boolean hardLinkFile(String src, String dst, boolean override) {
        File dstFile = new File(dst);
        if (dstFile.exists()) {
            if (!override)
                throw new RuntimeException("Creating link and dest already exists."+dst);
            else
                new File(dst).delete();
        }
        // false is returned only when the fallback copy throws.
        if (!hardLinkFileC(src, dst)) {
            try {
                System.out.println("hard link failed, copying manually.");
                copyFile(src, dst);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * A plain method without an override tag; it always answers true.
     */
    public boolean shouldPreprocessFiles() {
        return true;
    }

    /**
     * False, together with the fixed answers below, sets how the backup reader treats files,
     * encrypted backups and the manifest before calling this class.
     */
    @Override
    public boolean handleFileWithDomain() {
        return false;
    }

    /**
     * Keeps only home or media domain files that are message files outside Drafts, address book
     * databases or mail recents, records each under its backup name in fileMap, and stores its key
     * record in deviceMap under the backing file name.
     */
    @Override
    public void handleFile(HashMap fileMap, String fileName, String path, String domain, byte[] key, Short flags, Keybag keybag, Map deviceMap) {
        if (domain != null && !(domain.equals("HomeDomain") || domain.equals("MediaDomain")))
            return;
        String originalFileName = fileName;
        if (!fileName.startsWith("Library/SMS") || fileName.startsWith("Library/SMS/Drafts")) {
            if (!fileName.contains("AddressBook.sqlitedb")
                    && !fileName.contains("AddressBookImages.sqlitedb")
                    && !fileName.contains("Library/Mail/Recents"))
                return;
        }

        File f = new File(path);
        // Only the message database and its wal file are decrypted here; other files keep their
        // backup path and are decrypted later in sync.
        if (domain != null && domain.equals("HomeDomain") && 
            (fileName.endsWith("Library/SMS/sms.db") ||
             fileName.endsWith("Library/SMS/sms.db-wal"))
           ) {
            try {
                String shortKey = "sms.db";
                if (f.exists()) {
                    File decryptedFile;
                    // The wal file is written next to the decrypted sms.db, so sms.db must already
                    // be in fileMap when the wal file arrives.
                    if (fileName.endsWith("sms.db"))
                        decryptedFile = File.createTempFile("sms", ".db");
                    else if (fileName.endsWith("sms.db-wal")) {
                        // the wal file has to sit next to the decrypted sms.db
                        String decrypted = (String) fileMap.get("sms.db");
                        decryptedFile = new File(decrypted + "-wal");
                        shortKey = "sms.db-wal";
                    } else
                        throw new RuntimeException("neither wal nor sms.db "+domain+"--"+fileName);
                    decryptedFile.deleteOnExit();

                    EncryptionReader.decryptFile(f, EncryptionReader.makeTempRecord(domain, originalFileName, key, flags), keybag, decryptedFile);

                    path = decryptedFile.getAbsolutePath();
                }
                // The short names "sms.db" and "sms.db-wal" are what sync removes from fileMap;
                // this runs even when the backing file is missing, so the entry then keeps the
                // backup path.
                fileName = shortKey;
            } catch (IOException e) {
                System.out.println("Error decrypting " + fileName + ": " + e);
            }
        }
        // An entry for the same name from a later call replaces the earlier path.
        fileMap.put(fileName, path);
        // Key records are stored only with a device map, a keybag and a key longer than four
        // bytes.
        if (deviceMap != null && keybag != null && key != null && key.length > 4) {
            Map info = new TreeMap<String, Object>();
            if (key != null)
                info.put("key", key);
            if (flags != null)
                info.put("flags", flags);
            if (domain != null)
                info.put("domain", domain);
            if (originalFileName != null)
                info.put("path", originalFileName);
            deviceMap.put(f.getName(), info);
        }
    }

    /**
     * True, so encrypted backups reach handleFile and handleBackupLocation with their key records.
     */
    @Override
    public boolean handleEncryptedBackups() { return true; }

    @Override
    public boolean parseBackupMBDB() {
        return true;
    }

    /**
     * Maps an id string to the decrypted message database copies made for backups without a udid;
     * savedFileLocations reads it with the device id.
     */
    private HashMap<String,ArrayList<String>> backupLocationTable = new HashMap<String,ArrayList<String>>();

    /**
     * recoverList, fragmentList and recoverDID are set only during getLostMessagesForDevice, and
     * the lostMessageCB methods rely on them.
     */
    private ArrayList<RecoveredMessage> recoverList;
    private ArrayList<RecoveredMessage> fragmentList;
    private String recoverDID;
    private long recoverDBTemp;

    /**
     * Every exception, including a missing key record, is wrapped in a RuntimeException and
     * reaches the backup reader.
     */
    @Override
    public void handleBackupLocation(long backupId, String backupPath, Map deviceMap) {
        // Files are looked up by name under the backup folder, and a .mddata variant is tried for
        // smsDbFile. Without smsDbFile, nothing happens.
        try {
            String backupIdStr = String.valueOf(backupId);
            // Both databases are looked up under fixed hashed names in the backup folder; the
            // recents database is optional.
            File smsDbFile = new File(backupPath + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28");
            File recentsDbFile = new File(backupPath + File.separator + "75b12106910f0b106f64d72eb75397427884fd5a");
            if (!smsDbFile.exists()) {
                smsDbFile = new File(backupPath + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28" + ".mddata");
            }
            if (!smsDbFile.exists())
                return;
            // A missing device map stops here, after the message database was found.
            if (backupPath == null || deviceMap == null)
                return;

            // Key records and the keybag come from the device map; a missing record map is treated
            // as empty.
            Map shaToKeys = (HashMap) deviceMap.get("shaToKeys");
            Keybag keybag = (Keybag) deviceMap.get("keybag");
            if (shaToKeys == null)
                shaToKeys = new HashMap<String, Object>();
            String udid = (String) deviceMap.get("udid");
            Long date = (Long)deviceMap.get("datelong");
            
            // Without a udid the database is decrypted to a temp file deleted at exit and added to
            // the list for this backup id; a missing key record throws.
            if (udid == null) {
                ArrayList<String> base = backupLocationTable.get(backupIdStr);
                if (base == null) {
                    base = new ArrayList<String>();
                    backupLocationTable.put(backupIdStr, base);
                }
                File file = File.createTempFile("sms", ".db");
                file.deleteOnExit();
                MBDB.Record fileRecord = null;

                Map info = (Map) shaToKeys.get(smsDbFile.getName());
                if (info == null)
                    throw new RuntimeException("wait no"+smsDbFile.getName());
                fileRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db", (byte[]) info.get("key"), (Short) info.get("flags"));
                EncryptionReader.decryptFile(smsDbFile, fileRecord, keybag, file);
                base.add(file.getAbsolutePath());
            } else {
                // With a udid the copies go into a folder named after it in the application
                // folder; if that folder cannot be created nothing is decrypted.
                File udidFolderFile = new File(decipherAppDir + File.separator + udid);
                boolean fineToDecrypt = true;
                if (!udidFolderFile.exists()) {
                    fineToDecrypt = udidFolderFile.mkdirs();
                }

                // Names carry the backup date, e.g. date 1400000000 gives "sms1400000000.db"; an
                // existing file is not decrypted again, so each backup date is written once.
                File recentsFile = new File(udidFolderFile, "mr" + date + ".db");
                File sms = new File(udidFolderFile, "sms" + date + ".db");
                if (fineToDecrypt) {
                    if (!sms.exists()) {
                        Map info = (Map) shaToKeys.get(smsDbFile.getName());
                        if (info == null)
                            info = new TreeMap<String, Object>();
                        MBDB.Record fileRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db", (byte[]) info.get("key"), (Short) info.get("flags"));
                        EncryptionReader.decryptFile(smsDbFile, fileRecord, keybag, sms);
                    }
                    if (!recentsFile.exists() && recentsDbFile.exists()) {
                        Map info = (Map) shaToKeys.get(recentsDbFile.getName());
                        if (info == null)
                            info = new TreeMap<String, Object>();
                        MBDB.Record fileRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/Mail/Recents", (byte[]) info.get("key"), (Short) info.get("flags"));
                        EncryptionReader.decryptFile(recentsDbFile, fileRecord, keybag, recentsFile);
                    }
                }
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Returns the temp copies from backupLocationTable followed by the saved files in the device's
     * udid folder whose names start with the prefix and end in "db", newest first.
     */
    private ArrayList<String> savedFileLocations(long deviceid, final String prefix) {
        final String udid;
        ArrayList<String> base = backupLocationTable.get(String.valueOf(deviceid));
        if (base == null) {
            base = new ArrayList<String>();
        }
        HashMap map = (HashMap)devices.get(String.valueOf(deviceid));
        if (map == null) {
            return base;
        }
        udid = (String)map.get("udid");
        if (udid == null) {
            return base;
        }

        // A missing folder gives a null array, and the list is then returned without saved files.
        File array[] = (new File(decipherAppDir + File.separator + udid)).listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith("db");
            }
            
        });
        if (array == null)
            return base;
        // Sorting by last-modified time puts the newest backup copy first, so recovery reads the
        // newest database first.
        Arrays.sort(array, new Comparator<File> () {

            public int compare(File f1, File f2) {
                // The sign of the difference is used instead of casting it to int, which keeps
                // large time gaps from overflowing.
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;
            }

            public boolean equals (Object obj) {
                return obj == this;
            }

        });
        for (File f : array) {
            base.add(f.getAbsolutePath());
        }
        return base;
    }

    /**
     * Maps seconds since 1 Jan 2001 to the set of addresses the recents databases list for that
     * second; built per recovery run.
     */
    private HashMap<Long,Set<String>> recoverDatesToNumbers;

    private native void recoverOpen(String recDBPath) throws PDBException;
    /**
     * Per database file: handle ids already resolved to addresses, and the placeholder messages
     * still waiting for an address, so both are reset for each file.
     */
    private HashMap<Long,String> handleIDToAddress;
    private HashMap<Long,ArrayList<RecoveredMessage>> handleIDToMessages;
    private native String lookupHandle(long handleID) throws PDBException;
    /**
     * Closes the recovered database that was previously opened by #recoverOpen
     * @throws PDBException
     */
    private native void recoverClose() throws PDBException;
    
    public native void recoverFromFile(String file, long maxHandle, boolean supportBlind) throws PDBException;
    
    /**
     * Determine if a text message is already in the database.  This is used so that messages previously loaded into the 
     * database are not loaded twice.
     * <br><br>
     * The messaged is matched on device ID, name (phone number), message text, date, and incoming flag.
     * 
     * @param recoverDID  the device id 
     * @param name  the phone number
     * @param text  the text of the message
     * @param date  the date of the message
     * @param incoming  if the message is an answer or incoming.  If 1 the message is incoming, 0 it is not incoming.
     * @throws PDBException
     */
    public native int count(String recoverDID, String name, String text, long date, int incoming) throws PDBException;
    
    /**
     * 1 Jan 2006 00:00 GMT; earlier recovered dates are treated as absurd.
     */
    private static final Date twoThousandSix = new Date(1136073600000L);
    /**
     * Computed once when the class loads, one day past that moment, so later dates count as
     * absurd.
     */
    private static final Date nowDate = new Date((new Date()).getTime()+1000L*24L*60L*60L);
    /**
     * Example: a date in 2005 or one two days after class loading counts as absurd.
     */
    public static final boolean isAbsurdDate(Date date) {
        return date.before(twoThousandSix) || date.after(nowDate);
    }
    
    /**
     * 
     * @see #lostMessageCB(String, String, long, int) 
     * @return the maximum handle ID found in the database
     */
    private native long lookupMaxHandle();

    // Called from lostMessageCB(long, byte[], long, int).
    public void lostMessageCB(long handleID, String text, long date, int incoming) {
        // The address comes first from the native handle table, then from this file's cache, then
        // from recents entries with the same second, which also rename earlier placeholder
        // messages for the handle.
        String number = null;

        Long lHandleID = null;
        // A negative handle skips all lookups and goes straight to the date match in the else
        // branch below.
        if (handleID >= 0) {
            try {
                String handleStr = lookupHandle(handleID);
                if (handleStr != null) {
                    number = handleStr;
                }
            } catch (PDBException e) {
                throw new RuntimeException(e);
            }
            // lHandleID is only set when the handle table had no address, so only those messages
            // can become placeholders.
            if (number == null) {
                lHandleID = new Long(handleID);
                number = handleIDToAddress.get(lHandleID);
            }
            // Date matches are only used for handles no higher than the largest handle in the
            // database.
            if (number == null && handleID <= lookupMaxHandle()) {
                Long lDate = new Long(date);
                Set<String> numberSet = recoverDatesToNumbers.get(lDate);
                if (numberSet != null) {
                    number = StringUtils.join(numberSet, "|");
                    handleIDToAddress.put(lHandleID, number);
                    ArrayList<RecoveredMessage> outstanding = handleIDToMessages.get(lHandleID);
                    if (outstanding != null) {
                        for (RecoveredMessage messageToFix : outstanding) {
                            messageToFix.name = number;
                        }
                        handleIDToMessages.remove(lHandleID);
                    }
                }
            }
        }
        // The message is stored as "Deleted Contact" plus the handle and remembered, so a later
        // date match for the same handle can rename it.
        if (number == null && lHandleID != null) {
            RecoveredMessage outstanding = lostMessageCB("Deleted Contact " + handleID, text, date, incoming);
            if (outstanding == null) return;

            ArrayList<RecoveredMessage> outstandingList = handleIDToMessages.get(lHandleID);
            if (outstandingList == null) {
                outstandingList = new ArrayList<RecoveredMessage>();
                handleIDToMessages.put(lHandleID, outstandingList);
            }
            outstandingList.add(outstanding);
        } else {
            // A recents match for the exact second replaces even an address from the handle table,
            // e.g. the set {x, y} gives "x|y"; with neither, "Deleted Contact" is used.
            Set<String> numberSet = recoverDatesToNumbers.get(new Long(date));
            if (numberSet != null) {
                number = StringUtils.join(numberSet, "|");
            } else if (number == null) {
                number = "Deleted Contact";
            }
            lostMessageCB(number, text, date, incoming);
        }
    }

    // Called from C code.
    public void lostMessageCB(long handleID, byte[] textbytes, long date, int incoming) {
        // The native bytes are decoded as UTF-8 before the text overload runs.
        lostMessageCB(handleID, SqliteJDBC.UTF8_CHARSET.decode(ByteBuffer.wrap(textbytes)).toString(), date, incoming);
    }
    
    // Called from C code.
    // Flag incoming is really a tiny integer. -1 usually means "Not sure which direction".
    // 0 means "Message sent to the device" and 1 means "Message received from the device".
    public RecoveredMessage lostMessageCB(String name, String text, long date, int incoming) {
        // Returns the new message only when it joins recoverList; rejected messages and fragments
        // give null.
        if (text == null) return null;

        String tempText = text.trim();

        // Text is compared and stored trimmed, so copies differing only in surrounding spaces
        // count as duplicates.
        if (tempText.length() == 0) return null; // Some messages are entirely made out of spaces

        RecoveredMessage r = new RecoveredMessage();
        setDate(r, date);
        Date normalizedDate = r.date; // The setDate call normalizes the date, so get the normalized version
        // Messages with unknown direction become fragments, and the junk text filter below only
        // applies to messages whose direction is known.
        boolean isFragment = false;
        
        if (incoming < 0) {
            r.unknownIncoming = true;
            isFragment = true;
        } else if (tempText.indexOf("bplist") >= 0 || tempText.indexOf("Madridp") >= 0 || tempText.indexOf("jpgpublic") >= 0) {
            // Some messages are just cruft; ignore those.
            
            return null;
        }
        
        // Implausible dates are reset to the 2001 reference date.
        if (isAbsurdDate(normalizedDate)) {
            // A date before 2006, or more than a day past class loading, is reset to 0. setDate
            // turns that into 1 Jan 2001 with a realDate of 0, the date stored copies hold.
            setDate(r, 0L);            
            normalizedDate = r.date;
        }

        // Any non-zero direction counts as incoming, so -1 is stored as incoming as well.
        boolean bIncoming = (incoming != 0);

        for (int i = 0; i < recoverList.size(); i++) {
            final Message message = recoverList.get(i);
            if (message.device.equals(recoverDID) && message.date.equals(normalizedDate) && message.name.equals(name) &&
                    (message.incoming == bIncoming) && message.message.equals(tempText)) {
                return null;
            }
        }
        
        // A fragment is also rejected when any stored fragment has the same text, whatever its
        // date, name or direction.
        for (int i = 0; i < fragmentList.size(); i++) {
            final Message message = fragmentList.get(i);
            if (message.device.equals(recoverDID) && message.date.equals(normalizedDate) && message.name.equals(name) &&
                    (message.incoming == bIncoming) && message.message.equals(tempText)) {
                return null;
            }
            if (isFragment && message.message.equals(tempText)) {
                return null;
            }
        }
        
        try {
            // count gets realDate in seconds since 2001 and the raw direction, -1 included.
            int existing = count(recoverDID, name, tempText, r.realDate, incoming);
            r.device = recoverDID;
            r.name = name;
            r.incoming = bIncoming;
            r.message = tempText;
            r.inMainLog = (existing > 0);

            // Fragments go to the second list and return null, so lostMessageCB(long, String,
            // long, int) never treats them as placeholders.
            if (isFragment) {
                fragmentList.add(r);
                return null;
            } else {
                recoverList.add(r);
                return r;
            }
        } catch (PDBException e) {
            System.out.println(e);
            e.printStackTrace();
            return null;
        }
    }

    /** Dates come either as seconds since 1 Jan 2001 or as Unix epoch seconds; returns Unix epoch seconds. */
    public static long normalizedTimestamp(long date) {
        // Example: 0 gives 978307200 and 978307200 stays as is, since the shift only applies below
        // that value.
        long unixTimeSeconds = date;
        if (date < 978307200L /*2001-based values up to 2032*/) {
            unixTimeSeconds = date + 978307200L; // seconds from 1/1/1970 to 1/1/2001
        }
        return unixTimeSeconds;
    }
    
    /**
     * mutates a message date!  Accepts seconds since 1 Jan 2001 or Unix epoch seconds.
     */
    public static void setDate(Message r, long date) {
        // Values below 978307200 (2001-01-01 in Unix seconds) are read as seconds since 2001 and shifted to Unix seconds.
        // Larger values are taken as Unix seconds already. realDate always ends up as seconds
        // since 2001. Example: 100 gives a date of 978307300 s and a realDate of 100, while
        // 1400000000 gives a realDate of 421692800.
        if (date < 978307200L /*2001-based values up to 2032*/) {
            date += 978307200L;
            r.date = new Date(date*1000L);
            if (r instanceof RecoveredMessage) {
                ((RecoveredMessage)r).realDate = date - 978307200L;
            }
        } else {
            r.date = new Date(date*1000L);
            if (r instanceof RecoveredMessage) {
                ((RecoveredMessage)r).realDate = date - 978307200L;
            }
        }
    }
        
    /**
     * Reads every "mr" recents database saved for the device; the first exception ends the loop
     * and returns the map built so far, skipping later files.
     */
    private HashMap<Long,Set<String>> getDatesToNumbers(String recoverDID) {
        ArrayList<String> fileSet = savedFileLocations(Long.parseLong(recoverDID), "mr");
        HashMap<Long,Set<String>> datesToNumbers = new HashMap<Long,Set<String>>();
        for (String recentsFile : fileSet) {
            Connection conn = null;
            try {
                ResultSet dates;
                
                conn = SqliteJDBC.connectToDB(recentsFile);
                try {
                    // If this query fails, an older table layout is tried that takes the address
                    // from a joined contacts table.
                    dates = conn.prepareStatement("SELECT address, dates FROM recents WHERE bundle_identifier='com.apple.MobileSMS'").executeQuery();
                } catch (SQLException e) {
                    dates = conn.prepareStatement("SELECT contacts.address, dates FROM recents LEFT OUTER JOIN contacts ON (recent_id = recents.ROWID) WHERE bundle_identifier='com.apple.MobileSMS'").executeQuery();
                }
                while (dates.next()) {
                    String number = SqliteJDBC.getEmojiSafeString(dates, 1);
                    if (number == null) continue;
                    String datesStr = dates.getString(2);
                    if (datesStr == null) continue;
                    // dates holds colon-separated Unix milliseconds.
                    String[] datesStrSplit = datesStr.split(":");
                    for (int i=0; i < datesStrSplit.length; i++) {
                        // Each time is stored under both its rounded-up and rounded-down second
                        // since 2001, e.g. 1400000000500 ms gives 421692801 and 421692800, so a
                        // message time in whole seconds matches either way.
                        long unixMillis = Long.parseLong(datesStrSplit[i]);
                        long upAppleSec = (long)Math.ceil((double)unixMillis/1000.0)-978307200L;
                        long downAppleSec = (long)Math.floor((double)unixMillis/1000.0)-978307200L;
                        
                        Long upDate = new Long(upAppleSec);
                        Long downDate = new Long(downAppleSec);
                        
                        Set<String> numberSetUp = datesToNumbers.get(upDate);
                        if (numberSetUp == null) {
                            numberSetUp = new TreeSet<String>();
                            datesToNumbers.put(upDate, numberSetUp);
                        }

                        Set<String> numberSetDown = datesToNumbers.get(downDate);
                        if (numberSetDown == null) {
                            numberSetDown = new TreeSet<String>();
                            datesToNumbers.put(downDate, numberSetDown);
                        }
                        numberSetUp.add(number);
                        numberSetDown.add(number);
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
                return datesToNumbers;
            } finally {
                // Closing the connection closes its statements and result sets too.
                try {
                    if (conn != null)
                        conn.close();
                } catch (SQLException e) {
                }
            }
        }
        return datesToNumbers;
    }
    
    public static interface LostMessageProgress {
        
        public void progressTotal(int total);
        public void progressSelection(int sel);
        
    }

    /**
     * Returns the recovered list and the fragment list; both stay empty when no saved database
     * exists. recoverDID must parse as a long, and loadDeviceInfo must have run.
     */
    public ArrayList[] getLostMessagesForDevice(String recoverDID, LostMessageProgress progress, boolean alreadyHasMessages) {
        recoverList = new ArrayList<RecoveredMessage>();
        fragmentList = new ArrayList<RecoveredMessage>();
        
        // The array keeps the lists, so the fields can be set to null at the end while the caller
        // still gets the results.
        ArrayList[] both = new ArrayList[] { recoverList, fragmentList };
        
        this.recoverDID = recoverDID;
        
        // Built before the file loop so that each lostMessageCB call can match dates.
        recoverDatesToNumbers = getDatesToNumbers(recoverDID);
        
        ArrayList<String> fileSet = savedFileLocations(Long.parseLong(recoverDID), "sms");
        // With no saved databases the method returns at once without touching progress.
        if (fileSet == null || fileSet.size() == 0) {
            recoverList = null;
            recoverDatesToNumbers = null;
            return both;
        }
        
        // Each file takes four progress steps, e.g. two files give a total of 9 and the second
        // file reports 5 to 8.
        final int smsRecoveryProgressTotal = fileSet.size() * 4 + 1;
        progress.progressTotal(smsRecoveryProgressTotal);

        for (int i =0; i< fileSet.size(); i++) {
            // Fresh maps per file, so a handle id in one database is never resolved with another
            // file's address.
            handleIDToAddress = new HashMap<Long,String>();
            handleIDToMessages = new HashMap<Long,ArrayList<RecoveredMessage>>();
            progress.progressSelection(i*4+1);
            String recoverDBPath = fileSet.get(i);
            
            try {
                // Get a writable copy of recoverDBPath
                File temp = File.createTempFile("recDBtemp", ".sqlite3");
                try {
                    PDB.copyFile(new File(recoverDBPath), temp);
                    progress.progressSelection(i*4+2);
                    
                    // Open it
                    recoverOpen(temp.getAbsolutePath());
                    // recoverOpen must come before recoverFromFile, and recoverClose after it. The
                    // recovery reads the temporary copy, but recoverFromFile is given the original
                    // path. A PDBException or IOException for one file is logged, and the loop moves
                    // on to the next file, with the copy closed and deleted.
                    recoverFromFile(recoverDBPath, lookupMaxHandle(), alreadyHasMessages);

                    progress.progressSelection(i*4+3);
                } finally {
                    // recoverClose runs even when recoverOpen or recoverFromFile threw, and the
                    // temp copy is deleted afterwards.
                    recoverClose();
                    temp.delete();
                }
                
                temp = null;
                progress.progressSelection(i*4+4);
            } catch (PDBException e) {
                System.out.println(e);
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
            }

            handleIDToAddress = null;
            handleIDToMessages = null;
        }

        // The lists live on only in the returned array.
        recoverList = null; this.recoverDID = null;
        fragmentList = null;

        recoverDatesToNumbers = null;

        return both;
    }
    
    public native void insertMessage(String recoverDID, String number, String text, String date, int isIncoming) throws PDBException;
    /**
     * Messages are inserted in list order with realDate as a string of seconds since 2001; the
     * first failure throws, leaving earlier inserts in place.
     */
    public void insertMessages(ArrayList<RecoveredMessage> tabList) {
        for (int i = 0; i < tabList.size(); i++) {
            RecoveredMessage r = tabList.get(i);
            
            try {
                insertMessage(r.device, r.name, r.message, String.valueOf(r.realDate), (r.incoming ? 1 : 0));
            } catch (PDBException e) {
                throw new RuntimeException("Error inserting lost message ",e);
            }
        }
    }
    
    public native void nastyDBCleanup40();

    /**
     * Tries the suffix on the stem and then on the full name, e.g.
     * "IMG_1-preview_v2-l@2x~iphone.png" and then "IMG_1.jpg-preview_v2-l@2x~iphone.png"; returns
     * null when neither is in fileMap.
     */
    private Pair<String, String> getiOS7PreviewFor(Map fileMap, String picture, String pictureWithoutExt, String suffix, String side) {
        String key = pictureWithoutExt + suffix;
        if (fileMap.get(key) != null)
            return new Pair<String, String>(key, side);
        key = picture + suffix;
        if (fileMap.get(key) != null)
            return new Pair<String, String>(key, side);
        return null;
    }
    
    /**
     * Carves the deleted space of a SQLite file and calls the named method on closure with each chunk.
     * @param closure          the object to call back
     * @param filePath         path to the file to carve through (read only)
     * @param methodName       name of the closure method
     * @param methodSignature  its JNI descriptor, e.g. "([B)V"
     */
    public static native void genericRecovery(Object closure, String filePath, String methodName, String methodSignature);

    public void lostDTMMessageCB(byte[] data) {
    }
}
