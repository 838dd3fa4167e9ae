import com.dd.plist.NSData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * The keybag of an encrypted backup (Manifest.plist "BackupKeyBag"). The password unlocks the
 * class keys; a file's key is wrapped with the key of its protection class, and the file itself
 * is AES-256-CBC with a zero IV and PKCS#7 padding.
 */
public class Keybag {

	public static class InvalidPasswordException extends Exception {
		public InvalidPasswordException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Protection class number to raw class key. It is filled only by the constructor, which throws
	 * rather than leave it empty.
	 */
	private final Map<Integer, byte[]> classKeys = new HashMap<Integer, byte[]>();

	/**
	 * Throws InvalidPasswordException when the password does not unwrap the class keys.
	 */
	public Keybag(NSData backupKeyBag, String password) throws InvalidPasswordException, GeneralSecurityException {
		// tag/length/value items: the header, then one record per class key, each opened by a UUID
		ByteBuffer b = ByteBuffer.wrap(backupKeyBag.bytes());
		Map<String, byte[]> header = new HashMap<String, byte[]>(), cur = header;
		List<Map<String, byte[]>> records = new ArrayList<Map<String, byte[]>>();
		// Each item takes at least 8 bytes: a 4-byte ASCII tag, then a big-endian 4-byte length. A
		// shorter tail is ignored. A length past the end makes get throw BufferUnderflowException.
		while (b.remaining() >= 8) {
			byte[] tag = new byte[4];
			b.get(tag);
			byte[] value = new byte[b.getInt()];
			b.get(value);
			String t = new String(tag, StandardCharsets.US_ASCII);
			// The first UUID belongs to the header. Every later UUID opens a new record, and the
			// tags after it go into that record.
			if (t.equals("UUID") && header.containsKey("UUID"))
				records.add(cur = new HashMap<String, byte[]>());
			cur.put(t, value);
		}

		byte[] salt = header.get("SALT");
		// A missing ITER or SALT reaches PBEKeySpec as 0 or null, which it rejects with an
		// exception.
		int iter = intValue(header.get("ITER"));
		// 256 bits, so the passcode key is 32 bytes, an AES-256 key-encryption key.
		byte[] passcodeKey = pbkdf2("PBKDF2WithHmacSHA1", password, salt, iter);

		for (Map<String, byte[]> r : records) {
			int wrap = intValue(r.get("WRAP"));
			// keys also wrapped with the device UID cannot be opened off the device
			if (r.get("WPKY") == null || r.get("CLAS") == null || (wrap & 2) == 0 || (wrap & 1) != 0)
				continue;
			// A repeated CLAS overwrites the earlier key. One failed unwrap aborts the whole
			// constructor with InvalidPasswordException.
			classKeys.put(intValue(r.get("CLAS")), unwrap(passcodeKey, r.get("WPKY")));
		}
		// Skipping every record also counts as a wrong password here.
		if (classKeys.isEmpty())
			throw new InvalidPasswordException("no class key unlocked", null);
	}

	public byte[] unwrapKeyForClass(int protectionClass, byte[] wrappedKey) throws InvalidPasswordException {
		// A class the password did not unlock is reported as a password failure, not as a missing
		// key.
		byte[] classKey = classKeys.get(protectionClass);
		if (classKey == null)
			throw new InvalidPasswordException("no key for protection class " + protectionClass, null);
		return unwrap(classKey, wrappedKey);
	}

	/**
	 * A new file key for the class: left is the wrapped key (40 bytes), right the raw key
	 * (32 bytes). Null when the class has no key.
	 */
	public Pair<byte[], byte[]> AESWrap(int protectionClass) {
		byte[] classKey = classKeys.get(protectionClass);
		if (classKey == null)
			return null;
		try {
			byte[] key = new byte[32];
			// A fresh random key on every call, so two calls never share a file key.
			new SecureRandom().nextBytes(key);
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.WRAP_MODE, new SecretKeySpec(classKey, "AES"));
			return new Pair<byte[], byte[]>(c.wrap(new SecretKeySpec(key, "AES")), key);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/** The decrypted contents of a backup file, streamed. */
	public static InputStream AESDecrypt(byte[] fileKey, File encrypted) throws IOException {
		// The caller owns the returned stream and must close it. Wrong key or padding surfaces as
		// an IOException while reading.
		return new CipherInputStream(new FileInputStream(encrypted), cbc(Cipher.DECRYPT_MODE, fileKey));
	}

	public static void AESDecrypt(byte[] fileKey, File in, File out) throws IOException {
		// copyInputStreamToFile closes the decrypting stream when the copy ends.
		FileUtils.copyInputStreamToFile(AESDecrypt(fileKey, in), out);
	}

	public static void AESEncrypt(byte[] fileKey, File in, File out) throws IOException {
		// Closing the CipherOutputStream writes the final padded block, so the output is complete
		// only after this try block ends.
		try (OutputStream os = new CipherOutputStream(new FileOutputStream(out), cbc(Cipher.ENCRYPT_MODE, fileKey))) {
			Files.copy(in.toPath(), os);
		}
	}

	private static Cipher cbc(int mode, byte[] key) throws IOException {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key length picks the AES variant: a 32-byte file key gives AES-256. The IV is 16
			// zero bytes for every file.
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return c;
		} catch (GeneralSecurityException e) {
			// Wrapped so the stream helpers above need to declare only IOException.
			throw new IOException(e);
		}
	}

	/** RFC 3394 unwrap; a failed integrity check means a wrong key. */
	private static byte[] unwrap(byte[] kek, byte[] wrapped) throws InvalidPasswordException {
		try {
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			// getEncoded gives the raw key bytes, e.g. 32 bytes from a 40-byte wrapped key.
			return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new InvalidPasswordException("key unwrap failed", e);
		}
	}

	private static int intValue(byte[] v) {
		// Reads the first 4 bytes big-endian: {0,0,0,2} gives 2. Fewer than 4 bytes throws
		// BufferUnderflowException.
		return v == null ? 0 : ByteBuffer.wrap(v).getInt();
	}

	private static byte[] pbkdf2(String algorithm, String password, byte[] salt, int iter) throws GeneralSecurityException {
		// The key length is given in bits: 256 bits make 32 bytes.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iter, 256);
		return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
	}
}
