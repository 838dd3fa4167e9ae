/*
 * Builds an unencrypted backup with TestBackup and drives PDBVM through it. The backup holds
 * voicemail.db, three AMR files and the address book databases. load() writes a fresh backup,
 * parses its Manifest.mbdb, feeds each record to handleFile, then syncs and returns the device id.
 * The tests check the stored messages, that a repeated sync adds nothing, delete and undelete,
 * SplitterVM's page and export, recovery from an unreadable store, and AMR-to-MP3 conversion. The
 * static initializer sets the property when the class loads, so it is in place before any PDBVM
 * here is built.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VOICEMAIL: a backup's voicemail.db, AMR audio and address book through PDBVM, as BackupLoader and SplitterVM use it. */
class VoicemailTest {
	static {
		System.setProperty("kind", "VOICEMAIL");
	}

	@TempDir
	File dir;
	// a device of its own per test, as the tests share vm.sqlite
	final String udid = UUID.randomUUID().toString().replace("-", "").toUpperCase();

	/** An AMR-NB file: the magic, then 12.2 kbit/s frames (20 ms each). */
	static byte[] amr(int frames) {
		// Six bytes of magic plus 32 bytes per frame: a one-byte header and 31 payload bytes. For
		// example, amr(250) is 8006 bytes and plays 250 × 20 ms = 5 s. 0x3C is the header for
		// frame type 7 (12.2 kbit/s) with the quality bit set, and the payload stays zero.
		byte[] b = new byte[6 + 32 * frames];
		System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
		for (int i = 0; i < frames; i++)
			b[6 + 32 * i] = 0x3C;
		return b;
	}

	static String utf16(String s) {
		// Maps each UTF-16LE byte to one char, so the text can be found in a file read as
		// ISO-8859-1; for example, "Vo" becomes "V\0o\0".
		return new String(s.getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1);
	}

	@BeforeAll
	static void fresh() throws Exception {
		// Runs once per class, so the tests in this class still share one store.
		TestBackup.freshAppData();
	}

	/** Writes the backup: three voicemails (two from John, one without audio) and the greeting, and an address book. */
	File backup() throws Exception {
		File b = new File(dir, "backup");
		// A null password leaves the files unencrypted and IsEncrypted false.
		TestBackup tb = new TestBackup(b, null);
		// Dates are in seconds. Row 2 has no sender, only a callback number.
		tb.addSql("HomeDomain", "Library/Voicemail/voicemail.db",
				"CREATE TABLE voicemail(ROWID INTEGER PRIMARY KEY, remote_uid INTEGER, date INTEGER, token TEXT, sender TEXT,"
						+ " callback_num TEXT, duration INTEGER, expiration INTEGER, trashed_date INTEGER, flags INTEGER)",
				"INSERT INTO voicemail VALUES(1, 100, 1600000000, 'x', '+15551234567', '+15551234567', 125, 0, 0, 0)",
				"INSERT INTO voicemail VALUES(2, 101, 1600000500, 'x', NULL, '+15559876543', 2, 0, 0, 0)",
				"INSERT INTO voicemail VALUES(3, 102, 1600001000, 'x', '+15551234567', '+15551234567', 7, 0, 0, 0)");
		// Five seconds of audio against a stored duration of 125, so the assertions show the
		// database value wins.
		tb.add("HomeDomain", "Library/Voicemail/1.amr", amr(250));
		tb.add("HomeDomain", "Library/Voicemail/2.amr", amr(100));
		tb.add("HomeDomain", "Library/Voicemail/Greeting.amr", amr(150));
		// The phone value is formatted differently from the voicemail sender, yet the page must
		// still name John for +15551234567.
		tb.addSql("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb",
				"CREATE TABLE ABPerson(ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Organization TEXT)",
				"CREATE TABLE ABMultiValue(UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, label INTEGER, value TEXT)",
				"INSERT INTO ABPerson VALUES(1, 'John', 'Appleseed', NULL)",
				"INSERT INTO ABMultiValue VALUES(1, 1, 3, 1, '+1 (555) 123-4567')");
		tb.addSql("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb",
				"CREATE TABLE ABThumbnailImage(record_id INTEGER, format INTEGER, data BLOB)");
		tb.write();
		return b;
	}

	/** Hands each Manifest.mbdb record to handleFile and syncs, as BackupLoader does. */
	long load(PDBVM vm) throws Exception {
		File b = backup();
		HashMap files = new HashMap(), keys = new HashMap();
		files.put("shaToKeys", keys);
		for (MBDB.Record r : MBDB.parseMBDB(b))
			vm.handleFile(files, r.path, new File(b, r.backupLocation()).getPath(), r.domain, null, r.flags, null, keys);
		// This date in milliseconds is the one the greeting takes.
		return vm.sync(files, TestBackup.deviceInfo(udid, 1700000000000L));
	}

	static ArrayList<PDBVM.VMMessage> messages(PDBVM vm, long did) throws Exception {
		ArrayList<PDBVM.VMMessage> l = new ArrayList<>();
		vm.queryFor("" + did, null, true, m -> l.add((PDBVM.VMMessage) m));
		return l;
	}

