/*
 * Drives the text-message window as the user would: a backup with an sms.db and attachments is
 * written to the default backup folder, Main's window loads it, and each test clicks tool items,
 * menus and links and then reads the HTML page the window writes. page clears the window's page
 * file, runs an action and polls the event loop until the new page holds an expected string; idle
 * waits out progress dialogs. Tests share one window and store, so each starts from what earlier
 * ones left. Covers listing, trial limits, pictures, export, delete and restore, sorting, colours,
 * search, licensing and recovery of deleted rows and attachments.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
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

/** The TEXTMESSAGE window as Main builds it, on a backup written here, used as the user uses it (under Xvfb). */
public class SplitterTest
{
	/**
	 * The upgrade link carries the device id in upper case, so expectations use this form.
	 */
	static final String UDID = TestBackup.UDID.toUpperCase();
	static final String FRIEND = "+15550001111", SHOP = "+15550002222", LONG = "+15550003333";
	/**
	 * Tool items and dialogs are found by their localized texts, so the same bundle supplies them
	 * here.
	 */
	static final ResourceBundle res = Resources.getLocalizedStringsBundle();

	@TempDir
	static Path tmp;
	static Display display;
	static Splitter window;
	static long now;

	/** sms.db: FRIEND has 3 texts, a picture of 3 days ago and one of 2014, two deleted rows and a deleted attachment; SHOP has yesterday's text;
	 *  LONG has 12 texts of 2014, sent and received in turn. Then the window as Main builds and loads it, the backup selected. */
	@BeforeAll
	static void openWindow() throws Exception
	{
		TestBackup.freshAppData();
		// Current time in seconds since the 2001 reference, matching sms.db dates.
		now = System.currentTimeMillis() / 1000 - 978307200L;
		// Rows get ROWIDs 1 to 8 in order: 5 is a picture of three days ago, 6 an older picture,
		// and 7 and 8 are deleted below so only recovery can show them.
		StringBuilder rows = new StringBuilder("INSERT INTO message(handle_id, text, date, is_from_me) VALUES(1, 'hello number 1', 436500060, 0),"
				+ " (1, 'hello number 2', 436500120, 0), (1, 'hello number 3', 436500180, 0), (2, 'Your order shipped', " + (now - 86400) + ", 0),"
				+ " (1, '\uFFFC', " + (now - 3 * 86400) + ", 0), (1, '\uFFFC', 436500240, 0), (1, 'Zqxwv was deleted', 436500300, 0), (1, 'Vwxyz was deleted too', 436500000, 0)");
		// Odd i gives is_from_me 1: note 1 is sent and note 2 received, which the page's out and
		// in classes check.
		for (int i = 1; i <= 12; i++)
			rows.append(", (3, 'note " + i + "', " + (436400000 + i * 60) + ", " + i % 2 + ")");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// in the default backup folder, whose name holds backslashes here
		File backups = new File(BackupLoader.getBackupPath());
		FileUtils.deleteDirectory(backups);
		TestBackup b = new TestBackup(new File(backups, TestBackup.UDID), null);
		b.addSql("HomeDomain", "Library/SMS/sms.db",
				"CREATE TABLE handle(ROWID INTEGER PRIMARY KEY, id TEXT)",
				"CREATE TABLE message(ROWID INTEGER PRIMARY KEY, guid TEXT, text TEXT, handle_id INTEGER, service TEXT, account TEXT, date INTEGER, is_from_me INTEGER)",
				"CREATE TABLE attachment(ROWID INTEGER PRIMARY KEY, guid TEXT, filename TEXT)",
				"CREATE TABLE message_attachment_join(message_id INTEGER, attachment_id INTEGER)",
				"INSERT INTO handle VALUES(1, '" + FRIEND + "'), (2, '" + SHOP + "'), (3, '" + LONG + "')",
				rows.toString(),
				"UPDATE message SET guid = 'g' || ROWID, service = 'iMessage'",
				"INSERT INTO attachment VALUES(1, 'a1', '~/Library/SMS/Attachments/01/IMG_0001.JPG'), (2, 'a2', '~/Library/SMS/Attachments/02/IMG_0002.JPG')",
				"INSERT INTO message_attachment_join VALUES(5, 1), (6, 2)",
				"DELETE FROM message WHERE ROWID IN (7, 8)");
		b.add("MediaDomain", "Library/SMS/Attachments/01/IMG_0001.JPG", jpeg.toByteArray());
		b.add("MediaDomain", "Library/SMS/Attachments/02/IMG_0002.JPG", jpeg.toByteArray());
		// a deleted attachment, which sms.db no longer names
		b.add("MediaDomain", "Library/SMS/Attachments/03/IMG_0003.JPG", jpeg.toByteArray());
		b.write();

		display = TestBackup.display();
		window = TestBackup.load(new Splitter(display), new PDB(), backups.getPath());
	}

