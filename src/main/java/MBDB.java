/*
 * Reads and writes a binary backup manifest. parseMBDB walks the byte array from just past a
 * six-byte header, decoding one record at a time with readDBRecord and the big-endian readu*
 * helpers, and writeDB writes the same layout back with the writeu* helpers and writeBinStr. Each
 * Record holds one entry's domain, path, metadata and key-value properties, and names its file in
 * the backup folder by a SHA-1 of domain and path. Other methods sort records by domain and path,
 * check, re-hash or encrypt their files, and add new records along with any missing domain-root
 * and parent directory records, each under an unused ident. Each parse call sets the static
 * SCAN_NULL_BYTES, which readDBRecord reads, and every Record shares one SHA-1 digest object.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class MBDB {
	
    /**
     * Public switches that callers set before classifying records; when true, JAILBREAK_REMNANTS,
     * APN_REMNANTS and STRIP_ADDRESS_BOOK each add more domain/path cases to
     * isKnownSpuriousSystemFile.
     */
    public static boolean iOSBetaStepDown = false;
    public static boolean JAILBREAK_REMNANTS = false;
    public static boolean APN_REMNANTS = false;
    public static boolean STRIP_ADDRESS_BOOK = false;
    
    private static final boolean PARSE_DEBUG = false;
	private static final boolean MBDB_CONTENTS_DEBUG = false;
    /**
     * Process-wide state: each four-argument parseMBDB call overwrites it, and readDBRecord reads
     * it for every record, so a later parse changes how an earlier list would have been read.
     */
    private static boolean SCAN_NULL_BYTES = false;
    private static boolean TRY_TO_PICKUP = false;//when it seems to have stopped too soon, try to scan for something we know follows. seems to be CameraRollDomain
    
    /**
     * Tries a plain parse first and, only if that returns null, parses again while skipping runs
     * of zero bytes between records; the result is still null when the manifest is missing or both
     * attempts fail.
     */
    public static ArrayList<Record> parseMBDB(File backupHome) {
    	ArrayList<Record> results = parseMBDB(backupHome, false);

    	if (results == null) {
    		results = parseMBDB(backupHome, true);
    	}
		
		return results;
    }
    /**
     * Parses with no zero-byte skipping and no pickup search, so any record cut short by the end
     * of the data makes it return null instead of a partial list.
     */
    public static ArrayList<Record> parseMBDBStrict(File backupHome) {
        return parseMBDB(backupHome, false, 6, false);
    }
    public static ArrayList<Record> parseMBDB(File backupHome, boolean tryNullBytes) {
    	return parseMBDB(backupHome, tryNullBytes, 6);
    }
    /**
     * An offset of 6 starts just past the six header bytes that writeDB writes.
     */
    public static ArrayList<Record> parseMBDB(File backupHome, boolean tryNullBytes, int offset) {
    	return parseMBDB(backupHome, tryNullBytes, offset, TRY_TO_PICKUP);
    }
    
    /**
     * Decodes records back to back until offset reaches the end of the data. A read past the end
     * throws ArrayIndexOutOfBoundsException, which is handled below and decides between a partial
     * list, a resumed parse or null.
     */
    public static ArrayList<Record> parseMBDB(File mbdbHome, boolean tryNullBytes, int offset, boolean tryToPickup) {
		// Must be set before the first readDBRecord call, because readDBRecord reads this static
		// instead of taking a parameter.
		SCAN_NULL_BYTES = tryNullBytes;
		
		ArrayList<Record> records = new ArrayList<Record>();
    	
    	try {
	    	File mbdbFile = new File(mbdbHome, "Manifest.mbdb");
	    	
	    	// Null here and on unreadable bytes tells the one-argument overload to try again with
	    	// zero-byte skipping.
	    	if (!mbdbFile.exists()) return null;
	    	
	    	byte bytes[] = BackupLoader.getBytes(mbdbFile.getAbsolutePath());
	    	
	    	if (bytes == null) return null;
			
			try {
				while (offset < bytes.length) {
					Record rec = readDBRecord(bytes, offset);
					// A 64-bit length above Long.MAX_VALUE turns negative in longValue(), so such
					// a record ends the parse without being added.
					if (rec == null || rec.length.longValue() < 0 || rec.originalOffsetSize < 0) break;
					
					// originalOffsetSize covers any zero bytes readDBRecord skipped as well as the
					// record itself, so the next read starts right after it.
					offset += rec.originalOffsetSize;
					records.add(rec);
				}
			} catch (ArrayIndexOutOfBoundsException aib) {
				// Reached when the last record runs past the end of the data; records already in
				// the list are kept only in the cases below.
				aib.printStackTrace();
				
				if (tryToPickup) {
					byte[] query = new byte[] {'C','a','m','e','r','a','R','o','l','l','D','o','m','a','i','n'};
					
					int where = indexOf(bytes, query, offset);
					
					if (where >= 0) {
						// The resumed parse takes its pickup setting from TRY_TO_PICKUP, not from
						// tryToPickup, and if it returns null, addAll throws and the call ends in
						// the RuntimeException below.
						ArrayList<Record> recordsAfter = parseMBDB(mbdbHome, tryNullBytes, where-2);//-2 so that we account for the size bytes at the start of each string
						records.addAll(recordsAfter);
						return records;
					}
					else {
						System.out.println("no camera roll found");
					}
				}
				
				// A partial list is returned only in zero-skipping mode and only if its first
				// record has a non-empty path or domain; with one byte of leftover junk after good
				// records, this still yields those records.
				if (tryNullBytes && records.size() > 0) {
					Record rec = records.get(0);
					if (rec.path != null && rec.path.length() != 0) return records;
					if (rec.domain != null && rec.domain.length() != 0) return records;
				}
				
				// Null tells the caller the parse failed.
				return null;
			}
	    	
	    	return records;
    	} catch (Exception e) {
    		// Any other failure is rethrown with the manifest's folder in the message.
    		throw new RuntimeException("mbdb at loc: " + mbdbHome, e);
    	}
    }
    
    /**
     * Reads a text listing in which each "Domain: " line is followed by a "path: ..., sha:..."
     * line, and prints every entry that isDeletableSettingsFile would keep. A missing second line,
     * or one without ", sha:", throws and ends the whole read as a RuntimeException.
     */
    public static void parseDebugFileList(File tarFileList) {
    	try (BufferedReader reader = IOUtils.toBufferedReader(new FileReader(tarFileList))) {
			
			while (true) {
				//a "Domain: <domain>" line is followed by a "path: <path>, sha:..." line
				
				String line = reader.readLine();
				
				if (line == null) break;
				
				if (line.startsWith("Domain: ")) {
					String line2 = reader.readLine();
					
					String domain = line.substring("Domain: ".length());
					
					int ind = line2.indexOf(", sha:");
					
					String path = line2.substring("path: ".length(), ind);
					
					Record r = new Record();
					r.domain = domain;
					r.path = path;
					// A length of one makes isBackedUpFile true, so the deletion check treats
					// every listed entry as a file.
					r.length = BigInteger.ONE;
					
					if (!r.isDeletableSettingsFile()) {
						System.out.println("Keep: " + domain + "  " + path);
					}
				}
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
    }
	
	/**
	 * Formats the 20 bytes starting at offset as 40 lowercase hex characters, high nibble first;
	 * for example, byte 0xAB becomes "ab".
	 */
	private static String hexcpy(byte[] buf, int offset) {
		char out[] = new char[20*2];
		for (int i=0; i<20; i++) {
			byte abyte = buf[offset + i];
			// The mask drops the sign bits that >> copies in from a negative byte.
			out[i*2] = toHex((abyte >> 4) & 0xf);
			out[i*2+1] = toHex(abyte & 0xf);
		}
		return new String(out);
	}
	
	/**
	 * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'a' to 'f'.
	 */
	private static char toHex(int nybble) {
		if (nybble < 10) {
			return (char)('0'+nybble);
		} else {
			return (char)('a'+ (nybble - 10));
		}
	}
	
	/**
	 * Reads a string stored as a big-endian u16 length and then that many raw bytes. Example: 00
	 * 03 'a' 'b' 'c' gives the three bytes "abc". It returns null when fewer than two bytes
	 * remain.
	 */
	private static byte[] readBinStr(byte[] data, int offset) {
		if (data.length - offset < 2) return null;
		int count=readu16(data, offset);
		offset+=2;
		if (count == 0) return new byte[0];
		// 0xffff marks a null string, which writeBinStr writes for null fields.
		if (count == 0xffff) return null;
		byte[] str=new byte[count];
		for (int i=0;i<count;i++) str[i]=data[offset+i];
		return str;
	}
	
	/**
	 * Bytes a string used in the data: 2 for the length prefix plus its contents, so the "abc"
	 * example takes 5 and a null takes 2.
	 */
	private static long binStrOffset(byte[] str) {
		if (str == null) return 2;
		else return 2 + str.length;
	}
	
	private static void printBinStr(byte[] str, String desc, PrintStream out) {
		try {
			if (str == null) out.println(desc + " is null");
			else {
				out.println(desc + ": " + new String(str, "utf-8"));
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Unsigned readers, big-endian; for example, readu16 of bytes 01 02 is 258.
	 */
	public static short readu8(byte[] data, int ofs) {
		return (short)(data[ofs] & 0xff);
	}

	public static int readu16(byte[] data, int ofs) {
		return ((data[ofs] & 0xff) << 8) | (data[ofs+1] & 0xff);
	}
	
	public static long readu32(byte[] data, int ofs) {
		return ((((long)data[ofs]) & 0xff) << 24) | ((((long)data[ofs+1]) & 0xff) << 16) | ((((long)data[ofs+2]) & 0xff) << 8) | (((long)data[ofs+3]) & 0xff);
	}
	
	/**
	 * The leading zero byte keeps the BigInteger non-negative, so a value with its top bit set
	 * still reads as unsigned.
	 */
	public static BigInteger readu64(byte[] data, int ofs) {
		return new BigInteger(new byte[] { 0,data[0+ofs],data[1+ofs],data[2+ofs],data[3+ofs],data[4+ofs],data[5+ofs],data[6+ofs],data[7+ofs]});
	}
	
	/**
	 * Decodes one record at offset and returns it with the number of bytes used. The fixed part
	 * after the five strings is 40 bytes, so a record with five empty strings and no properties
	 * takes 50.
	 */
	private static Record readDBRecord(byte[] db, int offset) {
		int origOffset = offset;
		
		// Only with at least eleven bytes left: if the first ten are all zero, the loop below
		// moves offset to the zero byte just before the first non-zero byte, so that pair reads as
		// a length below 256. For example, zeros then 05 'a' ... resume on the 00 before 05,
		// giving a five-byte domain.
		if (SCAN_NULL_BYTES && (offset + 10) < db.length) {
			boolean allNull = true;
			for (int i=0; i<10; i++) {
				if (db[origOffset+i] != 0) {
					allNull = false;
					break;
				}
			}
			if (allNull == true) {
				// The search covers no more bytes than the starting offset value; if it finds no
				// non-zero byte, offset stays where it was.
				for (int i=0; i+1<offset; i++) {
					if (db[offset+i+1] != 0) {
						offset += i;
						break;
					}
				}
			}
		}
		
		// The fields must be read in this order, and writeDB writes them in the same order; each
		// string's length decides where the next field begins.
		byte[] domain = readBinStr(db, offset);
		offset += binStrOffset(domain);
		byte[] path = readBinStr(db, offset);
		offset += binStrOffset(path);
		byte[] linkTarget = readBinStr(db, offset);
		offset += binStrOffset(linkTarget);
		byte[] dataHash = readBinStr(db, offset);
		offset += binStrOffset(dataHash);
		byte[] encryptionKey = readBinStr(db, offset);
		offset += binStrOffset(encryptionKey);
		int mode = readu16(db, offset); offset+=2;
		long unknown2 = readu32(db, offset); offset+=4;
		long ident = readu32(db, offset); offset+=4;
		long user = readu32(db, offset); offset+=4;
		long group = readu32(db, offset); offset+=4;
		long mtime = readu32(db, offset); offset+=4;
		long atime = readu32(db, offset); offset+=4;
		long ctime = readu32(db, offset); offset+=4;
		BigInteger length = readu64(db, offset); offset+=8;
		short flag = readu8(db, offset); offset+=1;
		short numprops = readu8(db, offset); offset+=1;
		
		// numprops is at most 255 because it comes from one unsigned byte; each property is a key
		// string followed by a value string.
		ArrayList<byte[][]> props = new ArrayList<byte[][]>(numprops);
		for (int i=0; i<numprops; i++) {
			byte key[] = readBinStr(db, offset);
			offset += binStrOffset(key);
			byte val[] = readBinStr(db, offset);
			offset += binStrOffset(val);
			props.add(new byte[][] {key, val});
		}
		
		// The size is counted from origOffset, so it includes any zero bytes skipped above.
		return new Record(domain, path, linkTarget, dataHash, encryptionKey, mode, unknown2, ident, user, group, mtime, atime, ctime, length, flag, props, offset - origOffset);
	}

	/**
	 * Linear search for the first record whose path and domain both match, with null matching only
	 * null; it returns null for a null list or no match.
	 */
	public static Record findRecord(String domain, String path, ArrayList<Record> records) {
		if (records == null) return null;
		
		for (Record rec : records) {
			if (equalOrBothNull(path, rec.path) && equalOrBothNull(domain, rec.domain)) {
				return rec;
			}
		}
		
		return null;
	}
	
	/**
	 * Same lookup as the overload above but with the list first, found by index.
	 */
	public static Record findRecord(ArrayList<Record> records, String domain, String path) {
		int index = findRecordIndex(records, domain, path);
		if (index < 0 ||  index >= records.size()) return null;
		
		return records.get(index);
	}

	public static int findRecordIndex(ArrayList<Record> records, String domain, String path) {
		return findRecordIndexStartingAt(records, domain, path, 0);
	}
	
	/**
	 * Scans from index i to the end and returns the first index whose domain and path match, or
	 * -1; hasDuplicates uses the start index to look only past a record.
	 */
	public static int findRecordIndexStartingAt(ArrayList<Record> records, String domain, String path, int i) {
		if (records == null) return -1;
		
		int size = records.size();
		
		for ( ; i<size; i++) {
			Record rec = records.get(i);
			
			if (equalOrBothNull(domain, rec.domain) && equalOrBothNull(path, rec.path)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Index of the first record in the domain whose path starts with the given prefix, or the list size if there is none.
	 */
	public static int findFirstRecordPrefix(ArrayList<Record> records, String domain, String path) {
		// With no list, index 0 is returned as the place to insert.
		if (records == null) return 0;
		
		int i = 0;
		int size = records.size();
		
		for ( ; i<size; i++) {
			Record rec = records.get(i);
			
			if (equalOrBothNull(domain, rec.domain)) {
				// With a null prefix, the first record in the domain that has any path is
				// returned.
				if (path == null && rec.path != null) {
					return i;
				}
				if (path == null || rec.path != null) {
					if (rec.path.startsWith(path)) {
						return i;
					}
				}
			}
		}
		
		// When nothing matches, i equals the list size, so records.add(index, ...) in
		// addFakeRecord then appends.
		return i;
	}
	
	/**
	 * One manifest entry. Records made from parsed bytes keep the fields as read; the String
	 * constructors build new entries with set defaults.
	 */
	public static class Record {
		public ArrayList<Pair<MBDB.Record, String>> dbb_children;
		/**
		 * -1 means getRealFileSize has not yet read the size from disk.
		 */
		private long realFileSize=-1;
		/**
		 * True for records built by the String constructors rather than parsed from the data.
		 */
		public boolean isInsertedRecord = false;
		
		/**
		 * One digest shared by getBackupLocation and shaDigestFile; digest() resets it after each
		 * result, so every call starts from an empty state.
		 */
		private static final MessageDigest md;
		static {
			try { md = MessageDigest.getInstance("SHA-1"); }
			catch (NoSuchAlgorithmException e) { throw new RuntimeException(e); }
		}
		
		public String domain, path;
		public byte[] linkTarget;
		public byte[] dataHash;
		public byte[] encryptionKey;
		public int mode;
		public long unknown2;
		public long ident;
		public long user;
		public long group;
		public long mtime;
		public long atime;
		public long ctime;
		public BigInteger length;
		public short flags;
		public ArrayList<byte[][]> props;
		/**
		 * Bytes this record took in the parsed data, skipped zeros included; records not parsed
		 * keep 0.
		 */
		public int originalOffsetSize;	
		
		public Record() { }
		
	    /**
	     * Builds a new file entry with fixed mode, owner and flags values, one byte of length and
	     * timestamps of the current time in whole seconds.
	     */
	    public Record(String _domain, String _path) {
	    	try {
		        domain = _domain;
		        path = _path;
		        mode = 33188;//0x81A4
		        // An empty key is not null, so hasEncryptionKey is true while getDecryptionKey
		        // returns null because the key is shorter than four bytes.
		        encryptionKey = new byte[0];
		        unknown2=0;
		        ident=0;
		        user = 501;//0x01F5;
		        group = 501;//0x01F5;
		        mtime = atime = ctime = (long) (System.currentTimeMillis() / 1000.0);
		        length = BigInteger.ONE;
		        flags = 4;
		        props = new ArrayList<byte[][]>();
		        isInsertedRecord = true;
	    	} catch (Exception e) { throw new RuntimeException(e); }
	    }
	    
	    //zero-length directory record; the flag only selects which directory mode is used
	    public Record(String _domain, String _path, boolean dir) {
	        this(_domain, _path);
	        // Zero length makes isDirectory true.
	        length = BigInteger.ZERO;
	        
	        // Both mode values include the 16384 bit, so isFlaggedDirectory is true and
	        // isBackedUpFile is false for these records.
	        if (dir) mode = 16841;
	        else mode = 16872;
	        
	        isInsertedRecord = true;
	    }
	    
	    /**
	     * Takes fields exactly as readDBRecord decoded them; the byte arrays and the property list
	     * are stored as given, not copied.
	     */
	    public Record(byte[] _domain, byte[] _path, byte[] _linkTarget, byte[] _dataHash, byte[] _encryptionKey, int _mode,
	    							long _unknown2, long _ident, long _user, long _group, long _mtime, long _atime, long _ctime, BigInteger _length, short _flag, ArrayList<byte[][]> _props, int _offsetSize) {
	    	try {
		    	// Domain and path are decoded as UTF-8 and interned, so the many records that
		    	// share a domain share one String.
		    	domain = _domain == null ? null : new String(_domain, "UTF-8").intern();
		    	path = _path == null ? null : new String(_path, "UTF-8").intern();
		    	linkTarget = _linkTarget;
		    	dataHash = _dataHash;
		    	encryptionKey = _encryptionKey;
		    	mode = _mode;
		    	unknown2 = _unknown2;
		    	ident = _ident;
		    	user = _user;
		    	group = _group;
		    	mtime = _mtime;
		    	atime = _atime;
		    	ctime = _ctime;
		    	length = _length;
		    	flags = _flag;
		    	props = _props;
		    	originalOffsetSize = _offsetSize;
	    	} catch (Exception e) { throw new RuntimeException(e); }
	    }
	    
	    /**
	     * Same as Object.equals, so two records are equal only if they are the same object;
	     * lookups by content go through findRecord and findRecordIndex.
	     */
	    @Override public boolean equals(Object other) {
	    	return super.equals(other);
	    }
	    
	    /**
	     * Gives "domain, path, length", with placeholders for null fields and 0 for a null length.
	     */
	    @Override public String toString() {
	    	try {
		    	StringBuilder build = new StringBuilder();
		    	build.append(domain == null ? "null domain" : domain);
		    	build.append(", ");
		    	build.append(path == null ? "null path" : path);
		    	build.append(", ");
		    	build.append(length == null ? 0L : length.longValue());
		    	return build.toString();
	    	} catch (Exception e) {
	    		return "" + e;
	    	}
	    }
		
		@SuppressWarnings("unused")
		public void printItAll2(PrintStream out) {
			// Prints the hashed file name, then domain and path.
			out.print(backupLocation());
			out.print(": ");
			out.print(domain + "--");
			out.println(path);
			out.flush();
		}
	    
		@SuppressWarnings("unused")
		public void printItAll(PrintStream out) {
	    }
		
		/**
		 * File name of this record's data inside the backup folder.
		 */
		public String backupLocation() {
			try {
				return getBackupLocation(domain, path);
			} catch (Exception e) { throw new RuntimeException(e); }
		}
		
		/**
		 * SHA-1 of the UTF-8 text domain + "-" + path; a null domain or path becomes the text
		 * "null" through string concatenation.
		 */
		public static final String getBackupLocation(String domain, String path) {
			try {
			    String s = domain+"-"+path;

			    md.update(s.getBytes("UTF-8"));
			    // Signum 1 keeps the digest positive, and %040x pads it to 40 lowercase hex digits
			    // even when it starts with zero bytes.
			    return String.format("%040x", new BigInteger(1, md.digest()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * A null or zero length counts as a directory whatever the mode bits say.
		 */
		public boolean isDirectory() {
			return length == null || length.equals(BigInteger.ZERO);
		}
		
		public boolean isDirectoryOrEmpty() {
			return length == null || length.equals(BigInteger.ZERO);
		}
		
		/**
		 * Tests only the 16384 mode bit, not the length.
		 */
		public boolean isFlaggedDirectory() {
			return (mode & 16384/*0x4000*/) != 0;//S_IFDIR
		}
		
		/**
		 * Any positive length means a file; at zero length, a record with the 16384 or 8192 mode
		 * bit is not one, and any other record is. Example: the 33188 mode of the String
		 * constructor has neither bit, so a zero-length record with it still counts as a file. A
		 * null length throws.
		 */
		public boolean isBackedUpFile() {
			if (length.longValue() > 0) return true;
			
			if ((mode & 16384/*0x4000*/) != 0) return false;
			if ((mode & 8192/*0x2000*/) != 0) return false;
			
			return true;
		}
	    
	    /**
	     * Checks each path component against 255; the last one counts characters when it is a
	     * backed-up file and bytes in the default charset otherwise. Example: a last component of
	     * 100 three-byte characters is 300 bytes, so it fails for a directory but passes for a
	     * file.
	     */
	    public boolean hasValidFilename() {
	    	if (path != null) {
	    		//every path component is limited to 255 bytes
	    		String[] split = path.split("/");
	    		
	    		for (int i=0; i<split.length-1; i++) {
		    		String str = split[i];
		    		if (str != null && str.getBytes().length > 255) {
		    			return false;
		    		}
	    		}
	    		
	    		String str = split[split.length-1];
	    		
	    		if (!isBackedUpFile()) {
	    			if (str != null && str.getBytes().length > 255) {
		    			return false;
		    		}
	    		}
	    		else {
	    			if (str != null && str.length() > 255) {
		    			return false;
		    		}
	    		}
	    	}
	    	
	    	// App domain paths must also be shorter than 900 characters and must not begin with
	    	// "/".
	    	if (domain != null && domain.startsWith("AppDomain") && path != null) {
	    		if (path.length() >= 900) return false;
	    		if (path.startsWith("/")) return false;
	    	}
	    	
	    	return true;
	    }

		public boolean hasRelativePath() {
			if (path != null && path.length() != 0) {
				// Any path that normalize changes counts as relative, e.g. "a/../b" becomes "b", and so
				// does one that climbs above its start, such as "../x", for which normalize gives null.
				String cleanPath = FilenameUtils.normalize(path);
				return !path.equals(cleanPath);
			}
			return false;
		}
		
		/**
		 * Replaces path with its normalized form; if normalize gives null, the path is left as it
		 * is and false is returned.
		 */
		public boolean changePathToNonRelative() {
			String cleanPath = FilenameUtils.normalize(path);
			if (cleanPath == null) return false;
			path = cleanPath;
			return true;
		}
	    
	    /**
	     * True if any property has a null or empty key; the values are not checked.
	     */
	    public boolean hasInvalidFileProperties() {
	    	if (props == null) return false;
	    	
	    	for (byte[][] prop : props) {
	    		if (prop[0] == null || prop[0].length == 0) return true;
	    	}
	    	
	    	return false;
	    }
	    
	    public void removeProperties() {
	    	props.clear();
	    }
	    
	    /**
	     * The prefix includes the hyphen, so "AppDomainGroup-x" and "AppDomainPlugin-x" do not
	     * match here.
	     */
	    public String getAppDomain() {
			if (domain != null && domain.startsWith("AppDomain-")) {
				return domain.substring("AppDomain-".length());
			}
			return null;
		}
		
		public String getGroupDomain() {
			if (domain != null && domain.startsWith("AppDomainGroup-")) {
				return domain.substring("AppDomainGroup-".length());
			}
			return null;
		}
		
		public String getPluginDomain() {
			if (domain != null && domain.startsWith("AppDomainPlugin-")) {
				return domain.substring("AppDomainPlugin-".length());
			}
			return null;
		}
		
		/**
		 * Tries the app, group and plugin prefixes in that order and returns the first suffix
		 * found, or null.
		 */
		public String getAppOrGroupDomain() {
			String appDomain = getAppDomain();
			
			if (appDomain == null) {
				appDomain = getGroupDomain();
			}
			
			if (appDomain == null) {
				appDomain = getPluginDomain();
			}
			
			return appDomain;
		}
	    
	    /**
	     * True only if recs holds the domain root (path "") and a record for every ancestor of
	     * path in the same domain. Example: "Library/Prefs/a.plist" needs "", "Library/Prefs" and
	     * "Library".
	     */
	    public boolean hasAllParents(ArrayList<Record> recs) {
	    	if (domain != null && findRecordIndex(recs, domain, "") < 0) {
	    		return false;
	    	}
	    	
	    	boolean allParents = true;
	    	
	    	File parentFile = new File(path);
	    	
	    	// getParentFile walks up one component per step and gives null past the first
	    	// component, which ends the loop.
	    	while ((parentFile = parentFile.getParentFile()) != null) {
	    		String parent = parentFile.getPath();
	    		if (parent == null) break;
	    		
	    		// File builds parent paths with the system separator, and manifest paths use "/",
	    		// so backslashes are turned back unless Util.isMac() reports true.
	    		if (!Util.isMac()) parent = parent.replace("\\", "/");
	    		
	    		if (findRecordIndex(recs, domain, parent) < 0) {
	    			allParents = false;
	    			break;
	    		}
	    	}
	    	
	    	return allParents;
	    }
	    
	    /**
	     * Streams the file through the shared digest in 2048-byte blocks; a missing file throws
	     * RuntimeException, not IOException.
	     */
	    public static byte[] shaDigestFile(File f) throws IOException {
	    	if (!f.exists()) throw new RuntimeException("SHA Digest expected file to exist in backup: " + f.getAbsolutePath());
	    	
	    	InputStream data = FileUtils.openInputStream(f);
	    	
	    	byte[] buffer = new byte[2048];
	    	
	    	int read = 0; 
	    	
	    	try {
	    		while ((read = data.read(buffer)) >= 0) {
	    			md.update(buffer, 0, read);
	    		}
	    	} catch (IOException e) {
	    		// a failed read leaves no part of this file in the shared digest
	    		md.reset();
	    		throw e;
	    	} finally {
	    		IOUtils.closeQuietly(data);
	    	}
	    	
	    	// digest() also resets the shared digest for the next caller.
	    	return md.digest();
	    }
	    
	    /**
	     * Records with no hash get one only if requiresDataHash lists them, and otherwise false is
	     * returned with nothing changed; records that already have a hash are always re-hashed
	     * from the file at backupLocation.
	     */
	    public boolean updateDataHash(File backupHome) throws IOException {
	    	if (dataHash == null) {
	    		if (!requiresDataHash()) return false;
	    	}
	    	
	    	File f = new File(backupHome, backupLocation());
	    	
	    	dataHash = MBDB.Record.shaDigestFile(f);
	    	
	    	return true;
	    }
	    
	    /**
	     * Exactly three HomeDomain files need a hash even when they have none.
	     */
	    public boolean requiresDataHash() {
	    	if (domain == null || path == null) return false;
    		
	    	if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Extras.db")) {
	    		return true;
	    	}
	    	
	    	if (domain.equals("HomeDomain") && path.equals("Library/SMS/sms.db")) {
	    		return true;
	    	}
	    	
	    	if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Calendar.sqlitedb")) {
	    		return true;
	    	}
	    	
	    	return false;
	    }
	    
	    private static final boolean DO_CONTENTS_ADV_REPAIR = false;
	    private static final int PLIST_HEADER_BYTES = 20;
	    private static final int SQLITE_HEADER_BYTES = 16;
	    
	    /**
	     * Records that are not backed-up files pass without any disk access. A record with a
	     * Keybag is read through EncryptionReader, otherwise straight from disk, and the check
	     * passes only if the whole stream can be read.
	     */
	    public boolean verifyNotCorrupt(File backupHome, Keybag keybag) throws IOException {
	    	if (!isBackedUpFile()) return true;
	    	
	    	File f = new File(backupHome, backupLocation());
	    	
	    	InputStream stream = null;
	    	
	    	boolean doAdvancedCheck = false;
	    	
	    	if (keybag == null) {
	    		if (hasEncryptionKey()) {
	    			doAdvancedCheck = DO_CONTENTS_ADV_REPAIR;
	    		}
	    		
	    		stream = FileUtils.openInputStream(f);
	    	}
	    	else {
	    		stream = EncryptionReader.openEncryptedFileForRead(f, this, keybag);
	    		doAdvancedCheck = DO_CONTENTS_ADV_REPAIR;
	    	}
	    	
	    	// No stream, for example when the encrypted file cannot be opened for read, counts as
	    	// corrupt.
	    	if (stream == null) return false;

	    	boolean worked = true;

	    	// While DO_CONTENTS_ADV_REPAIR is false, both header checks are skipped and every
	    	// stream goes to verifyRegularFile.
	    	if (DO_CONTENTS_ADV_REPAIR && doAdvancedCheck && path != null && path.endsWith(".plist")) {
	    		worked = verifyPlist(stream);
	    	}
	    	else if (DO_CONTENTS_ADV_REPAIR && doAdvancedCheck && path != null && path.endsWith(".sqlite")) {
	    		worked = verifySqlite(stream);
	    	}
	    	else {
	    		worked = verifyRegularFile(stream);
	    	}

	    	IOUtils.closeQuietly(stream);
	    	
	    	return worked;
	    }
	    
	    /**
	     * Reads to the end and discards the data; any IOException means failure. The caller closes
	     * the stream.
	     */
	    private boolean verifyRegularFile(InputStream stream) {
	    	try {
		    	byte[] buffer = new byte[2048];
		    	
		    	while (stream.read(buffer) >= 0) {
		    		//only reading through the whole stream to see that it can be read
		    	}
		    	
		    	return true;
	    	} catch (IOException e) {
	    		return false;
	    	}
	    }
	    
	    /**
	     * Reads up to 20 bytes and requires the first eight, decoded in the default charset, to
	     * begin with a binary or XML plist marker before reading the rest.
	     */
	    private boolean verifyPlist(InputStream stream) {
	    	try {
		    	byte[] buffer = new byte[PLIST_HEADER_BYTES];
		    	
		    	stream.read(buffer, 0, PLIST_HEADER_BYTES);
		    	
		    	String s = new String(buffer, 0, 8);
		    	
		    	if (s == null) {
		    		return false;
		    	}
		    	
		    	if (!s.startsWith("bplist") && !s.startsWith("<?xml")) {
		    		return false;
		    	}
		    	
		    	return verifyRegularFile(stream);
	    	} catch (Exception e) {
	    		return false;
	    	}
	    }
	    
	    /**
	     * Requires a full 16-byte header starting with "SQLite format 3"; a read of fewer bytes
	     * fails, an empty read of zero bytes passes.
	     */
	    private boolean verifySqlite(InputStream stream) {
	    	try {
		    	byte[] buffer = new byte[SQLITE_HEADER_BYTES];
	
		    	int read = stream.read(buffer, 0, SQLITE_HEADER_BYTES);
		    	
		    	if (read == 0) return true;
		    	
		    	if (read < 0) return false;
		    	
		    	if (read < SQLITE_HEADER_BYTES) return false;
		    	
		    	String s = new String(buffer, 0, buffer.length);
		    	
		    	if (!s.startsWith("SQLite format 3")) return false;
		    	
		    	return verifyRegularFile(stream);
	    	} catch (Exception e) {
	    		return false;
	    	}
	    }
		
		public boolean hasEncryptionKey() {
			return encryptionKey != null;
		}
		
		/**
		 * Trusts a key only if the Keybag can unwrap it.
		 */
		public boolean verifyEncryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
			return getDecryptionKey(keybag) != null;
		}
		
		/**
		 * The first four bytes of the stored key are skipped and the rest is unwrapped for the
		 * protection class in flags; null or shorter than four bytes gives null without calling
		 * the Keybag.
		 */
		public byte[] getDecryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
			if (encryptionKey == null) return null;
			
			if (encryptionKey.length < 4) return null;
			
			byte[] wrappedKey = Arrays.copyOfRange(encryptionKey, 4, encryptionKey.length);
			
			return keybag.unwrapKeyForClass(flags, wrappedKey);
		}
		
		public File createKeyAndEncrypt(File backupHome, Keybag keybag) {
			return createKeyAndEncrypt(keybag, new File(backupHome, backupLocation()));
		}
		
		/**
		 * Makes new file keys for the class in flags, encrypts toEncrypt into a new temp file,
		 * stores the wrapped key in this record and returns that file, which the caller then owns.
		 * Any exception is printed and gives null.
		 */
		public File createKeyAndEncrypt(Keybag keybag, File toEncrypt) {
			try {
				//update the file metadata
				
				byte newEncryptionKey[] = new byte[4 + 40];
				
				// The layout matches what getDecryptionKey skips: the low byte of flags, three
				// zero bytes, then up to 40 bytes of wrapped key.
				newEncryptionKey[0] = (byte) flags;
				newEncryptionKey[1] = 0;
				newEncryptionKey[2] = 0;
				newEncryptionKey[3] = 0;
				
				// In the Pair, left is stored in the record as the wrapped key, and right is used
				// to encrypt the file.
				Pair<byte[], byte[]> fileKeys = keybag.AESWrap(flags);
				if (fileKeys == null) {
					return null;
				}
				
				File output = File.createTempFile("encrypted", null);
				
				Keybag.AESEncrypt(fileKeys.right, toEncrypt, output);
				
				// At most 40 bytes are copied; a shorter wrapped key leaves the tail as zeros.
				System.arraycopy(fileKeys.left, 0, newEncryptionKey, 4, Math.min(newEncryptionKey.length - 4, fileKeys.left.length));
				
				encryptionKey = newEncryptionKey;
				
				// The new key is stored before this check, so on failure it is set to null rather
				// than kept.
				if (!verifyEncryptionKey(keybag)) {
					encryptionKey = null;
					System.out.println("our encryption failed for the new encryption");
					return null;
				}

		   		return output;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	    
	    /**
	     * True for app documents, camera roll, SMS files, and HomeDomain notes or a HomeDomain
	     * record with a null path.
	     */
	    public boolean isStandardData() {
	    	if (domain == null) return false;
	    	if (domain.startsWith("AppDomain-")) return true;
	    	if (domain.startsWith("CameraRollDomain")) return true;
	    	if (isSMSFile()) return true;
	    	
	    	if (domain.startsWith("HomeDomain") && (path == null || path.startsWith("Library/Notes"))) return true;

	    	return false;
	    }
	    
		/**
		 * Nothing shown sets these to true, so the checks they guard stay off.
		 */
		private static boolean IPOD_KEYCHAIN_BUG = false;
		private static boolean ITUNES_STORE_COOKIE_BUG = false;
	    
	    /**
	     * Records that are treated as known spurious system entries.
	     */
	    public boolean isKnownSpuriousSystemFile() {
	    	// A null or empty domain is always treated as spurious, before any path test.
	    	if (domain == null || domain.length() == 0) return true;
	    	
	    	if ((IPOD_KEYCHAIN_BUG && domain != null && domain.equals("KeychainDomain") && path != null && path.equals("keychain-backup.plist"))) {
	    		return true;
	    	}
	    	if (domain != null && domain.equals("HomeDomain") && path != null) {
	    		if (path.equals("Library/CallLog/call_history.db")) {
	    			System.out.println("Call history error");
	    			return true;
	    		}
	    		
	    		if (path.equals("Library/Preferences/com.apple.icloud.findmydeviced.watch.notbackedup.plist")) {
	    			return true;
	    		}
	    	}
	    	// In any domain starting "AppDomain", the Library/Caches directory and everything
	    	// under it are spurious.
	    	if (domain != null && domain.startsWith("AppDomain")) {
	    		if (path.equals("Library/Caches") && this.isDirectory()) {
	    			System.out.println("Cache folder" + this);
	    			return true;//a cache folder
	    		}
	    		if (path.startsWith("Library/Caches/")) {
	    			System.out.println("Cache file" + this);
	    			return true;
	    		}
	    	}
	    	
	    	if (domain != null && domain.equals("KeyboardDomain") && path != null && path.equals("Library/Keyboard/Lexierra_ja_JP-dynamic-text.dat")) {
	    		return true;
	    	}
	    	
	    	if (ITUNES_STORE_COOKIE_BUG && domain != null && domain.equals("HomeDomain") && path != null && path.startsWith("Library/Cookies/com.apple.itunesstored")) {
	    		return true;
	    	}
	    	
	    	if (iOSBetaStepDown) {
	    	}

	    	
	    	if (domain == null) return false;
	    	
	    	if (domain.equals("HomeKitDomain") && path != null && path.contains("transaction-journal")) {
	    		return true;
	    	}
	    	
	    	if (domain.startsWith("AppDomainPlaceholder")) return true;
	    	if (domain.equals("TonesDomain")) return true;
	    	
	    	if (domain.equals("HomeDomain") && path.equals("Library/Preferences/com.apple.coreduetd.batterysaver.state.plist")) {
	    		return true;
	    	}
	    	
	    	// The checks under this and the two switches below run only when callers have turned
	    	// them on; each adds domain/path cases that return true.
	    	if (JAILBREAK_REMNANTS) {
	    		if (domain != null && domain.equals("RootDomain") && path != null && path.startsWith("Library/Preferences/")
	    				&& !path.startsWith("Library/Preferences/com.apple") && !path.equals("Library/Preferences/.GlobalPreferences.plist")
	    				) {
	    			
	    			System.out.println("JAILBREAKKY" + domain + " " + path);
	    			return true;
	    		}
	    		
	    		if (domain != null && domain.equals("HomeDomain")) {
	    			if (path.equals("Library/SpringBoard/OriginalLockBackground.cpbitmap")
	    			 || path.equals("Library/SpringBoard/OriginalHomeBackground.cpbitmap")
	    			 || path.equals("Library/SpringBoard/OriginalLockVideo.mov")
	    			 || path.equals("Library/SpringBoard/LockBackgroundThumbnail.jpg")
	    			 || path.equals("Library/SpringBoard/LockBackground.cpbitmap")
	    			 || path.equals("Library/SpringBoard/IconSupportState.plist")
	    			 || path.equals("Library/SpringBoard/HomeBackgroundThumbnail.jpg")
	    			 || path.equals("Library/SpringBoard/HomeBackground.cpbitmap")
	    			 || path.startsWith("Library/AddressBook/com.kstreich-dev.3gunrestrictor.plist")
	    			) {
	    				System.out.println("JAILBREAKKY" + domain + " " + path);
	    				return true;
	    			}
	    			
	    			// With JAILBREAK_REMNANTS set, every HomeDomain preference file except mobile
	    			// notes ones is also spurious.
	    			if (path.startsWith("Library/Preferences/") && !path.startsWith("Library/Preferences/com.apple.mobilenotes")) {
		    			return true;
	    			}
	    		}
	    		
	    		if (domain.startsWith("KeychainDomain") && path.endsWith("TrustStore.sqlite3")) {
	    			System.out.println("JAILBREAKKY" + domain + " " + path);
	    			return true;
	    		}
	    	}
	    	
	    	if (APN_REMNANTS && domain != null) {
	    		
	    		if (domain.equals("ManagedPreferencesDomain") && path != null && path.equals("mobile/com.apple.managedCarrier.plist")) {
	    			return true;
	    		}
	    		
	    		if (domain.equals("SystemPreferencesDomain") && path != null && path.equals("SystemConfiguration/preferences.plist")) {
	    			return true;
	    		}
	    		
	    		if (domain.equals("HomeDomain") && path != null && path.startsWith("Library/ConfigurationProfiles")) {
	    			return true;
	    		}
	    	}
	    	
	    	if (STRIP_ADDRESS_BOOK) {
	    		if (isAddressBook()) {
    				return true;
    			}
	    	}
	    	
	    	return false;
	    }
	    
	    /**
	     * Decides whether a backed-up file may be deleted as device settings; order matters,
	     * because the first matching prefix wins. Records with no domain or path, or that are not
	     * files, are never deletable.
	     */
	    public boolean isDeletableSettingsFile() {
	    	if (domain == null || path == null) return false;
	    	
	    	if (!isBackedUpFile()) return false;
	    	
	    	// App documents and camera roll data are always kept, before any settings rule runs.
	    	if (domain.startsWith("AppDomain")) return false;
	    	if (domain.startsWith("CameraRollDomain")) return false;
	    	
	    	if (domain.startsWith("MobileDeviceDomain")) return true;
	    	if (domain.startsWith("RootDomain")) return true;
	    	if (domain.startsWith("MediaDomain")) return false;
	    	if (domain.startsWith("DatabaseDomain")) return true;
	    	
	    	if (domain.startsWith("SystemPreferences")) return true;
	    	// Every WirelessDomain file is deletable; the call-history check gives the same
	    	// answer.
	    	if (domain.startsWith("WirelessDomain")) {
	    		if (path != null && path.startsWith("Library/CallHistory")) return true;
	    		return true;
	    	}
	    	
	    	if (domain.startsWith("ManagedPreferences")) {
	    		return true;
	    	}
	    	
	    	// Inside HomeDomain, listed user-data folders are kept, listed settings folders are
	    	// deleted, and any other path is deletable.
	    	if (domain.startsWith("HomeDomain")) {
	    		if (path.startsWith("Library/com.apple.itunesstored/")) return false;
	    		if (path.startsWith("Library/Caches")) return true;
	    		if (path.startsWith("Library/CallHistory")) return true;
	    		if (path.startsWith("Library/Preferences/")) return true;
	    		
	    		if (path.startsWith("Library/Keyboard")) return true;
	    		
	    		if (path.startsWith("Library/ConfigurationProfiles")) return true;
	    		
	    		if (path.startsWith("Library/Voicemail")) return false;
	    		if (path.startsWith("Library/Calendar")) return false;
	    		if (path.startsWith("Library/Notes")) return false;
	    		if (path.startsWith("Library/SMS")) return false;
	    		if (path.startsWith("Library/AddressBook")) return false;
	    		if (path.startsWith("Library/Safari")) return false;
	    		if (path.startsWith("Library/TCC/TCC.db")) return true;
	    		
	    		// SpringBoard files go unless the path contains "IconState".
	    		if (path.startsWith("Library/SpringBoard/")) {
	    			return !path.contains("IconState");
	    		}
	    		
	    		if (path.startsWith("Library/BackBoard/applicationState.plist")) return true;
	    		if (path.startsWith("Library/Passes/")) return false;
	    		
	    		return true;
	    	}
	    	
	    	if (domain.startsWith("KeychainDomain")) {
	    		if (path.endsWith("TrustStore.sqlite3")) return true;
	    		
	    		return false;
	    	}
	    	
	    	// A domain with no rule is printed and kept.
	    	System.out.println("domain: " + domain + "\npath: " + path + "\nreported size: " + length + "\n");
	    		
	    	return false;
	    }
	    
	    /**
	     * In MediaDomain, the bare "Library" directory counts as well as paths under Library/SMS.
	     */
	    public boolean isSMSFile() {
	    	if (domain == null || path == null) return false;
	    	
	    	if (domain.startsWith("MediaDomain")) {
	    		return path.startsWith("Library/SMS") || path.equals("Library");
	    	}
	    	
	    	if (domain.startsWith("HomeDomain")) {
	    		return path.startsWith("Library/SMS");
	    	}
	    	
	    	return false;
	    }
	    
	    public boolean isVoicemail() {
	    	if (domain == null || path == null) return false;
	    	
	    	return domain.equals("HomeDomain") && path.startsWith("Library/Voicemail");
	    }
	    
	    public boolean isNotes() {
	    	if (domain != null && domain.startsWith("HomeDomain") && (path == null || path.startsWith("Library/Notes"))) {
	    		return true;
	    	}
	    	return false;
	    }
	    
	    public boolean isAddressBook() {
	    	if (domain.equals("HomeDomain") && path != null && path.startsWith("Library/AddressBook")) {
	    		return true;
	    	}
	    	return false;
	    }
	    
	    /**
	     * Marks records kept in a selective edit: SMS, camera roll DCIM media and its Media
	     * folder, notes, and the directories isNeededForNoErrors lists. It expects a non-null
	     * domain once the SMS check fails.
	     */
	    public boolean isPartOfSelectiveEdit() {
	    	Record r = this;
    		
    		if (r.isSMSFile()) return true;
    		if (r.domain.equals("CameraRollDomain") && r.path != null && (r.path.startsWith("Media/DCIM") || r.path.equals("Media"))) return true;
    		if (r.isNotes()) return true;
    		
    		if (r.isNeededForNoErrors()) return true;
    		
    		return false;
	    }
	    
	    /**
	     * Size of this record's file in the backup directory, cached after the first call.
	     */
	    public long getRealFileSize(File backupHome) {
	    	// The size is read from disk only once and then kept; File.length gives 0 for a
	    	// missing file, and that 0 is kept too.
	    	if (realFileSize < 0) {
	    		realFileSize = new File(backupHome, backupLocation()).length();
	    	}
	    	
	    	return realFileSize;
	    }
	    
	    /**
	     * Stays false in the shown code, so isNeededForHealthData leaves SMS out.
	     */
	    private static boolean INCLUDE_SMS = false;
	    
	    /**
	     * Records kept when restoring Health data.
	     */
		public boolean isNeededForHealthData() {
			// Keeps all HealthDomain records, a HomeDomain root with no path, the device registry
			// and nano backup folders, and the directories from isNeededForNoErrors.
			if (this.domain == null) return false;
			
			if (INCLUDE_SMS && isSMSFile()) return true;
			
			if (this.domain.equals("HealthDomain")) return true;
			
			if (this.domain.equals("HomeDomain") && (path == null || this.path.startsWith("Library/DeviceRegistry") || this.path.startsWith("Library/NanoBackup"))) {
				return true;
			}
			
			return isNeededForNoErrors();
		}
		
		/**
		 * The domain root, Library and Library/Keyboard directories of the KeyboardDomain and HomeDomain.
		 */
		public boolean isNeededForNoErrors() {
			// Needs a non-null domain and path; the same three paths count in both domains.
			if (this.domain.equals("KeyboardDomain")) {
				return path.length() == 0 || path.equals("Library") || path.equals("Library/Keyboard");
			}
			
			if (this.domain.equals("HomeDomain")) {
				return path.length() == 0 || path.equals("Library") || path.equals("Library/Keyboard");
			}
			
			return false;
		}
	}
	
	/**
	 * Maps a domain and path to a display category. Examples: MediaDomain "Library/SMS/x" gives
	 * "Text/iMessages and attachments", "AppDomain-com.x" gives "Documents for com.x", and any
	 * other domain is returned as it is.
	 */
	public static String getBreakoutDomain(String domain, String path) {
		if (domain == null) return "NullDomain";
		if (path == null) return domain;
		
		if (domain.equals("MediaDomain")) {
			if (path.startsWith("Library/SMS")) return "Text/iMessages and attachments";
			if (path.startsWith("Media/Recordings")) return "Voice Recordings";
		}
		
		if (domain.startsWith("AppDomain-")) {
			return "Documents for " + domain.substring("AppDomain-".length());
		}

		// Thumbnails of DCIM photos count as camera photos and are matched before the general
		// thumbnail prefix.
		if (domain.equals("CameraRollDomain")) {
			if (path != null && (path.startsWith("Media/DCIM") || path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM"))) {
				return "Camera Photos";
			}
			else if (path != null && path.startsWith("Media/PhotoData/Thumbnails")) {
				return "Photo Album Thumbnails";
			}
			
			return "Photo Album Data";
		}
		
		
		return domain;
	}
	
	/**
	 * Big-endian writers that mirror readu8, readu16 and readu32, keeping only the low 8, 16 or 32
	 * bits.
	 */
	public static void writeu8(OutputStream out, short s) throws IOException {
		out.write(s & 0x000000FF);
	}
	
	public static void writeu16(OutputStream out, int i) throws IOException {
		out.write((i & 0x0000FF00) >> 8);
		out.write(i & 0x000000FF);
	}
	
	public static void writeu32(OutputStream out, long l) throws IOException {
		out.write((int) ((l & 0xFF000000L) >> 24));
		out.write((int) ((l & 0x00FF0000L) >> 16));
		out.write((int) ((l & 0x0000FF00L) >>  8));
		out.write((int) (l & 0x000000FFL));
	}
	
	/**
	 * Each mask keeps one of the low eight bytes, and the shift brings it down to one byte.
	 * Example: 258 is written as six zero bytes, then 01, 02.
	 */
	public static void writeu64(OutputStream out, BigInteger big) throws IOException {
		BigInteger j1 = big.and(new BigInteger(new byte[] { 0, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0 }));
		BigInteger j2 = big.and(new BigInteger(new byte[] { 0, 0, (byte) 0xff, 0, 0, 0, 0, 0, 0 }));
		BigInteger j3 = big.and(new BigInteger(new byte[] { 0, 0, 0, (byte) 0xff, 0, 0, 0, 0, 0 }));
		BigInteger j4 = big.and(new BigInteger(new byte[] { 0, 0, 0, 0, (byte) 0xff, 0, 0, 0, 0 }));
		BigInteger j5 = big.and(new BigInteger(new byte[] { 0, 0, 0, 0, 0, (byte) 0xff, 0, 0, 0 }));
		BigInteger j6 = big.and(new BigInteger(new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xff, 0, 0 }));
		BigInteger j7 = big.and(new BigInteger(new byte[] { 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, 0 }));
		BigInteger j8 = big.and(new BigInteger(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff }));

		//written byte by byte, most significant first

		writeu8(out, j1.shiftRight(56).shortValue());
		writeu8(out, j2.shiftRight(48).shortValue());
		writeu8(out, j3.shiftRight(40).shortValue());
		writeu8(out, j4.shiftRight(32).shortValue());
		writeu8(out, j5.shiftRight(24).shortValue());
		writeu8(out, j6.shiftRight(16).shortValue());
		writeu8(out, j7.shiftRight(8).shortValue());
		writeu8(out, j8.shortValue());
	}
	
	/**
	 * A null string is written with the 0xFFFF length that readBinStr reads back as null; an empty
	 * array is written with length 0.
	 */
	private static void writeBinStr(OutputStream stream, byte[] str) throws IOException {
		if (str == null) {
			writeu16(stream, 0xFFFF);
		}
		else {
			writeu16(stream, str.length);
			stream.write(str, 0, str.length);
		}
	}
	
	/**
	 * Strings are written as UTF-8, the same encoding the byte constructor uses to decode them.
	 */
	private static void writeBinStr(OutputStream stream, String str) throws IOException {
		if (str == null) {
			writeBinStr(stream, (byte[]) null);
		}
		else {
			writeBinStr(stream, str.getBytes("UTF-8"));
		}
	}
	
	/**
	 * Writes a header, then each record in list order with the field layout readDBRecord expects,
	 * so a parse from offset 6 reads the same records back. Write errors are rethrown as
	 * RuntimeException.
	 */
	public static void writeDB(ArrayList<Record> records, File mbdbFile) {
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(mbdbFile));
			
			// These six bytes are the ones the default parse offset of 6 skips.
			out.write(new byte[] { 'm', 'b', 'd', 'b', 0x05, 0x00 }, 0, 6);
			
			for (int i=0; i<records.size(); i++) {
				Record rec = records.get(i);
				
				writeBinStr(out, rec.domain);
				writeBinStr(out, rec.path);
				writeBinStr(out, rec.linkTarget);
				writeBinStr(out, rec.dataHash);
				writeBinStr(out, rec.encryptionKey);
				
				writeu16(out, rec.mode);
				
				writeu32(out, rec.unknown2);
				writeu32(out, rec.ident);
				writeu32(out, rec.user);
				writeu32(out, rec.group);
				writeu32(out, rec.mtime);
				writeu32(out, rec.atime);
				writeu32(out, rec.ctime);
				
				writeu64(out, rec.length);
				
				writeu8(out, rec.flags);
				
				// One byte holds the property count, matching the single byte readDBRecord reads
				// as numprops.
				writeu8(out, (short) rec.props.size());
				
				if (rec.props != null) {
					for (int j=0; j<rec.props.size(); j++) {
						byte[][] kv = rec.props.get(j);
						writeBinStr(out, kv[0]);
						writeBinStr(out, kv[1]);
					}
				}
			}
			
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    	
	}
	
	/**
	 * Null equals only null; otherwise uses String.equals.
	 */
	public static boolean equalOrBothNull(String s1, String s2) {
		if (s1 != null && s2 != null) return s1.equals(s2);
		if (s1 == null && s2 == null) return true;

		return false;
	}
	
	/**
	 * True when every record with a non-zero length has its file at backupLocation in backupHome;
	 * a null list passes.
	 */
	public static boolean verifyBackup(File backupHome, ArrayList<Record> backupDB) {
		if (backupDB == null) return true;
		for (Record rec : backupDB) {
			if (rec.isDirectoryOrEmpty() == false) {
				File f = new File(backupHome, rec.backupLocation());
				
				if (f.exists() == false) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Adds a record whose data file is really in the backup, so its dataHash is left as it is.
	 */
	public static void addRealRecord(ArrayList<Record> records, Record addToBackup, HashSet<Long> usedIdents) {
		addFakeRecord(records, addToBackup, usedIdents, false);
	}
	
	public static void addFakeRecord(ArrayList<Record> records, Record addToBackup, HashSet<Long> usedIdents) {
		addFakeRecord(records, addToBackup, usedIdents, true);
	}
	
	/**
	 * Adds a record and whatever domain-root and parent directory records it lacks, each with a
	 * new ident from usedIdents. Example: for HomeDomain "Library/A/b.txt" in an empty list, the
	 * result is "", "Library", "Library/A", "Library/A/b.txt".
	 */
	public static void addFakeRecord(ArrayList<Record> records, Record addToBackup, HashSet<Long> usedIdents, boolean fakeRecordNoRealBytesInBackup) {
		if (fakeRecordNoRealBytesInBackup) {
			// A fake record gets a five-byte all-zero dataHash, set even if the record turns out
			// to be present already.
			addToBackup.dataHash = new byte[5];
		}

		if (addToBackup.domain != null && findRecordIndex(records, addToBackup.domain, "") < 0) {
			Record mbdbdir = new Record(addToBackup.domain, "", true);
			mbdbdir.ident = getUnusedIdent(usedIdents);
			// The domain root goes to the front of the list.
			records.add(0, mbdbdir);
			System.out.println("Adding new domain record: " + addToBackup.domain);
		}

		File parentFile = new File(addToBackup.path);
    	
    	// Parents are visited deepest first; in the example, "Library/A" is appended because no
    	// record starts with that prefix, then "Library" is put in front of "Library/A".
    	while ((parentFile = parentFile.getParentFile()) != null) {
    		String parent = parentFile.getPath();
    		if (parent == null) break;
    		
    		if (!Util.isMac()) parent = parent.replace("\\", "/");
    		
    		if (findRecordIndex(records, addToBackup.domain, parent) < 0) {
    			Record dirmbdb = new Record(addToBackup.domain, parent, false);
				dirmbdb.ident = getUnusedIdent(usedIdents);
				// Inserting before the first record whose path starts with the parent keeps each
				// directory ahead of its contents.
				int index = findFirstRecordPrefix(records, dirmbdb.domain, dirmbdb.path);
				
    			System.out.println("Adding new parent record [" + index + "]: " + dirmbdb.domain + " -- " + dirmbdb.path);
    			records.add(index, dirmbdb);
    		}
    	}
		
		// An existing record with the same domain and path stops the add, and addToBackup keeps
		// its old ident.
		if (findRecordIndex(records, addToBackup.domain, addToBackup.path) < 0) {
			addToBackup.ident = getUnusedIdent(usedIdents);
			records.add(addToBackup);
			System.out.println("Adding new record [end]: " + addToBackup.domain + " -- " + addToBackup.path);
		}
	}
	
	/**
	 * Collects every record's ident, with duplicates counted once.
	 */
	public static HashSet<Long> getUsedIdents(ArrayList<Record> records) {
		HashSet<Long> usedIdents = new HashSet<Long>();
		
		for (Record rec : records) {
			usedIdents.add(rec.ident);
		}
		
		return usedIdents;
	}
	
	/**
	 * Counts up from 10169 to the first ident not in the set and adds it there, so each call gives
	 * a different value. Example: with 10169 and 10170 used, the result is 10171.
	 */
	public static long getUnusedIdent(HashSet<Long> usedIdents) {
		long newIdent = 10169;
		
		while (usedIdents.contains(newIdent)) {
			newIdent++;
		}
		
		usedIdents.add(newIdent);
		
		return newIdent;
	}
	
	/**
	 * Always false.
	 */
	public static boolean getRestoreFileIfiTunesRequired(Record r) {
		return false;
	}
	
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Uppercase hex, unlike hexcpy; for example, bytes 0A FF give "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j=0; j<bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j*2] = hexArray[v >>> 4];
			hexChars[j*2+1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	/**
	 * Compares each record only with those after it, so any domain/path pair seen twice is found,
	 * at quadratic cost.
	 */
	public static boolean hasDuplicates(ArrayList<Record> records) {
		for (int i=0; i<records.size(); i++) {
			Record rec = records.get(i);
			
			if (findRecordIndexStartingAt(records, rec.domain, rec.path, i+1) >= 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True at the first pair sharing an ident that isOKDuplicateIdents does not allow; each pair
	 * is checked once.
	 */
	public static boolean hasDuplicateIdentifiers(ArrayList<Record> records) {
		for (int i=0; i<records.size(); i++) {
			if (hasDuplicateIdentifiers(records.get(i), records, i+1)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static String[] duplicateDomainsOK = { "MediaDomain", "HomeDomain", "KeyboardDomain", "CameraRollDomain", "HealthDomain", "HomeKitDomain" };
	
	//shared identifiers are allowed between non-file records of these domains
	private static boolean isOKDuplicateIdents(Record rec1, Record rec2) {
		// Both domains must be in the list exactly, and neither record may be a backed-up file.
		if (rec1.domain == null || rec2.domain == null) return false;
		
		if (!ArrayUtils.contains(duplicateDomainsOK, rec1.domain)) return false;
		if (!ArrayUtils.contains(duplicateDomainsOK, rec2.domain)) return false;
		
		if (rec1.isBackedUpFile()) return false;
		if (rec2.isBackedUpFile()) return false;
		
		return true;
	}
	
	public static boolean hasDuplicateIdentifiers(Record rec, ArrayList<Record> records, int startAt) {
		for (int i=startAt; i<records.size(); i++) {
			Record other = records.get(i);
			
			if (rec.ident == other.ident) {
				// Printed for every shared ident, including pairs that are then allowed.
				System.out.print("duplicate ids:\n\t" + rec + "\n\t" + other);
				
				if (!isOKDuplicateIdents(rec, other)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True if either domain already has a Library/Keyboard record.
	 */
	public static boolean hasNeededKeyboardDirectories(ArrayList<Record> records) {
		if (findRecord(records, "KeyboardDomain", "Library/Keyboard") != null) return true;
		if (findRecord(records, "HomeDomain", "Library/Keyboard") != null) return true;
		
		return false;
	}
	
	/**
	 * Builds the Library/Keyboard directory record that the list lacks: in KeyboardDomain if a
	 * KeyboardDomain or HealthDomain root exists, otherwise in HomeDomain. It returns null if that
	 * record already exists and does not add it to the list.
	 */
	public static Record computeNeededKeyboardDirectories(ArrayList<Record> records) {
		boolean hasKeyboardDomain = false;
		
		String[] domains = { "KeyboardDomain", "HealthDomain" };
		
		for (String domain : domains) {
			if (findRecord(records, domain, "") != null) {
				hasKeyboardDomain = true;
				break;
			}
		}
		
		Record rec;
		
		if (hasKeyboardDomain) {
			rec = new Record("KeyboardDomain", "Library/Keyboard", false);
		}
		else {
			rec = new Record("HomeDomain", "Library/Keyboard", false);
		}
		
		if (findRecord(records, rec.domain, rec.path) == null) {
			return rec;
		}
		
		return null;
	}
	
	/**
	 * Returns the first position at or after start where query occurs, checking byte by byte, or
	 * -1 if none is found.
	 */
	public static int indexOf(byte[] data, byte[] query, int start) {
		for (int i=start; i<data.length - query.length; i++) {
			boolean found = true;
			
			for (int j=0; j<query.length; j++) {
				if (data[i+j] != query[j]) {
					found = false;
					break;
				}
			}
			
			if (found) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Orders records newest first by ctime, using the difference cast to int.
	 */
	public static class MBDBDateNewestComparator implements Comparator<Record> {
		@Override public int compare(Record rec1, Record rec2) {
			// Sorts by ctime with newer records first.
			return (int) (rec2.ctime - rec1.ctime);
		}
	}
}