	@Test
	void syncStoresVoicemailsOnceAndThePageListsThem() throws Exception {
		PDBVM vm = new PDBVM();
		long did = load(vm);
		assertTrue(did > 0);
		ArrayList<PDBVM.VMMessage> l = messages(vm, did);
		// The three voicemails plus the greeting, which comes last.
		assertEquals(4, l.size());
		PDBVM.VMMessage a = l.get(0), greeting = l.get(3);
		assertEquals("+15551234567", a.name);
		// 1600000000 seconds from the row, now in milliseconds.
		assertEquals(1600000000000L, a.date.getTime());
		assertEquals(125, a.duration);
		assertArrayEquals(amr(250), Files.readAllBytes(a.associatedFiles().get(0).toPath()));
		assertEquals("+15559876543", l.get(1).name);
		assertEquals("Outgoing Greeting", greeting.name);
		assertEquals(1700000000000L, greeting.date.getTime());
		// No row gives the greeting a duration, so it comes from its file: 150 frames × 20 ms = 3
		// s.
		assertEquals(3, greeting.duration);

		// The same backup and udid yield the same did, with no duplicate messages.
		assertEquals(did, load(vm));
		assertEquals(4, messages(vm, did).size());

		Main.icons = Main.getIcons(Display.getDefault());
		SplitterVM w = new SplitterVM(Display.getDefault());
		w.updateWithPDB(vm);
		String html = Files.readString(w.writeConversationPage("" + did, "+15551234567", null).toPath());
		assertTrue(html.contains("Voicemails from John Appleseed"), html);
		// The stored 125 s is shown as 2 minutes 5 seconds.
		assertTrue(html.matches("(?s).*<a href=\"[^\"]*\\.mp3\"[^>]*>Click to Open</a><br/>2 Minutes, 05 Seconds.*"), html);
	}

	/** The window as Main builds and loads it: Export writes John's first voicemail (trial) with its audio copied into AudioFiles. */
	@Test
	void exportWritesThePageWithTheAudioBesideIt() throws Exception {
		backup();
		Display display = TestBackup.display();
		SplitterVM w = TestBackup.load(new SplitterVM(display), new PDBVM(), dir.getPath());
		w.myConvoList.setSelection(w.recipients.indexOf("+15551234567"));
		File out = new File(dir, "out/john.html");
		out.getParentFile().mkdirs();
		w.exportTo(out);
		String html = Files.readString(out.toPath());
		File[] audio = new File(out.getParentFile(), "AudioFiles").listFiles();
		// Only one audio file is copied, for the one message exported.
		assertEquals(1, audio.length);
		assertTrue(Files.readString(audio[0].toPath(), StandardCharsets.ISO_8859_1).startsWith("ID3"));
		assertTrue(html.contains("Voicemails from John Appleseed") && html.contains("<a href=\"AudioFiles/" + audio[0].getName() + "\"")
				&& html.contains("2 Minutes, 05 Seconds"), html);
		// John's 7-second voicemail stays off the page and is counted as hidden instead.
		assertFalse(html.contains("0 Minutes, 07 Seconds"), html);
		assertTrue(html.contains("1 more messages are hidden"), html);
		w.getShell().dispose();
	}

	@Test
	void deleteHidesAndUndeleteRestores() throws Exception {
		PDBVM vm = new PDBVM();
		long did = load(vm);
		// Index 1 is the voicemail from +15559876543.
		long uid = messages(vm, did).get(1).uid;
		// Given only the digits, this removes John's two voicemails; with the next call, only the
		// greeting is left.
		vm.deleteThread(did, "5551234567");
		vm.deleteMessage(uid, did);
		assertEquals(1, messages(vm, did).size());
		assertEquals("[Outgoing Greeting]", new MessagesDict(vm).getRecipientsForDevice("" + did).toString());
		// Syncing the backup again does not bring deleted messages back.
		load(vm);
		assertEquals(1, messages(vm, did).size());
		vm.undeleteDeleted();
		assertEquals(4, messages(vm, did).size());
	}

	/** A store that cannot be opened again is moved aside beside the one moved before, which is kept, and a fresh store opens. */
	@Test
	void aCorruptStoreIsMovedAsideKeepingTheEarlierOne() throws Exception {
		// The fresh store returned by openCorruptStore must still load the backup.
		assertTrue(load(TestBackup.openCorruptStore(dir, "DecipherVoiceBackup", "vm.sqlite", PDBVM::new)) > 0);
	}

	@Test
	void getAudioMakesATaggedMp3OrKeepsTheOriginal() throws Exception {
		PDBVM.VMMessage m = new PDBVM.VMMessage();
		m.date = new java.util.Date(1600000000000L);
		File in = new File(dir, "voicemail1.amr");
		Files.write(in.toPath(), amr(100));
		m.setAudio(in.getPath());
		// The non-ASCII letter checks that the artist frame is written in UTF-16.
		String mp3 = m.getAudio("John \u00c5ppleseed");
		// The MP3 is written beside the input, under the same base name.
		assertEquals(new File(dir, "voicemail1.mp3").getPath(), mp3);
		String b = Files.readString(new File(mp3).toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(b.startsWith("ID3"));
		for (String t : new String[] {"TPE1", utf16("John \u00c5ppleseed"), "TALB", utf16("Voice Mail"), "TYER", "2020", "APIC"})
			assertTrue(b.contains(t), t);

		File m4a = new File(dir, "voicemail2.m4a");
		// These bytes start an MP4 ftyp box rather than AMR, so getAudio returns the original path
		// and writes no MP3.
		Files.write(m4a.toPath(), new byte[] {0, 0, 0, 32, 'f', 't', 'y', 'p'});
		m.setAudio(m4a.getPath());
		assertEquals(m4a.getPath(), m.getAudio("John"));
		assertFalse(new File(dir, "voicemail2.mp3").exists());
	}
}
