import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;

/**
 * Writes a small iOS 4-9 backup (Manifest.mbdb) into a directory, for tests.
 *   new TestBackup(dir, password)  password null: unencrypted; else a keybag with keys for
 *                                  protection classes 1-4, wrapped with the password's key
 *   add(domain, path, data)        adds a Manifest.mbdb record (protection class PROTECTION_CLASS)
 *                                  and writes the file as dir/sha1(domain-path), encrypted with a
 *                                  new file key when the backup is; returns the file
 *   addSql(domain, path, sql...)   add() of an SQLite file made by the statements
 *   write()                        writes Info.plist, Manifest.plist and Manifest.mbdb
 *   open(filter), page(...)        the backup opened and a summary's page shown as ScavengerUI does
 *   tlv(tag, value), wrap(kek, key)  keybag items and RFC 3394 key wrap, for hand-made keybags
 * and what several test classes share: sql, deviceInfo, freshAppData, and select/selectDevice/until for windows.
 */
public class TestBackup {
	public static final String UDID = "0123456789abcdef0123456789abcdef01234567";
	public static final int PROTECTION_CLASS = 3;

	public final File dir;
	/** the device's identifier, written by write() */
	public String udid = UDID;
	/** Manifest.plist BackupKeyBag; null when unencrypted */
	public final byte[] keybag;
	private final Map<Integer, byte[]> classKeys = new HashMap<Integer, byte[]>();
	private final ByteArrayOutputStream mbdb = new ByteArrayOutputStream();

	public TestBackup(File dir, String password) throws Exception {
		this.dir = dir;
		dir.mkdirs();
		// Manifest.mbdb starts with the magic "mbdb" and the two bytes 5, 0; add() appends each
		// record right after them, so this header must be written first.
		mbdb.write(new byte[] {'m', 'b', 'd', 'b', 5, 0});
		keybag = password == null ? null : makeKeybag(password);
	}

	private byte[] makeKeybag(String password) throws Exception {
		byte[] salt = random(20);
		// The salt and the 1000 iterations must match the SALT and ITER items below, or the
		// password gives a different key. The 256-bit result is a 32-byte AES key-encrypting key.
		byte[] pk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(tlv("VERS", 3));
		b.write(tlv("TYPE", 1));
		b.write(tlv("UUID", random(16)));
		b.write(tlv("WRAP", 0));
		b.write(tlv("SALT", salt));
		b.write(tlv("ITER", 1000));
		// Each class block opens with its own UUID item, as the header does. Its key is wrapped
		// with the password key, so 32 bytes become 40.
		for (int c = 1; c <= 4; c++) {
			classKeys.put(c, random(32));
			b.write(tlv("UUID", random(16)));
			b.write(tlv("CLAS", c));
			b.write(tlv("WRAP", 2));
			b.write(tlv("KTYP", 0));
			b.write(tlv("WPKY", wrap(pk, classKeys.get(c))));
		}
		return b.toByteArray();
	}

