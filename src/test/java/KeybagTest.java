/*
 * Builds password-protected and plain test backups with TestBackup and reads them back through
 * EncryptionReader, MBDB, SqliteJDBC and Keybag. Most tests write an encrypted backup, cache its
 * password with unlock so no prompt appears, then decrypt a file, a database or a chat picture and
 * compare the bytes with what was written. Other tests check that a wrong password throws, that a
 * plain backup reads unchanged, that an inserted file gets a new key, and that a class key bound
 * to the device is skipped.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.NSData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KeybagTest {
	/**
	 * One random payload shared by the tests; each decrypted result is compared with it byte for
	 * byte.
	 */
	private static final byte[] DATA = TestBackup.random(70001);
	private static final String PHOTO = "Media/DCIM/100APPLE/IMG_0001.JPG";

	@TempDir
	File dir;

	/** The keybag as EncryptionReader gives it once the password is cached for the backup (no prompt). */
	@SuppressWarnings("unchecked")
	private static Keybag unlock(File backup, String password) throws Exception {
		// The private static map passwordsForBackups is keyed by the backup's absolute path;
		// putting the password there lets the three-argument getKeybag find it, and its result
		// must have right set.
		Field cache = EncryptionReader.class.getDeclaredField("passwordsForBackups");
		cache.setAccessible(true);
		((Map<String, String>) cache.get(null)).put(backup.getAbsolutePath(), password);
		Pair<Keybag, Boolean> pair = EncryptionReader.getKeybag(backup, "", "");
		assertTrue(pair.right);
		return pair.left;
	}

	@Test
	public void encryptedFileReadsWithThePassword() throws Exception {
		TestBackup b = new TestBackup(dir, "s3cret");
		File f = b.add("CameraRollDomain", PHOTO, DATA);
		b.write();
		assertTrue(EncryptionReader.getKeybag(dir, null, null, true).right);
		Keybag keybag = unlock(dir, "s3cret");
		MBDB.Record rec = MBDB.findRecord("CameraRollDomain", PHOTO, MBDB.parseMBDB(dir));
		try (InputStream is = EncryptionReader.openEncryptedFileForRead(f, rec, keybag)) {
			assertArrayEquals(DATA, is.readAllBytes());
		}
		// a class the keybag holds no key for: encrypted, but not readable
		rec.flags = 7;
		// With flags set to 7, the record still counts as encrypted, but opening it gives null
		// instead of throwing.
		assertTrue(EncryptionReader.isThisFileEncrypted(rec, keybag));
		assertNull(EncryptionReader.openEncryptedFileForRead(f, rec, keybag));
	}

	@Test
	public void encryptedDatabaseOpens() throws Exception {
		TestBackup b = new TestBackup(dir, "s3cret");
		// The database is added to the encrypted backup, so connectToDB must decrypt it before the
		// query can see its one row.
		b.addSql("HomeDomain", "Library/SMS/sms.db", "create table message (text)", "insert into message values ('hello')");
		b.write();
		MBDB.Record rec = MBDB.findRecord("HomeDomain", "Library/SMS/sms.db", MBDB.parseMBDB(dir));
		try (Connection c = SqliteJDBC.connectToDB(rec, dir, unlock(dir, "s3cret"))) {
			ResultSet rs = c.createStatement().executeQuery("select text from message");
			assertTrue(rs.next());
			assertEquals("hello", rs.getString(1));
		}
	}

	@Test
	public void whatsAppPictureIsDecryptedForItsChat() throws Exception {
		TestBackup b = new TestBackup(dir, "s3cret");
		String wa = WhatsAppFileFilter.WA_DOMAIN;
		// Session 1's last message points at media item 1, whose path Media/pic.jpg lies in the
		// backup under Library/Media/pic.jpg.
		b.addSql(wa, WhatsAppFileFilter.WA_CHAT_STORAGE, "CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID, ZPARTNERNAME, ZGROUPINFO, ZLASTMESSAGE)",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION, ZISFROMME, ZMESSAGEDATE, ZTEXT, ZFROMJID, ZMEDIAITEM, ZMESSAGETYPE)",
				"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMEDIALOCALPATH, ZTHUMBNAILLOCALPATH)",
				"INSERT INTO ZWACHATSESSION VALUES (1,'4915550001@s.whatsapp.net','Anna',NULL,1)",
				"INSERT INTO ZWAMESSAGE VALUES (1,1,0,400000000,NULL,NULL,1,1)", "INSERT INTO ZWAMEDIAITEM VALUES (1,'Media/pic.jpg',NULL)");
		b.addSql(wa, WhatsAppFileFilter.WA_CONTACTS, "CREATE TABLE ZWASTATUS (ZWHATSAPPID, ZPICTUREPATH)");
		b.add(wa, "Library/Media/pic.jpg", DATA);
		b.write();
		unlock(dir, "s3cret");
		WhatsAppFileFilter ff = new WhatsAppFileFilter();
		// The chat page for the session's partner must hold an img whose file: URI names a
		// decrypted copy equal to DATA.
		String html = TestBackup.page(ff, b.open(ff), "Anna");
		Matcher m = Pattern.compile("<img src=\"(file:[^\"]+)\"").matcher(html);
		assertTrue(m.find(), html);
		assertArrayEquals(DATA, Files.readAllBytes(new File(new URI(m.group(1))).toPath()));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		TestBackup b = new TestBackup(dir, "s3cret");
		// Only the keybag bytes are used; the password differs from the one that wrote them in the
		// case of its first letter.
		assertThrows(Keybag.InvalidPasswordException.class, () -> new Keybag(new NSData(b.keybag), "S3cret"));
	}

	@Test
	public void unencryptedBackupReadsAsIs() throws Exception {
		TestBackup b = new TestBackup(dir, null);
		File f = b.add("CameraRollDomain", PHOTO, DATA);
		b.write();
		// With a null keybag, the domain-and-path overload returns the stored bytes unchanged.
		try (InputStream is = EncryptionReader.openEncryptedFileForRead(f, "CameraRollDomain", PHOTO, null)) {
			assertArrayEquals(DATA, is.readAllBytes());
		}
	}

	@Test
	public void insertedFileIsEncryptedWithANewKey(@TempDir File tmp) throws Exception {
		new TestBackup(dir, "s3cret").write();
		Keybag keybag = unlock(dir, "s3cret");
		File plain = new File(tmp, "note");
		Files.write(plain.toPath(), DATA);
		MBDB.Record rec = new MBDB.Record("HomeDomain", "Library/Notes/notes.sqlite");
		// createKeyAndEncrypt writes an encrypted copy of the plain file and stores a new key of
		// 44 bytes in the record, which the read below uses.
		File encrypted = rec.createKeyAndEncrypt(keybag, plain);
		assertEquals(44, rec.encryptionKey.length);
		try (InputStream is = EncryptionReader.openEncryptedFileForRead(encrypted, rec, keybag)) {
			assertArrayEquals(DATA, is.readAllBytes());
		}
	}

	@Test
	public void aClassKeyBoundToTheDeviceIsSkippedNotRefused() throws Exception {
		byte[] salt = TestBackup.random(20), classKey = TestBackup.random(32), fileKey = TestBackup.random(32);
		// pk is the 32-byte PBKDF2-HMAC-SHA1 key of pw with the keybag's salt and 3 iterations,
		// the same values the SALT and ITER items carry.
		byte[] pk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec("pw".toCharArray(), salt, 3, 256)).getEncoded();
		ByteArrayOutputStream bag = new ByteArrayOutputStream();
		for (byte[] item : new byte[][] {TestBackup.tlv("UUID", new byte[16]), TestBackup.tlv("SALT", salt), TestBackup.tlv("ITER", 3),
				TestBackup.tlv("UUID", new byte[16]), TestBackup.tlv("CLAS", 1), TestBackup.tlv("WRAP", 2), TestBackup.tlv("WPKY", TestBackup.wrap(pk, classKey)),
				// bound to the device too: skipped, not a wrong password
				TestBackup.tlv("UUID", new byte[16]), TestBackup.tlv("CLAS", 2), TestBackup.tlv("WRAP", 3), TestBackup.tlv("WPKY", new byte[40])})
			bag.write(item);
		Keybag keybag = new Keybag(new NSData(bag.toByteArray()), "pw");
		// Construction must succeed despite class 2, and class 1's key, wrapped with pk, must then
		// unwrap the file key.
		assertArrayEquals(fileKey, keybag.unwrapKeyForClass(1, TestBackup.wrap(classKey, fileKey)));
	}
}
