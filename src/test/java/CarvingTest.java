import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deleted rows carved back out of SQLite files (secure delete off): text messages, notes and WhatsApp (always trial); and the message store. */
class CarvingTest {
	static final String ALICE = "+15551234567";

	@TempDir
	File dir;

	@BeforeAll
	static void fresh() throws Exception {
		// Runs once, so every test in this class shares the same store.
		TestBackup.freshAppData();
	}

	/** One backup of sms.db, joined as BackupLoader joins PDB: handleFile, sync, handleBackupLocation; returns the did. */
	long backup(PDB pdb, String udid, File smsDB, long date) throws Exception {
		TestBackup b = new TestBackup(new File(dir, "b" + date), null);
		File f = b.add("HomeDomain", "Library/SMS/sms.db", Files.readAllBytes(smsDB.toPath()));
		// files starts empty; handleFile fills it, and sync reads it.
		HashMap files = new HashMap(), info = TestBackup.deviceInfo(udid, date);
		pdb.handleFile(files, "Library/SMS/sms.db", f.getPath(), "HomeDomain", null, null, null, null);
		long did = pdb.sync(files, info);
		// Comes after sync because it needs the did that sync returns.
		pdb.handleBackupLocation(did, b.dir.getPath(), info);
		return did;
	}

	/** Recovered messages, then fragments. */
	static ArrayList<PDB.RecoveredMessage>[] recover(PDB pdb, long did) {
		pdb.loadDeviceInfo();
		return pdb.getLostMessagesForDevice("" + did, new PDB.LostMessageProgress() {
			public void progressTotal(int total) {}
			public void progressSelection(int sel) {}
		}, true);
	}

	static PDB.RecoveredMessage find(ArrayList<PDB.RecoveredMessage> l, String text) {
		// Throws instead of returning null, so the failure names the missing text.
		for (PDB.RecoveredMessage m : l) if (m.message.equals(text)) return m;
		throw new AssertionError(text + " not recovered");
	}

	@Test
	void deletedIos6MessagesComeBackByHandleAndThoseStillInTheLogAreMarkedAndOverflowTextAsFragment() throws Exception {
		PDB pdb = new PDB();
		String udid = "CARVE6";
		File db = TestBackup.sql(new File(dir, "sms.db"), "CREATE TABLE handle(ROWID INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, service TEXT)",
				"CREATE TABLE message(ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, text TEXT, handle_id INTEGER, service TEXT, account TEXT, date INTEGER, is_from_me INTEGER)",
				"INSERT INTO handle VALUES(1, '" + ALICE + "', 'SMS')",
				"INSERT INTO message VALUES(1, 'g1', 'kept message', 1, 'SMS', 'p:+15550000000', 400000000, 0), (2, 'g2', 'synced then deleted', 1, 'SMS', 'p:+15550000000', 400000060, 1)");
		// Rows 2 and 3 are deleted only after this first backup, so row 2 is in the main log and
		// row 3 never was.
		long did = backup(pdb, udid, db, 1450000000000L);
		// "too long for one page " is 22 characters; 300 copies make 6600, more than one 4096-byte
		// SQLite page holds.
		TestBackup.sql(db, "INSERT INTO message VALUES(3, 'g3', 'deleted before any sync \uD83D\uDE00', 1, 'SMS', 'p:+15550000000', 400000120, 0),"
						+ " (4, 'g4', '" + "too long for one page ".repeat(300) + "', 1, 'SMS', 'p:+15550000000', 400000180, 0)",
				"DELETE FROM message WHERE ROWID IN (2, 3, 4)");
		// A second backup of the same udid maps to the same did.
		assertEquals(did, backup(pdb, udid, db, 1460000000000L));

		ArrayList<PDB.RecoveredMessage>[] lists = recover(pdb, did);
		ArrayList<PDB.RecoveredMessage> l = lists[0];
		PDB.RecoveredMessage gone = find(l, "deleted before any sync \uD83D\uDE00"), synced = find(l, "synced then deleted");
		assertEquals(ALICE, gone.name);
		assertTrue(gone.incoming && !gone.inMainLog);
		// Dates count seconds from 2001: (400000120 + 978307200) * 1000 ms.
		assertEquals((400000120L + 978307200L) * 1000, gone.date.getTime());
		assertTrue(!synced.incoming && synced.inMainLog);
		// A row that was never deleted is not reported as recovered.
		assertFalse(l.stream().anyMatch(m -> m.message.equals("kept message")));
		// a row whose text ran into overflow pages has no whole record left: its text comes back as a fragment
		assertTrue(lists[1].stream().anyMatch(m -> m.message.contains("for one page too long for one page") && m.unknownIncoming));
		assertFalse(l.stream().anyMatch(m -> m.message.contains("too long")));
	}