	public File add(String domain, String path, byte[] data) throws Exception {
		byte[] key = null, stored = data;
		if (keybag != null) {
			// Every file gets a new 32-byte key. Wrapped, it is 40 bytes, so the key field is 4 +
			// 40 = 44 bytes.
			byte[] fileKey = random(32);
			// 4-byte protection class (little-endian, as MBDB writes it), then the wrapped key
			key = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt(PROTECTION_CLASS).put(wrap(classKeys.get(PROTECTION_CLASS), fileKey)).array();
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is 16 zero bytes, so a reader must use the same IV. With PKCS5 padding the
			// stored file grows to the next multiple of 16, and by a full block when already
			// aligned: 100 bytes become 112, 32 become 48.
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(new byte[16]));
			stored = c.doFinal(data);
		}
		// DataOutputStream is big-endian, so only the key's class prefix above is little-endian.
		// The field order below is the record layout and must not change.
		DataOutputStream o = new DataOutputStream(mbdb);
		str(o, domain.getBytes(StandardCharsets.UTF_8));
		str(o, path.getBytes(StandardCharsets.UTF_8));
		str(o, null);	// link target
		str(o, null);	// data hash
		str(o, key);
		o.writeShort(0x81A4);	// mode: regular file 644
		o.writeLong(0);	// inode
		o.writeInt(501);	// user
		o.writeInt(501);	// group
		// Seconds since the epoch, cut to int. All three times are the same value.
		int now = (int) (System.currentTimeMillis() / 1000);
		o.writeInt(now);
		o.writeInt(now);
		o.writeInt(now);
		// This is the size before encryption and padding, not the stored size.
		o.writeLong(data.length);
		// This must match the class in the key prefix, whose key wrapped the file key.
		o.writeByte(PROTECTION_CLASS);
		o.writeByte(0);	// no properties
		// The name is sha1 hex of "domain-path". Adding the same domain and path twice overwrites
		// the file but leaves two records.
		File f = new File(dir, DigestUtils.sha1Hex(domain + "-" + path));
		Files.write(f.toPath(), stored);
		return f;
	}

	public File addSql(String domain, String path, String... stmts) throws Exception {
		// The file is read in full before the finally deletes it, and it is deleted even when
		// add() throws.
		File db = File.createTempFile("test", ".sqlite");
		try {
			return add(domain, path, Files.readAllBytes(sql(db, stmts).toPath()));
		} finally {
			db.delete();
		}
	}

	/**
	 * This writes every record added so far. Records added later reach Manifest.mbdb only on the
	 * next write().
	 */
	public void write() throws Exception {
		NSDictionary info = new NSDictionary(), lockdown = new NSDictionary(), manifest = new NSDictionary();
		info.put("Device Name", "Test iPhone");
		info.put("Product Version", "9.3");
		info.put("Product Type", "iPhone8,1");
		info.put("Unique Identifier", udid);
		info.put("Last Backup Date", new Date());
		XMLPropertyListWriter.write(info, new File(dir, "Info.plist"));
		lockdown.put("DeviceName", "Test iPhone");
		lockdown.put("ProductVersion", "9.3");
		lockdown.put("ProductType", "iPhone8,1");
		lockdown.put("UniqueDeviceID", udid);
		manifest.put("Lockdown", lockdown);
		manifest.put("Date", new Date());
		// BackupKeyBag is present exactly when IsEncrypted is true.
		manifest.put("IsEncrypted", keybag != null);
		if (keybag != null)
			manifest.put("BackupKeyBag", new NSData(keybag));
		BinaryPropertyListWriter.write(manifest, new File(dir, "Manifest.plist"));
		Files.write(new File(dir, "Manifest.mbdb").toPath(), mbdb.toByteArray());
	}

	/** Writes and registers the backup with ff, as ScavengerUI does; returns its did. */
	public Long open(ScavengerFileFilter ff) throws Exception {
		write();
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("name", "Test iPhone");
		ff.handleBackupLocation(7, dir.getPath(), info);
		// The id is read back from info after handleBackupLocation, so that call must have put
		// "did" there.
		Long did = (Long) info.get("did");
		ff.openBackupDID(did);
		return did;
	}

	public static ScavengerSummary summary(ScavengerFileFilter ff, Long did, String title) {
		for (ScavengerSummary s : ff.getSummaryItemsForDid(did))
			if (s.getTitle().equals(title))
				return s;
		throw new AssertionError("no summary " + title);
	}

	/** The summary's page as the trial shows it. */
	public static String page(ScavengerFileFilter ff, Long did, String title) throws Exception {
		File f = ((ScavengerHTMLSummary) summary(ff, did, title)).getHTMLForSummary(ff.parseKeybag(did, true).left, true, new File(ff.getBackupPath(did)), UDID.toUpperCase());
		return Files.readString(f.toPath());
	}

	/** Runs the statements on an SQLite file, secure delete off (deleted rows stay on disk); returns it. */
	public static File sql(File db, String... stmts) throws Exception {
		// try-with-resources closes the connection before callers read the file.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
			s.execute("PRAGMA secure_delete=OFF");
			for (String q : stmts)
				s.execute(q);
		}
		return db;
	}

	/** The device map BackupLoader hands to PDB.sync. */
	public static HashMap<String, Object> deviceInfo(String udid, long date) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("udid", udid);
		info.put("name", "Test iPhone");
		info.put("type", "iPhone8,1");
		info.put("version", "9.3");
		info.put("number", "");
		info.put("datelong", date);
		return info;
	}

	/** Empties the program's data folder (store, saved files, preferences), which every test class shares through APPDATA. */
	public static void freshAppData() throws Exception {
		// This guard keeps cleanDirectory from emptying a data folder that is not a test folder.
		if (System.getenv("APPDATA") == null)
			throw new IllegalStateException("APPDATA must name a test folder (the build sets it)");
		FileUtils.cleanDirectory(PDB.decipherAppDirFile);
	}

	/** Opens the store, which can't be read, with user.home in dir, where the store's folder on the Desktop holds one set aside before:
	 *  checks that one kept and this one set aside beside it under a name of its own; returns what open made. */
	public static <T extends PDB> T openCorruptStore(File dir, String folder, String store, Callable<T> open) throws Exception {
		String home = System.getProperty("user.home");
		// user.home is swapped so the Desktop folder resolves under dir. The finally restores it
		// even when an assertion fails.
		System.setProperty("user.home", dir.getPath());
		try {
			File moved = new File(dir, "Desktop/" + folder);
			moved.mkdirs();
			Files.writeString(new File(moved, store).toPath(), "moved before");
			Files.writeString(new File(PDB.decipherAppDir, store).toPath(), "not a database");
			T opened = open.call();
			assertTrue(opened.wasCorrupted);
			assertEquals("moved before", Files.readString(new File(moved, store).toPath()));
			// The store set aside gets a name that starts with the store's name but differs from
			// it, so the earlier copy is not overwritten. Exactly one such name must exist.
			File[] again = moved.listFiles((d, n) -> n.startsWith(store) && !n.equals(store));
			assertEquals(1, again.length);
			assertEquals("not a database", Files.readString(again[0].toPath()));
			return opened;
		} finally {
			System.setProperty("user.home", home);
		}
	}

	/** The display with the program's icons, as Main sets them up before it builds a window. */
	public static Display display() {
		Display d = Display.getDefault();
		Main.icons = Main.getIcons(d);
		return d;
	}

	/** Loads the backups under folder into the window as Main joins them, shows it and selects this backup's device. */
	public static <W extends Splitter> W load(W w, BackupFileFilter filter, String folder) throws Exception {
		new BackupLoader(new LoadingDialog(w.getShell().getDisplay())).loadBackups(filter, folder);
		// Only filters that are a PDB get updateWithPDB.
		if (filter instanceof PDB)
			w.updateWithPDB((PDB) filter);
		w.updateWithDeviceInfo(filter);
		w.refreshAllFromPDB();
		w.show();
		selectDevice(w);
		return w;
	}

	/** Selects a row as a click does. */
	public static void select(Table t, int row) {
		// setSelection fires no listeners, so the event is sent by hand with its item set.
		t.setSelection(row);
		Event e = new Event();
		e.item = t.getItem(row);
		t.notifyListeners(SWT.Selection, e);
	}

	/** Selects this backup's device in the window's backup list. */
	@SuppressWarnings("rawtypes")
	public static void selectDevice(Splitter w) {
		int row = 0;
		// This stops at the first row whose udid matches, ignoring case. If no row matches, get()
		// eventually throws.
		while (!UDID.equalsIgnoreCase((String) ((Map) w.deviceInfoTable.get(w.sortedDevices.get(row))).get("udid")))
			row++;
		select(w.myBackupsList, row);
	}

	/** Runs the event loop until done (20 s at most), then asserts it. */
	public static void until(Display d, BooleanSupplier done) throws Exception {
		// readAndDispatch returns false when no event is pending. The 10 ms sleep keeps the loop
		// from spinning.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			if (!d.readAndDispatch())
				Thread.sleep(10);
		// This checks again after the loop, so a condition met on the last pass still counts.
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	public static byte[] tlv(String tag, int value) {
		// ByteBuffer is big-endian by default: tlv("VERS", 3) gives "VERS", 00 00 00 04, 00 00 00
		// 03.
		return tlv(tag, ByteBuffer.allocate(4).putInt(value).array());
	}

	public static byte[] tlv(String tag, byte[] value) {
		// The tag must be 4 ASCII bytes. The 8 is the tag plus a 4-byte length, so a 16-byte value
		// gives a 24-byte item.
		return ByteBuffer.allocate(8 + value.length).put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(value.length).put(value).array();
	}

	public static byte[] wrap(byte[] kek, byte[] key) throws Exception {
		// AESWrap is the RFC 3394 key wrap. The output is 8 bytes longer than the key.
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return c.wrap(new SecretKeySpec(key, "AES"));
	}

	public static byte[] random(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return b;
	}

	private static void str(DataOutputStream o, byte[] s) throws Exception {
		if (s == null) {
			// 0xFFFF marks an absent string. An empty array writes length 0, which is different.
			o.writeShort(0xFFFF);
		} else {
			o.writeShort(s.length);
			o.write(s);
		}
	}
}