	@AfterAll
	static void close()
	{
		window.getShell().dispose();
	}

	/** Waits while a progress dialog is up: the user cannot act then (and the store is busy). */
	static void idle() throws Exception
	{
		TestBackup.until(display, () -> {
			for (Shell s : display.getShells())
				if (s.isVisible() && Main.fetchPBFromLoading(s) != null)
					return false;
			return true;
		});
	}

	/** Runs action, then waits for a page (in charset) holding expected, and returns it. */
	static String page(Runnable action, String expected, Charset charset) throws Exception
	{
		// Cleared first so a page written before the action cannot satisfy the wait.
		window.pageFile = null;
		action.run();
		String[] text = {""};
		TestBackup.until(display, () -> {
			try
			{
				// The file may be missing or half written; a failed read just polls again.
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
		// The toolbar is the shell's first child.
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
		// A drop-down tool item keeps its menu as its data; each path entry but the last opens a
		// submenu.
		Menu m = (Menu)tool(toolText).getData();
		for (int k = 0; k < path.length; k++)
			for (MenuItem i : m.getItems())
				if (path[k].equals(i.getText()))
				{
					if (k < path.length - 1)
						m = i.getMenu();
					else
					{
						// Selection is set before the event, since radio and check handlers read
						// it.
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
			// Only Buttons and Texts can match a given text; with null text, the first control of
			// the type is taken, searching depth first.
			if (type.isInstance(k) && (text == null || (k instanceof Button ? ((Button)k).getText().trim() : k instanceof Text ? ((Text)k).getText() : "").contains(text)))
				return (T)k;
			T found = k instanceof Composite ? find((Composite)k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Whether the control's pixels on the screen hold more than one colour. */
	static boolean drawn(Control c)
	{
		// The bounds are mapped to display coordinates, because copyArea on a display GC reads the
		// screen.
		Rectangle r = display.map(c.getParent(), null, c.getBounds());
		Image img = new Image(display, r.width, r.height);
		GC gc = new GC(display);
		gc.copyArea(img, r.x, r.y);
		gc.dispose();
		ImageData data = img.getImageData();
		img.dispose();
		for (int x = 0; x < r.width; x++)
			for (int y = 0; y < r.height; y++)
				if (data.getPixel(x, y) != data.getPixel(0, 0))
					return true;
		return false;
	}

	static void selectConversation(String other) throws Exception
	{
		// The convo list's rows follow window.recipients, so its index picks the row.
		TestBackup.select(window.myConvoList, window.recipients.indexOf(other));
		idle();
	}

	static String conversation(String other, String expected) throws Exception
	{
		return page(() -> TestBackup.select(window.myConvoList, window.recipients.indexOf(other)), expected, StandardCharsets.UTF_8);
	}

	@Test
	void listsDeviceAndConversationsAndShowsATrialLimitedConversation() throws Exception
	{
		String deviceRow = window.myBackupsList.getSelection()[0].getText();
		assertTrue(deviceRow.startsWith("Test iPhone\nLast Backup: ") && deviceRow.endsWith("\niOS 9.3"), deviceRow);
		// SHOP's text from yesterday is newest, FRIEND's three-day-old picture next, LONG's older
		// notes last.
		assertEquals(3, window.myConvoList.getItemCount());
		// newest conversation first
		assertEquals(SHOP, window.myConvoList.getItem(0).getText());
		assertEquals(FRIEND, window.myConvoList.getItem(1).getText());
		assertEquals(LONG, window.myConvoList.getItem(2).getText());

		// The less-than sign keeps note 1 from matching note 10, 11 or 12.
		String page = conversation(LONG, "note 1<");
		assertTrue(page.contains("class='header'>" + LONG), page);
		// trial: the first 10 of 12 messages, oldest first, then the upgrade link
		assertTrue(page.contains("note 1<") && page.contains("note 10<"), page);
		assertFalse(page.contains("note 11"), page);
		// 12 messages less 10 shown leaves 2 hidden.
		assertTrue(page.contains("2 more messages are hidden") && page.contains("href=\"upgrade://" + UDID + "\""), page);
		assertTrue(page.contains("<div class='in'>note 2<") && page.contains("<div class='out'>note 1<"), page);
		// a date from 2016 on (seconds since 2001) shows as itself
		String shop = conversation(SHOP, "Your order shipped");
		// Yesterday's date turned into Unix milliseconds and formatted with the default locale's
		// medium date and short time.
		String yesterday = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date((now - 86400 + 978307200L) * 1000));
		assertTrue(shop.contains("<div class='date'>" + yesterday), shop);
	}

	@Test
	void aPictureShowsItsThumbnailAndExportCopiesItOrWritesCsvRows() throws Exception
	{
		String shown = conversation(FRIEND, "hello number 3<");
		// The picture links to its copied attach file and shows a zdmthumb thumbnail.
		assertTrue(shown.matches("(?s).*<div class='in'><a href=\"display:[^\"]+attach[^\"]+\\.JPG\"><img class='att' src=\"file://[^\"]+zdmthumb[^\"]+\"/></a>.*"), shown);
		File out = tmp.resolve("out").resolve("friend.html").toFile();
		out.getParentFile().mkdirs();
		window.exportTo(out);
		String html = Files.readString(out.toPath());
		// FRIEND's two pictures, rows 5 and 6, both copy into Attachments.
		File[] copied = new File(out.getParentFile(), "Attachments").listFiles();
		assertEquals(2, copied.length);
		assertTrue(html.contains("hello number 3<") && html.contains("<a href=\"Attachments/" + copied[0].getName() + "\">"), html);
		File csv = new File(out.getParentFile(), "friend.csv");
		window.exportTo(csv);
		String rows = Files.readString(csv.toPath());
		// CSV export is picked by the .csv file name and writes one row per message with party,
		// direction and text.
		assertTrue(rows.contains(FRIEND + "," + res.getString("RECOVER_DELETED_RECV") + ",") && rows.contains(",hello number 3,"), rows);
	}

	@Test
	void deleteHidesAConversationAndRestoreBringsItBack() throws Exception
	{
		selectConversation(SHOP);
		click(res.getString("TOOLBAR_DELETE_TEXT"));
		assertFalse(window.recipients.contains(SHOP));
		assertEquals(2, window.myConvoList.getItemCount());
		// Undelete restores the hidden conversation to list and recipients.
		choose(res.getString("TOOLBAR_PREFERENCES_TEXT"), res.getString("PREF_UNDELETE"));
		assertTrue(window.recipients.contains(SHOP));
		assertEquals(3, window.myConvoList.getItemCount());
	}

	@Test
	void sortOrdersConversationsByNameOrLatestMessage() throws Exception
	{
		String sort = res.getString("TOOLBAR_SORT_TEXT");
		// By name, FRIEND's number sorts first; by date, SHOP's newest message does.
		choose(sort, res.getString("SORT_BY_NAME"));
		assertEquals(FRIEND, window.recipients.get(0));
		choose(sort, res.getString("SORT_BY_DATE"));
		assertEquals(SHOP, window.recipients.get(0));
		idle();
	}

	@Test
	void aBubbleColourRedrawsTheConversation() throws Exception
	{
		conversation(SHOP, "Your order shipped");
		// The colour choice rewrites the page with the red bubble image and saves it as the
		// IN_BUBBLE preference.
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
		// DefaultSelection is what pressing Enter in the field sends.
		String found = page(() -> field.notifyListeners(SWT.DefaultSelection, new Event()), "Your order shipped", StandardCharsets.UTF_8);
		assertTrue(found.contains(String.format(res.getString("SEARCH_RESULT_COUNT"), 1)) && !found.contains("hello number"), found);
		s.dispose();
	}

	@Test
	void photoSearchFindsThePictureOfTheLast31DaysOnly() throws Exception
	{
		// Only row 5 lies within the last 31 days; row 6's picture is older, so the count is 1.
		String found = page(() -> click(res.getString("TOOLBAR_PHOTOS_TEXT")), String.format(res.getString("SEARCH_RESULT_COUNT"), 1), StandardCharsets.UTF_8);
		assertTrue(found.contains("<img class='att'"), found);
		shell(res.getString("PHOTO_SEARCH_TITLE")).dispose();
	}

	@Test
	void theUpgradeLinkAndRegisterOpenTheLicenceDialogWhichRefusesAMalformedCode() throws Exception
	{
		click(res.getString("REGISTER"));
		assertNotNull(shell("Unlock the Full"));
		shell("Unlock the Full").dispose();
		LocationEvent ev = new LocationEvent(window.myBrowser);
		ev.location = "upgrade://" + UDID;
		ev.doit = true;
		window.handleLink(ev);
		// handleLink clears doit so the browser does not navigate to the upgrade URL.
		assertFalse(ev.doit);
		Shell dialog = shell("Unlock the Full");
		Button cancel = find(dialog, Button.class, res.getString("CANCEL"));
		// the row of Register / Purchase / Cancel is drawn: Cancel on the screen is not one flat colour
		TestBackup.until(display, () -> drawn(cancel));
		for (Control k : dialog.getChildren())
			if (k instanceof Text && (k.getStyle() & SWT.BORDER) != 0)
				((Text)k).setText("abc");
		find(dialog, Button.class, res.getString("REGISTER")).notifyListeners(SWT.Selection, new Event());
		Shell refused = shell(res.getString("REGISTER_NOT_A_CODE_TITLE"));
		assertNotNull(refused);
		assertNotNull(find(refused, Text.class, res.getString("REGISTER_NOT_A_CODE")));
		refused.dispose();
		cancel.notifyListeners(SWT.Selection, new Event());
		assertTrue(dialog.isDisposed());
	}

	@Test
	void recoveredAttachmentsAreCountedAndShownFromTheDefaultBackupFolder() throws Exception
	{
		// The page names IMG_0003.JPG; the wait then needs a recovered count of 1 and an image
		// that has loaded with a width.
		page(() -> choose(res.getString("TOOLBAR_RECOVER_TEXT"), res.getString("RECOVER_ATTACHMENTS")), "IMG_0003.JPG", StandardCharsets.UTF_8);
		TestBackup.until(display, () -> "1 true".equals(js("var i = document.querySelector('#images img');"
				+ " return document.getElementById('num_recovered').textContent + ' ' + (i != null && i.naturalWidth > 0);")));
	}

	/** The script's value on the shown page; null while none can be had. */
	static Object js(String script)
	{
		try
		{
			// evaluate throws while no page is ready, and polling then sees null.
			return window.myBrowser.evaluate(script);
		}
		catch (SWTException e)
		{
			return null;
		}
	}

	/** Shows the page with the jQuery and DataTables that it loads from the web taken from the tests' copies (offline here), once its tables are built. */
	static void showOffline(File page) throws Exception
	{
		// The page is UTF-16; its CDN scripts are swapped for webjar copies on the classpath, so
		// it runs without network.
		String html = Files.readString(page.toPath(), StandardCharsets.UTF_16)
				.replace("http://ajax.aspnetcdn.com/ajax/jQuery/jquery-1.7.1.min.js", webjar("jquery/1.7.2/jquery.min.js"))
				.replace("http://ajax.aspnetcdn.com/ajax/jquery.dataTables/1.9.1/jquery.dataTables.min.js", webjar("datatables/1.9.4/media/js/jquery.dataTables.min.js"));
		File offline = tmp.resolve("offline.html").toFile();
		Files.writeString(offline.toPath(), html, StandardCharsets.UTF_16);
		window.myBrowser.setUrl(offline.toURI().toString());
		// Waits until jQuery has loaded and the fragments table is shown.
		TestBackup.until(display, () -> Boolean.TRUE.equals(js("return window.jQuery != null && $('#fragments').is(':visible');")));
	}

	static String webjar(String path) throws Exception
	{
		// Copies the classpath resource to tmp under its file name and returns that file's URI.
		File f = tmp.resolve(path.substring(path.lastIndexOf('/') + 1)).toFile();
		FileUtils.copyURLToFile(SplitterTest.class.getResource("/META-INF/resources/webjars/" + path), f);
		return f.toURI().toString();
	}

	@Test
	void recoveryShowsTheDeletedMessageAsAPageOrInTheOldWindow() throws Exception
	{
		String recover = res.getString("TOOLBAR_RECOVER_TEXT"), title = res.getString("RECOVER_DELETED_TITLE");
		// New recovery writes a page; the old one opens a dialog with a table.
		Preferences.setBooleanPreferenceItem(Preferences.TM_USE_OLD_RECOVERY, false);
		// trial: only the first five characters
		page(() -> choose(recover, res.getString("RECOVER_MESSAGES")), "Zqxwv ...", StandardCharsets.UTF_16);
		// both exports give the message table alone as CSV: a header and a line of four quoted cells a message, though the cells hold commas
		String row = "\"" + Pattern.quote(FRIEND) + "\",\"" + res.getString("RECOVER_DELETED_RECV") + "\",\"\\(\\d+\\)[^\"]*\","
				+ "\"(Zqxwv|Vwxyz) ... To see the rest of this message, upgrade to the full version of TextKeeper.\"";
		showOffline(window.pageFile);
		for (String button : new String[] {"export_all", "export_visible"})
		{
			// Clicking the export button fills the alert's textarea with the CSV, which the script
			// returns.
			String csv = (String)js("$('#" + button + "').click(); return $('#export-alert textarea').val();");
			assertTrue(csv.matches("\"Other Party\",\"Sent/Received\",\"Date\",\"Contents\"\n" + row + "\n" + row), csv);
		}
		choose(res.getString("TOOLBAR_PREFERENCES_TEXT"), res.getString("PREF_OLD_RECOVERY"));
		idle();
		choose(recover, res.getString("RECOVER_MESSAGES"));
		// The dialog is built after the menu choice, so the wait needs both the shell and its
		// table.
		TestBackup.until(display, () -> shell(title) != null && find(shell(title), Table.class, null) != null);
		Shell old = shell(title);
		// Column 3 holds the recovered text, cut to five characters in trial.
		assertTrue(find(old, Table.class, null).getItem(0).getText(3).startsWith("Zqxwv ..."));
		// adding recovered text to the conversations would show it whole: not in trial
		assertFalse(find(old, Button.class, res.getString("RECOVER_ADD_CHECKED")).isEnabled());
		old.dispose();
		idle();
	}
}