	@Test
	void deletedIos5SmsAndIMessagesComeBackByAddress() throws Exception {
		PDB pdb = new PDB();
		File db = TestBackup.sql(new File(dir, "sms.db"),
				"CREATE TABLE message(ROWID INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, text TEXT, flags INTEGER, replace INTEGER, group_id INTEGER,"
						+ " madrid_handle TEXT, madrid_flags INTEGER, is_madrid INTEGER)",
				"INSERT INTO message VALUES(1, '" + ALICE + "', 1330000000, 'old sms reply', 3, 0, 1, NULL, 0, 0),"
						+ " (2, NULL, 351692920, 'old imessage', 0, 0, 2, 'bob@example.com', 12289, 1), (3, '" + ALICE + "', 1330000100, 'still here', 2, 0, 1, NULL, 0, 0)",
				"DELETE FROM message WHERE ROWID < 3");
		ArrayList<PDB.RecoveredMessage> l = recover(pdb, backup(pdb, "CARVE5", db, 1450000000000L))[0];
		PDB.RecoveredMessage sms = find(l, "old sms reply"), im = find(l, "old imessage");
		assertEquals(ALICE, sms.name);
		// flags 3 reads as sent.
		assertFalse(sms.incoming);
		// This SMS row's date is read as Unix seconds: 1330000000 gives 1330000000000 ms.
		assertEquals(1330000000000L, sms.date.getTime());
		assertEquals("bob@example.com", im.name);
		assertTrue(im.incoming);
		// Only the two deleted rows come back, not "still here".
		assertEquals(2, l.size());
	}

	/** The store that recovered messages go into: one that cannot be opened is set aside beside the one set aside before, which is kept. */
	@Test
	void aCorruptStoreIsSetAsideKeepingTheEarlierOne() throws Exception {
		TestBackup.openCorruptStore(dir, "DecipherTextBackup", "sms.sqlite", PDB::new);
	}

	/** A backup holding one SQLite file made by stmts, opened as ScavengerUI does; returns the titled page. */
	String page(ScavengerFileFilter ff, String domain, String path, String title, String... stmts) throws Exception {
		BackupLoader.getBackupPath(); // the program looks for backups first, which loads PDB and with it libdecipher
		TestBackup b = new TestBackup(dir, null);
		b.addSql(domain, path, stmts);
		return TestBackup.page(ff, b.open(ff), title);
	}

	@Test
	void deletedNotesPageShowsTheDeletedNotesOnlyEachApart() throws Exception {
		// rows are laid out from the page's end, so note 4, without its closing tag, comes first
		String html = page(new ScavengerFileFilter(), "HomeDomain", "Library/Notes/notes.sqlite", "Deleted Notes", "CREATE TABLE ZNOTEBODY (Z_PK INTEGER PRIMARY KEY, ZOWNER INTEGER, ZCONTENT TEXT)",
				"INSERT INTO ZNOTEBODY VALUES (1, 1, '<div>shopping list: eggs</div>'), (2, 2, '<div>the safe code is 4711</div>'),"
						+ " (3, 3, '<html><body>second draft</body></html>'), (4, 4, '<html><body>first draft')",
				"DELETE FROM ZNOTEBODY WHERE Z_PK > 1");
		assertTrue(html.contains("<div>the safe code is 4711</div>") && html.contains("<html><body>second draft</body></html>"), html);
		// A separator follows the unclosed first draft before the second draft starts.
		assertTrue(html.indexOf("<hr", html.indexOf("first draft")) < html.indexOf("second draft"), html);
		// Note 1 was not deleted, so it does not appear.
		assertFalse(html.contains("eggs"), html);
	}

	@Test
	void whatsAppDeletedDataPageShowsTheDeletedMessage() throws Exception {
		String html = page(new WhatsAppFileFilter(), WhatsAppFileFilter.WA_DOMAIN, WhatsAppFileFilter.WA_CHAT_STORAGE, "Deleted Message Data", "CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZISFROMME INTEGER, ZMESSAGEDATE, ZFROMJID TEXT, ZTEXT TEXT)",
				"INSERT INTO ZWAMESSAGE VALUES (1, 0, 400000000, '4915550001@s.whatsapp.net', 'Lunch - noon?'), (2, 0, 400000100, '4915550009@s.whatsapp.net', 'Still - here')",
				"DELETE FROM ZWAMESSAGE WHERE Z_PK = 1");
		// The page is always trial, so the message is cut to its start and followed by the
		// register prompt.
		assertTrue(html.contains("Possible incoming message data from: 4915550001@s.whatsapp.net</h4></div><div class=\"panel-body\">Lunch...please register"), html);
		// The surviving row from the other sender is not listed.
		assertFalse(html.contains("4915550009"), html);
	}
}
