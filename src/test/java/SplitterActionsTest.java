import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TEXTMESSAGE window's toolbar actions, run as the user runs them, on a backup written here (under Xvfb). */
public class SplitterActionsTest
{
	static final String FRIEND = "+15550001111", SHOP = "+15550002222";
	static final ResourceBundle res = Resources.getLocalizedStringsBundle();

	@TempDir
	static Path tmp;
	static Display display;
	static Splitter window;

	/** sms.db: FRIEND has 3 texts, a picture of 3 days ago and one of 2014, and a deleted row; SHOP has yesterday's text. */
	static void writeBackup(File root) throws Exception
	{
		long now = System.currentTimeMillis() / 1000 - 978307200L;
		File sms = new File(root, "sms.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + sms); Statement st = c.createStatement())
		{
			st.execute("PRAGMA secure_delete=OFF");
			st.execute("CREATE TABLE handle(ROWID INTEGER PRIMARY KEY, id TEXT)");
			st.execute("CREATE TABLE message(ROWID INTEGER PRIMARY KEY, guid TEXT, text TEXT, handle_id INTEGER, service TEXT, account TEXT, date INTEGER, is_from_me INTEGER)");
			st.execute("CREATE TABLE attachment(ROWID INTEGER PRIMARY KEY, guid TEXT, filename TEXT)");
			st.execute("CREATE TABLE message_attachment_join(message_id INTEGER, attachment_id INTEGER)");
			st.execute("INSERT INTO handle VALUES(1, '" + FRIEND + "'), (2, '" + SHOP + "')");
			PreparedStatement p = c.prepareStatement("INSERT INTO message(guid, text, handle_id, service, date, is_from_me) VALUES(?, ?, ?, 'iMessage', ?, 0)");
			Object[][] rows = {{"hello number 1", 1, 436500060L}, {"hello number 2", 1, 436500120L}, {"hello number 3", 1, 436500180L},
					{"Your order shipped", 2, now - 86400}, {"\uFFFC", 1, now - 3 * 86400}, {"\uFFFC", 1, 436500240L}, {"Zqxwv was deleted", 1, 436500300L}};
			for (int i = 0; i < rows.length; i++)
			{
				p.setString(1, "actions-" + i);
				p.setString(2, (String)rows[i][0]);
				p.setInt(3, (Integer)rows[i][1]);
				p.setLong(4, (Long)rows[i][2]);
				p.executeUpdate();
			}
			st.execute("INSERT INTO attachment VALUES(1, 'a1', '~/Library/SMS/Attachments/01/IMG_0001.JPG'), (2, 'a2', '~/Library/SMS/Attachments/02/IMG_0002.JPG')");
			st.execute("INSERT INTO message_attachment_join VALUES(5, 1), (6, 2)");
			st.execute("DELETE FROM message WHERE ROWID = 7");
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		TestBackup b = new TestBackup(new File(root, "backup"), null);
		b.add("HomeDomain", "Library/SMS/sms.db", Files.readAllBytes(sms.toPath()));
		b.add("MediaDomain", "Library/SMS/Attachments/01/IMG_0001.JPG", jpeg.toByteArray());
		b.add("MediaDomain", "Library/SMS/Attachments/02/IMG_0002.JPG", jpeg.toByteArray());
		b.write();
	}

	/** As SplitterTest: the window as Main builds and loads it, with the test backup selected. */
	@BeforeAll
	static void openWindow() throws Exception
	{
		writeBackup(tmp.toFile());
		display = Display.getDefault();
		Main.icons = Main.getIcons(display);
		window = new Splitter(display);
		PDB.dbFile().delete();
		// saved sms databases of earlier runs
		for (File f : PDB.decipherAppDirFile.listFiles())
			if (f.getName().equalsIgnoreCase(TestBackup.UDID))
				FileUtils.deleteDirectory(f);
		PDB pdb = new PDB();
		new BackupLoader(new LoadingDialog(display)).loadBackups(pdb, tmp.toString());
		window.updateWithPDB(pdb);
		window.updateWithDeviceInfo(pdb);
		window.refreshAllFromPDB();
		window.show();
		int row = 0;
		while (!TestBackup.UDID.equalsIgnoreCase((String)((Map)window.deviceInfoTable.get(window.sortedDevices.get(row))).get("udid")))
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

	static void until(BooleanSupplier done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			if (!display.readAndDispatch())
				Thread.sleep(10);
		assertTrue(done.getAsBoolean());
	}

	/** Runs action, then waits for a page (in charset) holding expected, and returns it. */
	static String page(Runnable action, String expected, Charset charset) throws Exception
	{
		window.pageFile = null;
		action.run();
		String[] text = {""};
		until(() -> {
			try
			{
				text[0] = window.pageFile == null ? "" : Files.readString(window.pageFile.toPath(), charset);
			}
			catch (Exception e)
			{
				return false;
			}
			return text[0].contains(expected);
		});
		return text[0];
	}

	static ToolItem tool(String text)
	{
		for (ToolItem i : ((ToolBar)window.getShell().getChildren()[0]).getItems())
			if (text.equals(i.getText()))
				return i;
		throw new AssertionError(text);
	}

	static void click(String toolText)
	{
		tool(toolText).notifyListeners(SWT.Selection, new Event());
	}

	/** Chooses a menu entry of a drop-down tool item, following the path of item texts. */
	static void choose(String toolText, String... path)
	{
		Menu m = (Menu)tool(toolText).getData();
		for (int k = 0; k < path.length; k++)
			for (MenuItem i : m.getItems())
				if (path[k].equals(i.getText()))
				{
					if (k < path.length - 1)
						m = i.getMenu();
					else
					{
						i.setSelection(true);
						i.notifyListeners(SWT.Selection, new Event());
					}
					break;
				}
	}

	static Shell shell(String title)
	{
		for (Shell s : display.getShells())
			if (s.getText().startsWith(title))
				return s;
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite c, Class<T> type, String text)
	{
		for (Control k : c.getChildren())
		{
			if (type.isInstance(k) && (text == null || (k instanceof Button ? ((Button)k).getText().trim() : k instanceof Text ? ((Text)k).getText() : "").contains(text)))
				return (T)k;
			T found = k instanceof Composite ? find((Composite)k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static void selectConversation(String other)
	{
		select(window.myConvoList, window.recipients.indexOf(other));
	}

	@Test
	void exportWritesThePageWithItsAttachmentsFolderOrCsvRows() throws Exception
	{
		selectConversation(FRIEND);
		File out = tmp.resolve("out").resolve("friend.html").toFile();
		out.getParentFile().mkdirs();
		window.exportTo(out);
		String html = Files.readString(out.toPath());
		File[] copied = new File(out.getParentFile(), "Attachments").listFiles();
		assertEquals(2, copied.length);
		assertTrue(html.contains("hello number 3<") && html.contains("<a href=\"Attachments/" + copied[0].getName() + "\">"), html);
		File csv = new File(out.getParentFile(), "friend.csv");
		window.exportTo(csv);
		String rows = Files.readString(csv.toPath());
		assertTrue(rows.contains(FRIEND + "," + res.getString("RECOVER_DELETED_RECV") + ",") && rows.contains(",hello number 3,"), rows);
	}

	@Test
	void deleteHidesAConversationAndRestoreBringsItBack() throws Exception
	{
		selectConversation(SHOP);
		click(res.getString("TOOLBAR_DELETE_TEXT"));
		assertFalse(window.recipients.contains(SHOP));
		assertEquals(1, window.myConvoList.getItemCount());
		choose(res.getString("TOOLBAR_PREFERENCES_TEXT"), res.getString("PREF_UNDELETE"));
		assertTrue(window.recipients.contains(SHOP));
		assertEquals(2, window.myConvoList.getItemCount());
	}

	@Test
	void sortOrdersConversationsByNameOrLatestMessage()
	{
		String sort = res.getString("TOOLBAR_SORT_TEXT");
		choose(sort, res.getString("SORT_BY_NAME"));
		assertEquals(FRIEND, window.recipients.get(0));
		choose(sort, res.getString("SORT_BY_DATE"));
		assertEquals(SHOP, window.recipients.get(0));
	}

	@Test
	void aBubbleColourRedrawsTheConversation() throws Exception
	{
		page(() -> selectConversation(SHOP), "Your order shipped", StandardCharsets.UTF_8);
		String red = page(() -> choose(res.getString("TOOLBAR_PREFERENCES_TEXT"), "Change Bubble Color", "Red"), "red_v.png", StandardCharsets.UTF_8);
		assertTrue(red.contains("Your order shipped"), red);
		assertEquals("red_v.png", Preferences.getPreferenceItem("IN_BUBBLE", null));
	}

	@Test
	void searchFindsAWord() throws Exception
	{
		click(res.getString("TOOLBAR_SEARCH_TEXT"));
		Shell s = shell(res.getString("SEARCH_TITLE"));
		Text field = find(s, Text.class, null);
		field.setText("shipped");
		String found = page(() -> field.notifyListeners(SWT.DefaultSelection, new Event()), "Your order shipped", StandardCharsets.UTF_8);
		assertTrue(found.contains(String.format(res.getString("SEARCH_RESULT_COUNT"), 1)) && !found.contains("hello number"), found);
		s.dispose();
	}

	@Test
	void photoSearchFindsThePictureOfTheLast31DaysOnly() throws Exception
	{
		String found = page(() -> click(res.getString("TOOLBAR_PHOTOS_TEXT")), String.format(res.getString("SEARCH_RESULT_COUNT"), 1), StandardCharsets.UTF_8);
		assertTrue(found.contains("<img class='att'"), found);
		shell(res.getString("PHOTO_SEARCH_TITLE")).dispose();
	}

	@Test
	void theLicenceDialogRefusesAMalformedCode() throws Exception
	{
		click(res.getString("REGISTER"));
		Shell dialog = shell("Unlock the Full");
		for (Control k : dialog.getChildren())
			if (k instanceof Text && (k.getStyle() & SWT.BORDER) != 0)
				((Text)k).setText("abc");
		find(dialog, Button.class, res.getString("REGISTER")).notifyListeners(SWT.Selection, new Event());
		Shell refused = shell(res.getString("REGISTER_NOT_A_CODE_TITLE"));
		assertNotNull(refused);
		assertNotNull(find(refused, Text.class, res.getString("REGISTER_NOT_A_CODE")));
		dialog.dispose();
	}

	@Test
	void recoveryShowsTheDeletedMessageAsAPageOrInTheOldWindow() throws Exception
	{
		String recover = res.getString("TOOLBAR_RECOVER_TEXT"), title = res.getString("RECOVER_DELETED_TITLE");
		Preferences.setBooleanPreferenceItem(Preferences.TM_USE_OLD_RECOVERY, false);
		// trial: only the first five characters
		page(() -> choose(recover, res.getString("RECOVER_MESSAGES")), "Zqxwv ...", StandardCharsets.UTF_16);
		choose(res.getString("TOOLBAR_PREFERENCES_TEXT"), res.getString("PREF_OLD_RECOVERY"));
		choose(recover, res.getString("RECOVER_MESSAGES"));
		until(() -> shell(title) != null && find(shell(title), Table.class, null) != null);
		Shell old = shell(title);
		assertTrue(find(old, Table.class, null).getItem(0).getText(3).startsWith("Zqxwv ..."));
		// adding recovered text to the conversations would show it whole: not in trial
		assertFalse(find(old, Button.class, res.getString("RECOVER_ADD_CHECKED")).isEnabled());
		old.dispose();
	}
}
