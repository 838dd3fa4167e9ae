/*
 * Writes SQLite message databases in two iPhone layouts, hands them to one shared PDB the way
 * BackupLoader does, syncs, and reads the result back through MessagesDict and PDB queries. The
 * iOS 6+ layout is kept in WAL mode so its rows exist only in the -wal file; an address book
 * supplies names and one attachment is copied into the app folder. Later tests search, delete,
 * purge, insert recovered messages, and check that a file without the message tables is refused.
 * Since the store persists across tests, each test syncs under its own device id.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The text-message store: iPhone sms.db files fed through PDB.handleFile/sync, read back as the program reads them. */
public class PDBSyncTest
{
	/**
	 * Group threads are keyed by their members joined with a bar, so GROUP names the chat holding
	 * both handles.
	 */
	static final String ALICE = "+15551234567", BOB = "bob@example.com", GROUP = ALICE + "|" + BOB;
	/**
	 * Starts with the JPEG start-of-image marker; tests compare copied attachments with these
	 * bytes.
	 */
	static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3};

	@TempDir
	static Path tmp;
	/**
	 * Shared by every test: the store is opened once after freshAppData, so rows from one test
	 * stay visible to the next.
	 */
	static PDB pdb;
	static MessagesDict dict;

	@BeforeAll
	static void open() throws Exception
	{
		TestBackup.freshAppData();
		pdb = new PDB();
		dict = new MessagesDict(pdb);
	}

	static File db(String name, String... sql) throws Exception
	{
		return TestBackup.sql(new File(tmp.toFile(), name), sql);
	}

	/** Hands the files (backup path → file) to PDB as BackupLoader does, then syncs; returns the did. */
	static long sync(String udid, Map<String, File> files) throws Exception
	{
		HashMap fileMap = new HashMap();
		for (Map.Entry<String, File> e : files.entrySet())
			pdb.handleFile(fileMap, e.getKey(), e.getValue().getPath(), e.getKey().startsWith("Library/SMS/") && !e.getKey().contains("sms.db") ? "MediaDomain" : "HomeDomain", null, null, null, null);
		// Returns the new device id, or a negative value when the backup is refused.
		return pdb.sync(fileMap, TestBackup.deviceInfo(udid, 1450000000000L));
	}

	static String addressBook = "CREATE TABLE ABPerson(ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Organization TEXT)";

	/** An iOS 6+ sms.db kept in WAL mode (its rows only in sms.db-wal), an address book and one attachment. */
	static Map<String, File> ios9Backup(String tag) throws Exception
	{
		File dir = new File(tmp.toFile(), tag);
		dir.mkdirs();
		Map<String, File> files = new java.util.LinkedHashMap<>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "sms.db")); Statement st = c.createStatement())
		{
			// the main file must not be empty, or SQLite drops the WAL beside it
			st.execute("CREATE TABLE handle(ROWID INTEGER PRIMARY KEY, id TEXT, service TEXT)");
			// WAL is switched on only after a table exists, so the main file has content for the
			// log to sit beside.
			st.execute("PRAGMA journal_mode=WAL");
			for (String s : new String[] {
					"CREATE TABLE message(ROWID INTEGER PRIMARY KEY, guid TEXT, text TEXT, handle_id INTEGER, service TEXT, account TEXT, date INTEGER, is_from_me INTEGER)",
					"CREATE TABLE chat(ROWID INTEGER PRIMARY KEY, guid TEXT, chat_identifier TEXT)",
					"CREATE TABLE chat_handle_join(chat_id INTEGER, handle_id INTEGER)",
					"CREATE TABLE chat_message_join(chat_id INTEGER, message_id INTEGER)",
					"CREATE TABLE attachment(ROWID INTEGER PRIMARY KEY, guid TEXT, filename TEXT)",
					"CREATE TABLE message_attachment_join(message_id INTEGER, attachment_id INTEGER)",
					"INSERT INTO handle VALUES(1, '" + ALICE + "', 'iMessage'), (2, '" + BOB + "', 'iMessage')",
					"INSERT INTO chat VALUES(1, 'c1', '" + ALICE + "'), (2, 'c2', 'chat123')",
					"INSERT INTO chat_handle_join VALUES(1, 1), (2, 1), (2, 2)",
					"INSERT INTO message VALUES(1, 'g1', 'Hi \uD83D\uDE00 there', 1, 'iMessage', 'e:me@example.com', 400000000, 0),"
							+ " (2, 'g2', 'see you', 1, 'SMS', 'p:+15550000000', 400000060000000000, 1),"
							+ " (3, 'g3', 'group hello \uFFFC', 2, 'iMessage', 'e:me@example.com', 400000120, 0),"
							+ " (4, 'g4', NULL, 0, 'iMessage', NULL, 400000180, 1)",
					"INSERT INTO chat_message_join VALUES(1, 1), (1, 2), (2, 3), (1, 4)",
					"INSERT INTO attachment VALUES(1, 'a1', '~/Library/SMS/Attachments/ab/01/a1/IMG_0001.JPG')",
					"INSERT INTO message_attachment_join VALUES(3, 1)"})
				st.execute(s);
			// copied while the connection is open, so the messages are still in the WAL only
			for (String n : new String[] {"sms.db", "sms.db-wal"})
				files.put("Library/SMS/" + n, Files.copy(new File(dir, n).toPath(), new File(dir, "copy-" + n).toPath()).toFile());
		}
		// The stored path equals the attachment's filename without its leading tilde, so sync can
		// match the row to this file.
		files.put("Library/SMS/Attachments/ab/01/a1/IMG_0001.JPG", Files.write(new File(dir, "img").toPath(), JPEG).toFile());
		// Person 1's number is written with spaces and brackets, yet it must map to ALICE; person
		// 2 has only an organization, which serves as the name.
		files.put("Library/AddressBook/AddressBook.sqlitedb", db(tag + "-ab", addressBook,
				"CREATE TABLE ABMultiValue(UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, identifier INTEGER, label INTEGER, value TEXT)",
				"INSERT INTO ABPerson VALUES(1, 'Alice', 'Smith', NULL), (2, NULL, NULL, 'Acme')",
				"INSERT INTO ABMultiValue VALUES(1, 1, 3, 0, 1, '+1 (555) 123-4567'), (2, 2, 4, 0, 1, '" + BOB + "')"));
		files.put("Library/AddressBook/AddressBookImages.sqlitedb", db(tag + "-abi",
				"CREATE TABLE ABThumbnailImage(ROWID INTEGER PRIMARY KEY, record_id INTEGER, format INTEGER, data BLOB)",
				"INSERT INTO ABThumbnailImage VALUES(1, 1, 0, X'FFD8FFE0')"));
		return files;
	}

	static List<PDB.Message> thread(long did, String who)
	{
		List<PDB.Message> l = new ArrayList<>();
		// The iterator is closed after use, as it holds store resources.
		MessagesDict.ResourceIterator<PDB.Message> it = dict.getMsgItrForRecipientAndDevice(who, "" + did, true);
		while (it.hasNext())
			l.add(it.next());
		it.close();
		return l;
	}

	static int attachmentFileCount()
	{
		// Counts copied attachments by their attach file prefix in the app folder; a second import
		// must not add another.
		return PDB.decipherAppDirFile.list((d, n) -> n.startsWith("attach")).length;
	}

	@Test
	void ios6LayoutImportsThreadsGroupsNamesAndAttachmentsOnce() throws Exception
	{
		Map<String, File> backup = ios9Backup("ios9");
		int attachBefore = attachmentFileCount();
		// WAL rows imported: one thread per chat, names from the address book, a group named by
		// both members joined with a comma.
		long did = sync("IOS9DEVICE", backup);
		assertTrue(did > 0);
		assertEquals(new TreeSet<>(Arrays.asList(ALICE, GROUP)), new TreeSet<>(dict.getRecipientsForDevice("" + did)));
		assertEquals("Alice Smith", MessagesDict.lookupNameForContact("" + did, ALICE, false));
		assertEquals("Alice Smith, Acme", MessagesDict.lookupNameForContact("" + did, GROUP, false));

		List<PDB.Message> alice = thread(did, ALICE);
		// Chat 1 holds messages 1, 2 and 4, yet only two arrive, since message 4 has no text and
		// no attachment.
		assertEquals(2, alice.size());
		assertEquals("Hi \uD83D\uDE00 there", alice.get(0).message);
		assertTrue(alice.get(0).incoming);
		assertFalse(alice.get(1).incoming);
		// 400000060 seconds after the 2001 reference plus 978307200 gives Unix seconds; times 1000
		// gives milliseconds.
		assertEquals((400000060L + 978307200L) * 1000, alice.get(1).date.getTime());
		assertEquals(PDB.Message.MessageService.SMS, alice.get(1).service);

		PDB.Message group = thread(did, GROUP).get(0);
		assertEquals(BOB, group.chat_sender);
		assertArrayEquals(JPEG, Files.readAllBytes(new File(group.picture).toPath()));
		assertEquals(attachBefore + 1, attachmentFileCount());

		// a second sync of the same backup adds neither rows nor files
		assertEquals(did, sync("IOS9DEVICE", ios9Backup("ios9again")));
		assertEquals(2, thread(did, ALICE).size());
		assertEquals(1, thread(did, GROUP).size());
		assertEquals(attachBefore + 1, attachmentFileCount());
	}

	@Test
	void ios5LayoutImportsSmsIMessagesGroupsAndParts() throws Exception
	{
		File dir = new File(tmp.toFile(), "ios5");
		dir.mkdirs();
		Map<String, File> files = new java.util.LinkedHashMap<>();
		files.put("Library/SMS/sms.db", db("ios5.db",
				"CREATE TABLE message(ROWID INTEGER PRIMARY KEY, address TEXT, date INTEGER, text TEXT, flags INTEGER, group_id INTEGER,"
						+ " is_madrid INTEGER, madrid_handle TEXT, madrid_flags INTEGER, madrid_account TEXT)",
				"CREATE TABLE group_member(ROWID INTEGER PRIMARY KEY, group_id INTEGER, address TEXT)",
				"CREATE TABLE msg_pieces(ROWID INTEGER PRIMARY KEY, message_id INTEGER, data BLOB, part_id INTEGER, content_type TEXT)",
				"INSERT INTO group_member VALUES(1, 1, '" + ALICE + "'), (2, 2, '" + ALICE + "'), (3, 2, '+15559876543')",
				"INSERT INTO message VALUES(1, '" + ALICE + "', 1330000000, 'sms in', 2, 1, 0, NULL, 0, NULL),"
						+ " (2, '" + ALICE + "', 1330000060, 'sms out', 3, 1, 0, NULL, 0, NULL),"
						+ " (3, NULL, 351692920, 'imessage in', 0, 0, 1, '" + BOB + "', 12289, 'e:me@example.com'),"
						+ " (4, '+15559876543', 1330000200, NULL, 2, 2, 0, NULL, 0, NULL)",
				"INSERT INTO msg_pieces VALUES(1, 4, CAST('mms text' AS BLOB), 0, 'text/plain'), (2, 4, NULL, 1, 'image/jpeg')"));
		// The part file name joins message 4 and part 1 of its image piece.
		files.put("Library/SMS/Parts/0a/4-1.jpg", Files.write(new File(dir, "part").toPath(), JPEG).toFile());
		long did = sync("IOS5DEVICE", files);
		assertTrue(did > 0);
		List<PDB.Message> alice = thread(did, ALICE);
		assertEquals(Arrays.asList("sms in", "sms out"), Arrays.asList(alice.get(0).message, alice.get(1).message));
		assertEquals(Arrays.asList(true, false), Arrays.asList(alice.get(0).incoming, alice.get(1).incoming));
		assertEquals(1330000000000L, alice.get(0).date.getTime());
		PDB.Message im = thread(did, BOB).get(0);
		assertTrue(im.incoming);
		assertEquals(PDB.Message.MessageService.iMessage, im.service);
		assertEquals((351692920L + 978307200L) * 1000, im.date.getTime());
		// Group 2's members give the thread key, and the text comes from the text/plain piece.
		PDB.Message mms = thread(did, ALICE + "|+15559876543").get(0);
		assertEquals("mms text", mms.message);
		assertEquals("+15559876543", mms.chat_sender);
		assertArrayEquals(JPEG, Files.readAllBytes(new File(mms.picture).toPath()));
	}

	@Test
	void searchDeleteAndPurge() throws Exception
	{
		long did = sync("DELETEDEVICE", ios9Backup("del"));
		List<PDB.Message> all = new ArrayList<>();
		pdb.queryFor("" + did, null, true, all::add);
		// Three messages: message 4 of the WAL backup is never imported.
		assertEquals(3, all.size());
		ArrayList<MessagesDict.SearchResult> found = pdb.Search("\uD83D\uDE00");
		// The shared store may hold the same emoji from other tests' devices, so results are
		// narrowed to this one.
		found.removeIf(r -> !r.m.device.equals("" + did));
		assertEquals(1, found.size());
		assertEquals(ALICE, found.get(0).partyName);

		pdb.deleteMessage(thread(did, ALICE).get(0).uid, did);
		assertEquals(1, thread(did, ALICE).size());
		// After deleteMessage the row still exists and counts with last argument 1; only
		// purgeDeleted removes it, so the count with -1 falls to zero.
		assertEquals(1, pdb.count("" + did, ALICE, "Hi \uD83D\uDE00 there", 400000000L, 1));
		pdb.purgeDeleted();
		assertEquals(0, pdb.count("" + did, ALICE, "Hi \uD83D\uDE00 there", 400000000L, -1));
		// a number's thread goes, the group it is in stays (restore: SplitterTest)
		pdb.deleteThread(did, ALICE);
		assertEquals(Arrays.asList(GROUP), dict.getRecipientsForDevice("" + did));
	}

	@Test
	void recoveredMessagesAreInsertedOnceAndCounted() throws Exception
	{
		long did = sync("RECOVERDEVICE", ios9Backup("rec"));
		PDB.RecoveredMessage r = new PDB.RecoveredMessage();
		r.device = "" + did;
		r.name = ALICE;
		r.message = "lost \uD83D\uDE00";
		r.realDate = 400000300L;
		r.incoming = true;
		assertEquals(0, pdb.count(r.device, ALICE, r.message, r.realDate, -1));
		// The same recovered message is passed twice, yet one row results.
		pdb.insertMessages(new ArrayList<>(Arrays.asList(r, r)));
		assertEquals(1, pdb.count(r.device, ALICE, r.message, r.realDate, 1));
		assertEquals(0, pdb.count(r.device, ALICE, r.message, r.realDate, 0));
		List<PDB.Message> alice = thread(did, ALICE);
		assertEquals(3, alice.size());
		// The recovered date falls after the thread's other two, so it sorts last.
		assertEquals("lost \uD83D\uDE00", alice.get(2).message);
	}

	@Test
	void aFileThatIsNotAMessageDatabaseIsRefused() throws Exception
	{
		Map<String, File> files = new HashMap<>();
		files.put("Library/SMS/sms.db", db("notsms.db", "CREATE TABLE other(x)"));
		int devices = pdb.countDevices();
		// A database without the message tables must be refused without adding a device.
		assertTrue(sync("NOTSMSDEVICE", files) < 0);
		assertEquals(devices, pdb.countDevices());
	}
}
