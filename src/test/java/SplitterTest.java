import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TEXTMESSAGE window as Main builds it, fed from a backup written here (runs under Xvfb). */
public class SplitterTest
{
	static final String UDID = TestBackup.UDID.toUpperCase();
	static final String FRIEND = "+15550001111", SHOP = "+15550002222";

	@TempDir
	static Path tmp;
	static Display display;
	static Splitter window;

	/** An unencrypted backup (TestBackup) whose sms.db holds 13 messages in two threads. */
	static void writeBackup(File root) throws Exception
	{
		File sms = new File(root, "sms.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + sms); Statement st = c.createStatement())
		{
			st.execute("CREATE TABLE handle(ROWID INTEGER PRIMARY KEY, id TEXT)");
			st.execute("CREATE TABLE message(ROWID INTEGER PRIMARY KEY, guid TEXT, text TEXT, handle_id INTEGER, service TEXT, account TEXT, date INTEGER, is_from_me INTEGER)");
			st.execute("INSERT INTO handle VALUES(1, '" + FRIEND + "'), (2, '" + SHOP + "')");
			PreparedStatement p = c.prepareStatement("INSERT INTO message(guid, text, handle_id, service, date, is_from_me) VALUES(?, ?, ?, ?, ?, ?)");
			for (int i = 1; i <= 13; i++)
			{
				p.setString(1, "splitter-test-" + i);
				p.setString(2, i == 13 ? "Your order shipped" : "hello number " + i);
				p.setInt(3, i == 13 ? 2 : 1);
				p.setString(4, i == 13 ? "SMS" : "iMessage");
				p.setLong(5, 436500000L + i * 60);
				p.setInt(6, i % 2);
				p.executeUpdate();
			}
		}
		TestBackup b = new TestBackup(new File(root, "backup"), null);
		b.add("HomeDomain", "Library/SMS/sms.db", Files.readAllBytes(sms.toPath()));
		b.write();
	}

	/** Builds and loads the window the way Main does: loader, updateWithPDB/DeviceInfo, refresh, show. */
	@BeforeAll
	static void openWindow() throws Exception
	{
		writeBackup(tmp.toFile());
		display = Display.getDefault();
		Main.icons = Main.getIcons(display);
		window = new Splitter(display);
		PDB.dbFile().delete();
		PDB pdb = new PDB();
		new BackupLoader(new LoadingDialog(display)).loadBackups(pdb, tmp.toString());
		window.updateWithPDB(pdb);
		window.updateWithDeviceInfo(pdb);
		window.refreshAllFromPDB();
		window.show();
		int row = 0;
		while (!UDID.equals(((Map)window.deviceInfoTable.get(window.sortedDevices.get(row))).get("udid")))
			row++;
		select(window.myBackupsList, row);
	}

	@AfterAll
	static void close()
	{
		window.getShell().dispose();
	}

	static void select(Table t, int row)
	{
		t.setSelection(row);
		Event e = new Event();
		e.item = t.getItem(row);
		t.notifyListeners(SWT.Selection, e);
	}

	@Test
	void listsDeviceAndConversationsAndShowsATrialLimitedConversation() throws Exception
	{
		String deviceRow = window.myBackupsList.getSelection()[0].getText();
		assertTrue(deviceRow.startsWith("Test iPhone\nLast Backup: ") && deviceRow.endsWith("\niOS 9.3"), deviceRow);
		assertEquals(2, window.myConvoList.getItemCount());
		// newest conversation first
		assertEquals(SHOP, window.myConvoList.getItem(0).getText());
		assertEquals(FRIEND, window.myConvoList.getItem(1).getText());

		window.pageFile = null;
		select(window.myConvoList, 1);
		for (long end = System.currentTimeMillis() + 20000; window.pageFile == null && System.currentTimeMillis() < end;)
			if (!display.readAndDispatch())
				Thread.sleep(10);
		String page = Files.readString(window.pageFile.toPath());
		assertTrue(page.contains("class='header'>" + FRIEND), page);
		// trial: the first 10 of 12 messages, oldest first, then the upgrade link
		assertTrue(page.contains("hello number 1<") && page.contains("hello number 10<"), page);
		assertFalse(page.contains("hello number 11"), page);
		assertTrue(page.contains("2 more messages are hidden") && page.contains("href=\"upgrade://" + UDID + "\""), page);
		assertTrue(page.contains("<div class='in'>hello number 2<") && page.contains("<div class='out'>hello number 1<"), page);
	}

	@Test
	void upgradeLinkOpensTheLicenceDialogAndKeepsThePage()
	{
		LocationEvent ev = new LocationEvent(window.myBrowser);
		ev.location = "upgrade://" + UDID;
		ev.doit = true;
		window.handleLink(ev);
		assertFalse(ev.doit);
		Shell dialog = null;
		for (Shell s : display.getShells())
			if (s.getText().startsWith("Unlock the Full"))
				dialog = s;
		assertNotNull(dialog, "the trial's upgrade link opens the licence dialog");
		dialog.dispose();
	}

	@Test
	void aPictureShowsItsThumbnailLinkingToTheAttachment() throws Exception
	{
		File pic = Files.write(tmp.resolve("IMG_0001.jpg"), new byte[] {1}).toFile();
		File thumb = Files.write(tmp.resolve("preview1.png"), new byte[] {1}).toFile();
		PDB.Message m = new PDB.Message();
		m.picture = pic.getPath();
		m.preview = thumb.getPath();
		m.incoming = true;
		m.date = new Date();
		StringWriter w = new StringWriter();
		window.writeHTMLMessage(m, w, null, null, DateFormat.getDateInstance(), FRIEND, new HashMap<String,String>());
		assertTrue(w.toString().contains("<div class='in'><a href=\"" + Util.internalUrl(pic.getPath()) + "\"><img class='att' src=\"" + Util.fileUrl(thumb.getPath()) + "\"/></a>"), w.toString());
	}
}
