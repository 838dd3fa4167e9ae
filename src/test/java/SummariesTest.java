/*
 * Runs the backup browser's summaries against small backups built in a temporary folder, and
 * checks the HTML pages, titles and saved files they produce. Each test fills a fresh TestBackup
 * with SQLite databases, property lists or raw files under their domains. It then calls open,
 * which writes the backup and stores the filter and backup id in fields. The page and summary
 * helpers depend on those fields, so every test opens before it reads a page. Most tests insert
 * four items and expect only the first three in sort order, plus a footer giving the total of
 * four.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The backup browser's summaries, each on a small unencrypted backup, joined as ScavengerUI joins them (always trial). */
class SummariesTest {

	/**
	 * The upgrade link in each footer carries the device id upper-cased, so the assertions build
	 * it the same way.
	 */
	static final String UDID = TestBackup.UDID.toUpperCase();

	/**
	 * JUnit makes a new folder for each test, so backups and saved files never leak between tests.
	 */
	@TempDir
	File dir;
	/**
	 * Replaced in setUp before each test; a test may build its own in another folder.
	 */
	TestBackup b;
	/**
	 * Set only by open; null until a test opens the backup.
	 */
	ScavengerFileFilter ff;
	/**
	 * The backup id returned by open; the summary and page helpers pass it back to the filter.
	 */
	Long did;

	@BeforeEach
	void backup() throws Exception {
		// The second argument is null here and in every other TestBackup built in this file.
		b = new TestBackup(dir, null);
	}

	/** Writes the backup and opens it as ScavengerUI does; returns the summary titles. */
	List<String> open(ScavengerFileFilter f) throws Exception {
		// The filter and id are stored before the titles are read, so the helpers below work on
		// the same opened backup.
		ff = f;
		did = b.open(ff);
		ArrayList<String> titles = new ArrayList<String>();
		for (ScavengerSummary s : ff.getSummaryItemsForDid(did)) titles.add(s.getTitle());
		return titles;
	}

	ScavengerSummary summary(String title) {
		// Looks the summary up by its exact title in the list for the opened backup.
		return TestBackup.summary(ff, did, title);
	}

	String page(String title) throws Exception {
		// Renders the summary with that title to HTML for assertions to search.
		return TestBackup.page(ff, did, title);
	}

	/**
	 * Checks both halves of the footer: the link naming the first 3 items, and the text naming the
	 * total count.
	 */
	static void assertTrialFooter(String html, String items, int total) {
		assertTrue(html.contains("<a href=\"upgrade://" + UDID + "\">This free trial enables you to see only your first 3 " + items), html);
		assertTrue(html.contains("view and export all " + total + " of your " + items), html);
	}

	/** The base summary's page, footer and custom save, through the contacts and call history summaries. */
	@Test
	void contactsShowFirstThreeAndSaveThemAsVCardsAndCallsNameThem() throws Exception {
		// The rows are sorted by LastSort: Doe, Lee, Roe, Zed. Only the first three are shown, so
		// Zed is left out and the total stays 4. The mobile number belongs to the first person and
		// the email to the second.
		b.addSql("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb",
				"CREATE TABLE ABStore (ROWID INTEGER PRIMARY KEY, ExternalSyncTag TEXT)",
				"CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Organization, JobTitle, StoreID, LastSort)",
				"CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id, property, label, value)",
				"CREATE TABLE ABMultiValueLabel (value)",
				"CREATE TABLE ABMultiValueEntry (parent_id, key, value)",
				"CREATE TABLE ABMultiValueEntryKey (value)",
				"INSERT INTO ABPerson VALUES (1,'Ann','Lee',NULL,NULL,0,'Lee'), (2,'Bob','Roe','Acme',NULL,0,'Roe'),"
						+ " (3,'Cy','Doe',NULL,NULL,0,'Doe'), (4,'Di','Zed',NULL,NULL,0,'Zed')",
				"INSERT INTO ABMultiValueLabel VALUES ('_$!<Mobile>!$_')",
				"INSERT INTO ABMultiValue VALUES (1,1,3,1,'(555) 010-1234'), (2,2,4,NULL,'bob@example.com')");
		// By ZDATE descending, calls 1, 2 and 3 are kept and call 4 (400000000, number 5554443333)
		// is dropped. Call 1's 65 seconds reads "1 minutes, 5 seconds". Its address differs in
		// format from the contact's number, yet it must show the contact's name.
		b.addSql("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata",
				"CREATE TABLE ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZFACE_TIME_DATA)",
				"INSERT INTO ZCALLRECORD VALUES (1,'+1 555 010 1234',400000300,65,1,1,NULL), (2,'5559998888',400000200,0,0,0,NULL),"
						+ " (3,'5557776666',400000100,30,0,0,NULL), (4,'5554443333',400000000,10,1,1,NULL)");
		assertTrue(open(new ScavengerFileFilter()).contains("Contacts"));
		String html = page("Contacts");
		assertTrue(html.contains("Cy Doe") && html.contains("Ann Lee") && html.contains("Bob Roe") && html.contains("(555) 010-1234"), html);
		assertFalse(html.contains("Zed"));
		assertTrialFooter(html, "contacts", 4);
		ScavengerHTMLSummary s = (ScavengerHTMLSummary) summary("Contacts");
		File vcf = new File(dir, s.getDefaultSaveName());
		assertTrue(s.doCustomSave(vcf.getPath(), null, true, dir, UDID));
		String cards = Files.readString(vcf.toPath());
		// Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
		// number of cards: 3 cards give 4 pieces.
		assertEquals(3, cards.split("BEGIN:VCARD", -1).length - 1, cards);
		assertTrue(cards.contains("bob@example.com") && !cards.contains("Zed"), cards);

		String calls = page("Call History");
		assertTrue(calls.contains("<h4>Ann Lee</h4>") && calls.contains("Outgoing") && calls.contains("1 minutes, 5 seconds"), calls);
		assertTrue(calls.contains("Missed") && calls.contains("Incoming") && !calls.contains("5554443333"), calls);
		// The call page's footer names contacts and their total of 4, not calls.
		assertTrialFooter(calls, "contacts", 4);
	}

	@Test
	void callsStillInTheLogAreListedWithoutAnAddressBook() throws Exception {
		File db = new File(dir, "calls.db");
		// The table is created in WAL mode. The first row is checkpointed into the main file,
		// while the second stays in the -wal file because the connection is still open.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
			s.execute("PRAGMA journal_mode=WAL");
			s.execute("CREATE TABLE ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZFACE_TIME_DATA)");
			s.execute("INSERT INTO ZCALLRECORD VALUES (1,'5550001111',400000000,65,1,1,NULL)");
			s.execute("PRAGMA wal_checkpoint");
			s.execute("INSERT INTO ZCALLRECORD VALUES (2,'5550002222',400000100,30,0,0,NULL)");
			// copied while open, so the second call is in the log only
			b.add("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata", Files.readAllBytes(db.toPath()));
			// Both the main file and its -wal companion go into the backup. Listing both numbers
			// shows the reader applies the log. With no address book, the raw numbers appear as
			// headings.
			b.add("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata-wal", Files.readAllBytes(new File(dir, "calls.db-wal").toPath()));
		}
		open(new ScavengerFileFilter());
		String calls = page("Call History");
		assertTrue(calls.contains("<h4>5550001111</h4>") && calls.contains("<h4>5550002222</h4>"), calls);
	}

	@Test
	void notesNewestFirst() throws Exception {
		// The notes' modification dates are 100, 400, 300 and 200. Newest first gives newest,
		// third, second oldest, so the note dated 100 is dropped. The "<b>third</b>" body must
		// come through unescaped.
		b.addSql("HomeDomain", "Library/Notes/notes.sqlite",
				"CREATE TABLE ZNOTE (Z_PK INTEGER PRIMARY KEY, ZMODIFICATIONDATE)",
				"CREATE TABLE ZNOTEBODY (Z_PK INTEGER PRIMARY KEY, ZOWNER, ZCONTENT)",
				"CREATE TABLE Z_METADATA (Z_UUID)",
				"INSERT INTO ZNOTE VALUES (1,100), (2,400), (3,300), (4,200)",
				"INSERT INTO ZNOTEBODY VALUES (1,1,'oldest note'), (2,2,'newest note'), (3,3,'<b>third</b>'), (4,4,'second oldest')");
		open(new ScavengerFileFilter());
		String html = page("Notes (iOS8.1)");
		assertTrue(html.indexOf("newest note") < html.indexOf("<b>third</b>") && html.contains("second oldest"), html);
		assertFalse(html.contains("oldest note"));
		assertTrialFooter(html, "notes", 4);
	}

	@Test
	void safariHistoryBookmarksAndSearches() throws Exception {
		String d = SafariData.SAFARI_DOMAIN;
		// Newest visits first: visit 4 (b.example, null title, 400000300), then visit 3 (Page A),
		// then visit 2 (Page B). Visit 1 is the fourth and is cut. So the b.example URL appears
		// before "Page A".
		b.addSql(d, "Library/Safari/History.db",
				"CREATE TABLE history_items (id INTEGER PRIMARY KEY, url)",
				"CREATE TABLE history_visits (id INTEGER PRIMARY KEY, history_item, visit_time, title)",
				"INSERT INTO history_items VALUES (1,'http://a.example/'), (2,'http://b.example/')",
				"INSERT INTO history_visits VALUES (1,1,400000000,'Page A'), (2,2,400000100,'Page B'), (3,1,400000200,'Page A'), (4,2,400000300,NULL)");
		// Parent 0 is the top level, and type 1 marks a folder. Wiki sits inside the Work folder,
		// and News sits at the top.
		b.addSql("HomeDomain", "Library/Safari/Bookmarks.db",
				"CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, parent, type, title, url)",
				"INSERT INTO bookmarks VALUES (1,0,1,'Work',NULL), (2,1,0,'Wiki','http://wiki.example/'), (3,0,0,'News','http://news.example/')");
		NSDictionary searches = new NSDictionary();
		// Four searches; only the first three show, so "birds" is absent.
		searches.put("RecentSearches", new String[] {"cats", "dogs", "fish", "birds"});
		b.add(d, "Library/Safari/RecentSearches.plist", searches.toXMLPropertyList().getBytes("UTF-8"));
		NSDictionary visit = new NSDictionary();
		// The older history format keys the URL by the empty string. visitCount 2 is expected as
		// "(Visited 2 times)".
		visit.put("", "http://old.example/");
		visit.put("title", "Old Page");
		visit.put("lastVisitedDate", "400000000.0");
		visit.put("visitCount", 2);
		NSDictionary old = new NSDictionary();
		old.put("WebHistoryDates", new NSArray(visit));
		// Written as a binary plist, while the search list above is XML.
		b.add("HomeDomain", "Library/Safari/History.plist", BinaryPropertyListWriter.writeToArray(old));
		open(new ScavengerFileFilter());

		String history = page("Safari History (iOS8 and Above)");
		// A bare indexOf ordering check; "Page B" only needs to be present.
		assertTrue(history.indexOf("http://b.example/") < history.indexOf("Page A") && history.contains("Page B"), history);
		assertTrialFooter(history, "Safari history items", 4);
		String marks = page("Safari Bookmarks");
		assertTrue(marks.contains("<H3 FOLDED>Work</H3><DL><p><DT><A HREF=\"http://wiki.example/\">Wiki</A>"), marks);
		assertTrue(marks.contains("<A HREF=\"http://news.example/\">News</A>") && marks.contains("upgrade://" + UDID), marks);
		// past the 64 bytes that file-type sniffing reads, so the browser pane shows the page as HTML
		assertTrue(marks.indexOf("<!DOCTYPE NETSCAPE-Bookmark-file-1>") > 64, marks);
		String found = page("Safari Search History");
		assertTrue(found.contains("cats") && found.contains("fish") && !found.contains("birds"), found);
		String oldHistory = page("Safari Browsing History (iOS7 and Below)");
		assertTrue(oldHistory.contains("href=\"http://old.example/\"") && oldHistory.contains("(Visited 2 times)"), oldHistory);
	}

	@Test
	void voiceMemosLinkTheirAudio() throws Exception {
		b = new TestBackup(new File(dir, "Apple Computer\\Backup"), null); // a folder name with backslashes, as the default backup folder's is on Linux
		// Recording 1's ZPATH matches the backup file added below, so its audio src must be that
		// file's URI; 125 seconds reads "2 minutes, 5 seconds". Recording 2 has no file in the
		// backup. Recording 3 has a null label. Recording 4 is the oldest and is cut.
		b.addSql("MediaDomain", "Media/Recordings/Recordings.db",
				"CREATE TABLE ZRECORDING (Z_PK INTEGER PRIMARY KEY, ZCUSTOMLABEL, ZPATH, ZDURATION, ZDATE)",
				"INSERT INTO ZRECORDING VALUES (1,'Lecture','/var/mobile/Media/Recordings/20140101 120000.m4a',125,400000300),"
						+ " (2,'Missing','/var/mobile/Media/Recordings/gone.m4a',5,400000200), (3,NULL,'/x/Media/Recordings/c.m4a',1,400000100),"
						+ " (4,'Oldest','/x/Media/Recordings/d.m4a',1,400000000)");
		File audio = b.add("MediaDomain", "Media/Recordings/20140101 120000.m4a", new byte[] {1, 2, 3});
		open(new ScavengerFileFilter());
		String html = page("Voice Memos");
		// The URI is taken from the real file, so it must match even with the backslashes in the
		// folder name.
		assertTrue(html.contains("<h4>Lecture</h4>") && html.contains("2 minutes, 5 seconds") && html.contains("src=\"" + audio.toURI() + "\""), html);
		assertTrue(html.contains("<h4>Missing</h4><p>") && html.contains("No audio file found in backup") && !html.contains("Oldest"), html);
		assertTrialFooter(html, "voice memos", 4);
	}

	@Test
	void cameraRollGalleryLinksFirstThreePhotos() throws Exception {
		// Four photos: three get gallery links to their backup paths, and the rest collapse into a
		// single trial link.
		for (int i = 1; i <= 4; i++) b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_000" + i + ".JPG", new byte[] {1, 2, 3});
		// another app's thumbnail: no WhatsApp gallery for it
		b.add("AppDomain-com.example.chat", "Library/Caches/avatar.thumb", new byte[] {1, 2, 3});
		List<String> titles = open(new ScavengerFileFilter());
		assertTrue(titles.contains("All Photos / Videos in Backup") && !titles.contains("WhatsApp Messenger"), titles.toString());
		String html = page("Camera Roll Gallery");
		assertEquals(3, html.split("href=\"galry://CameraRollDomain/", -1).length - 1, html);
		assertEquals(1, html.split("href=\"galry://trial\"", -1).length - 1, html);
		assertTrialFooter(html, "full size photos in Camera Roll Gallery", 4);
	}

	@Test
	void mailRecentsListTypesAndDates() throws Exception {
		// Ordered by last_date descending, 'Dropped' (last_date 1) is fourth and cut. dates holds
		// colon-separated values; a null display name or sending address must still render.
		b.addSql("HomeDomain", "Library/Mail/Recents",
				"CREATE TABLE recents (display_name, bundle_identifier, address, sending_address, dates, last_date)",
				"INSERT INTO recents VALUES ('Ann Lee','com.apple.mobilemail','ann@example.com','me@example.com','1400000000000:1400000500000',4),"
						+ " (NULL,'com.example.chat','+15550101234',NULL,'1300000000000',3), ('Cy','com.apple.mobilemail','cy@example.com',NULL,NULL,2),"
						+ " ('Dropped','com.apple.mobilemail','d@example.com',NULL,NULL,1)");
		open(new ScavengerFileFilter());
		String html = page("Recently Used Contacts");
		assertTrue(html.contains("<h3>Ann Lee</h3><h4>ann@example.com</h4><p>Email connected to me@example.com") && html.contains("Dates of communication:"), html);
		// a type with no icon
		assertTrue(html.contains("Unknown Contact Type: com.example.chat") && html.contains("with no sent-from address") && !html.contains("Dropped"), html);
		assertTrialFooter(html, "recently used contacts", 4);
	}

	@Test
	void deviceInformationFromInfoPlist() throws Exception {
		// The backup is opened before Info.plist exists. The page is rendered afterwards, so it
		// must read the plist when asked.
		open(new ScavengerFileFilter());
		NSDictionary info = new NSDictionary();
		info.put("Device Name", "Ann's <iPhone>");
		info.put("IMEI", "013977000272744");
		info.put("Serial Number", "F2LLD0AAFFGC");
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		String html = page("IMEI and Serial Number");
		// The device name must be HTML-escaped. A key missing from the plist prints as the text
		// "null".
		assertTrue(html.contains("<h3>Ann's &lt;iPhone&gt;</h3>") && html.contains("IMEI: 013977000272744") && html.contains("Serial Number: F2LLD0AAFFGC"), html);
		assertTrue(html.contains("ICCID: null"), html);
	}

	static UID uid(int i) {
		// A one-byte UID pointing into the archive's $objects array by index; the casts here only
		// take values up to 8.
		return new UID("u", new byte[] {(byte) i});
	}

	@Test
	void snapchatAccountAndFriendsFromKeyedArchive() throws Exception {
		// The root object is index 1. Its $class (2) names SCUser, its username (3) is "annie",
		// and its friends (4) point to a list of indexes 5 to 8. score is stored inline, not by
		// reference.
		NSDictionary user = new NSDictionary();
		user.put("$class", uid(2));
		user.put("username", uid(3));
		user.put("score", 42);
		user.put("friends", uid(4));
		NSDictionary friends = new NSDictionary();
		friends.put("NS.objects", new NSArray(uid(5), uid(6), uid(7), uid(8)));
		NSDictionary cls = new NSDictionary();
		cls.put("$classname", "SCUser");
		// Nine slots: index 0 is the "$null" marker, and slots 5 to 8 are left null for the loop
		// to fill with the four friends.
		NSObject[] objects = {new NSString("$null"), user, cls, new NSString("annie"), friends, null, null, null, null};
		for (int i = 0; i < 4; i++) {
			NSDictionary f = new NSDictionary();
			f.put("name", "friend" + i);
			// Friend 0's display points at index 0, the "$null" marker, so the page must show only
			// its name.
			f.put("display", i == 0 ? uid(0) : new NSString("Friend <" + i + ">"));
			objects[5 + i] = f;
		}
		NSDictionary top = new NSDictionary();
		top.put("root", uid(1));
		NSDictionary archive = new NSDictionary();
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$top", top);
		archive.put("$objects", new NSArray(objects));
		b.add("AppDomain-com.toyopagroup.picaboo", "Documents/user.plist", BinaryPropertyListWriter.writeToArray(archive));
		List<String> titles = open(new ScavengerFileFilter());
		assertTrue(titles.contains("Snapchat Account") && titles.contains("Snapchat Friends and Snaps"), titles.toString());

		String account = page("Snapchat Account");
		// The account page shows the user's plain fields, but neither the friends list nor the
		// $class reference.
		assertTrue(account.contains("<tr><th>username</th><td>annie</td></tr>") && account.contains("<tr><th>score</th><td>42</td></tr>"), account);
		assertFalse(account.contains("friend0") || account.contains("$class"), account);
		String list = page("Snapchat Friends and Snaps");
		// Friend 3 is the fourth and is cut, and the total of 4 appears in the footer.
		assertTrue(list.contains("<tr><th>friends</th><td>name: friend0</td></tr>") && list.contains("name: friend1, display: Friend &lt;1&gt;"), list);
		assertFalse(list.contains("friend3"), list);
		assertTrialFooter(list, "Snapchat entries", 4);
	}

	@Test
	void fileTreeListsDomainsFoldersAndSpecialEntriesAndSavesAFolder() throws Exception {
		// folders are records of their own, as in real backups
		for (String folder : new String[] {"", "Library", "Library/SMS"}) b.add("HomeDomain", folder, new byte[0]);
		// The Notes folder gets no record of its own, only a file beneath it, so the tree must
		// still derive it.
		for (String[] f : new String[][] {{"HomeDomain", "Library/SMS/sms.db"}, {"HomeDomain", "Library/Notes/notes.sqlite"}, {"MediaDomain", "Media/a.jpg"}})
			b.add(f[0], f[1], new byte[] {1, 2, 3});
		List<String> titles = open(new ScavengerFileFilter());
		// The last three titles are fixed, whatever summaries the files above add earlier in the
		// list.
		assertEquals(List.of("All Files", "Photo App Files", "IMEI and Serial Number"), titles.subList(titles.size() - 3, titles.size()));
		assertNull(((ScavengerFileTreeSummary) summary("All Files")).getRoot());
		// an equal id in another Long names the open backup
		Long same = Long.valueOf(did.longValue());
		ArrayList<ScavengerSummary> summaries = ff.getSummaryItemsForDid(same);
		ff.openBackupDID(same);
		assertSame(summaries, ff.getSummaryItemsForDid(did));

		// A null parent lists the domains in sorted order; each entry pairs a record with its
		// display name.
		ArrayList<Pair<MBDB.Record, String>> domains = ff.computeChildrenFor(null, did);
		assertEquals("[HomeDomain, MediaDomain]", names(domains));
		ArrayList<Pair<MBDB.Record, String>> home = ff.computeChildrenFor(domains.get(0).getFirst(), did);
		assertEquals("[Library]", names(home));
		ArrayList<Pair<MBDB.Record, String>> library = ff.computeChildrenFor(home.get(0).getFirst(), did);
		assertEquals("[Notes, SMS]", names(library));
		// Index 1 is SMS, after Notes in sorted order.
		ArrayList<Pair<MBDB.Record, String>> sms = ff.computeChildrenFor(library.get(1).getFirst(), did);
		assertEquals(1, sms.size());
		assertNull(sms.get(0).getFirst());	// the product's own entry, no file
		// saving the folder saves its files, and the tree keeps the entry
		File saved = new File(dir, "saved");
		// The return value is 2, while only sms.db lands in the target folder.
		assertEquals(2, ff.saveFile(library.get(1).getFirst(), saved.getPath(), did, null));
		assertEquals("[sms.db]", Arrays.toString(saved.list()));
		assertNull(ff.computeChildrenFor(library.get(1).getFirst(), did).get(0).getFirst());
		// With the extra true argument, the real file is listed instead of the product's entry.
		assertEquals("[sms.db]", names(ff.computeChildrenFor(library.get(1).getFirst(), did, true)));
	}

	static String names(ArrayList<Pair<MBDB.Record, String>> l) {
		// Only the display names, joined like a List's toString, so whole listings compare as one
		// string.
		ArrayList<String> n = new ArrayList<String>();
		for (Pair<MBDB.Record, String> p : l) n.add(p.getSecond());
		return n.toString();
	}

	@Test
	void whatsAppChatsNewestFirstWithMessagesInDateOrder() throws Exception {
		String wa = WhatsAppFileFilter.WA_DOMAIN;
		// Session 2, a group with last message 20, sorts before Anna at 10. Its title is the JID
		// without the "@g.us" suffix. Anna's messages by date are: first (received), second
		// (sent), the picture (sent), then fourth at 400000300.5, which is cut.
		b.addSql(wa, WhatsAppFileFilter.WA_CHAT_STORAGE,
				"CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID, ZPARTNERNAME, ZGROUPINFO, ZLASTMESSAGE)",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION, ZISFROMME, ZMESSAGEDATE, ZTEXT, ZFROMJID, ZMEDIAITEM, ZGROUPMEMBER, ZMESSAGETYPE)",
				"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMEDIALOCALPATH, ZTHUMBNAILLOCALPATH)",
				"CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZMEMBERJID, ZCONTACTNAME)",
				"CREATE TABLE ZWAPROFILEPUSHNAME (Z_PK INTEGER PRIMARY KEY, ZJID, ZPUSHNAME)",
				"INSERT INTO ZWACHATSESSION VALUES (1,'4915550001@s.whatsapp.net','Anna',NULL,10), (2,'4915550002-1400000000@g.us',NULL,NULL,20)",
				"INSERT INTO ZWAMESSAGE VALUES (1,1,0,400000300.5,'fourth',NULL,NULL,NULL,0), (2,1,0,400000000,'first <hi>',NULL,NULL,NULL,0),"
						+ " (3,1,1,400000100,'second',NULL,NULL,NULL,0), (4,1,1,400000200,NULL,NULL,7,NULL,1),"
						+ " (5,2,0,400000000,'group hello','4915550002-1400000000@g.us',NULL,1,0), (6,2,1,400000100,NULL,NULL,8,NULL,3)",
				// a picture (type 1) with no local file, shown by its thumbnail; a voice note (type 3)
				"INSERT INTO ZWAMEDIAITEM VALUES (7,NULL,'Media/4915550001@s.whatsapp.net/1/2/pic.thumb'), (8,'Media/4915550002/voice.opus',NULL)",
				"INSERT INTO ZWAGROUPMEMBER VALUES (1,'4915550003@s.whatsapp.net',NULL)",
				"INSERT INTO ZWAPROFILEPUSHNAME VALUES (1,'4915550003@s.whatsapp.net','Bobby')");
		// The status row maps Anna's number to Profile/anna, which resolves to the thumbnail under
		// Library/Profile added below.
		b.addSql(wa, WhatsAppFileFilter.WA_CONTACTS, "CREATE TABLE ZWASTATUS (ZWHATSAPPID, ZPICTUREPATH)",
				"INSERT INTO ZWASTATUS VALUES ('4915550001','Profile/anna')");
		b.add(wa, "Library/Profile/anna.thumb", new byte[] {1, 2, 3});
		// Referenced in the chat by its media path relative to Library, so the img src must be
		// this file's URI.
		File picture = b.add(wa, "Library/Media/4915550001@s.whatsapp.net/1/2/pic.thumb", new byte[] {4, 5, 6});
		b.add(wa, "Library/Media/4915550002/voice.opus", new byte[] {7});
		List<String> titles = open(new WhatsAppFileFilter());
		// "Deleted Message Data" comes first, then the chats in descending ZLASTMESSAGE order.
		assertEquals(List.of("Deleted Message Data", "4915550002-1400000000", "Anna"), titles);
		assertEquals(new File(dir, MBDB.Record.getBackupLocation(wa, "Library/Profile/anna.thumb")).getAbsolutePath(), summary("Anna").getNonResourceImage());
		// The group has no status row, so it has no image.
		assertNull(summary("4915550002-1400000000").getNonResourceImage());

		String chat = page("Anna");
		int first = chat.indexOf("class=\"received\""), second = chat.indexOf("class=\"sent\"");
		assertTrue(first > 0 && first < chat.indexOf("first &lt;hi&gt;") && chat.indexOf("first &lt;hi&gt;") < second
				&& second < chat.indexOf("second") && chat.indexOf("second") < chat.indexOf("<img src=\"" + picture.toURI() + "\""), chat);
		assertFalse(chat.contains("fourth"), chat);
		assertTrialFooter(chat, "messages", 4);
		String group = page("4915550002-1400000000");
		// The group member's JID resolves to its push name "Bobby". The voice note, type 3, shows
		// only as a media placeholder.
		assertTrue(group.contains("<b>Bobby</b><br/>group hello") && group.contains("<i>[media]</i>"), group);
	}

	@Test
	void whatsAppChatOfAnOlderSchemaWithoutGroupMembersOrPushNames() throws Exception {
		String wa = WhatsAppFileFilter.WA_DOMAIN;
		// The message table has no group-member or type columns, and those tables are absent. The
		// sender must then come from ZFROMJID as it stands.
		b.addSql(wa, WhatsAppFileFilter.WA_CHAT_STORAGE,
				"CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID, ZPARTNERNAME, ZGROUPINFO, ZLASTMESSAGE)",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION, ZISFROMME, ZMESSAGEDATE, ZTEXT, ZFROMJID, ZMEDIAITEM)",
				"INSERT INTO ZWACHATSESSION VALUES (1,'4915550002-1@g.us','Club',NULL,1)",
				"INSERT INTO ZWAMESSAGE VALUES (1,1,0,400000000,'hi all','4915550003@s.whatsapp.net',NULL)");
		b.addSql(wa, WhatsAppFileFilter.WA_CONTACTS, "CREATE TABLE ZWASTATUS (ZWHATSAPPID, ZPICTUREPATH)");
		assertEquals(List.of("Deleted Message Data", "Club"), open(new WhatsAppFileFilter()));
		String chat = page("Club");
		assertTrue(chat.contains("<b>4915550003@s.whatsapp.net</b><br/>hi all"), chat);
	}

	@Test
	void whatsAppChatsAfterOneWithoutAContactIdAndWithoutAContactsDatabase() throws Exception {
		// Session 2 has a null ZCONTACTJID and is skipped, yet Carl after it is still listed. No
		// contacts database exists here at all.
		b.addSql(WhatsAppFileFilter.WA_DOMAIN, WhatsAppFileFilter.WA_CHAT_STORAGE,
				"CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID, ZPARTNERNAME, ZGROUPINFO, ZLASTMESSAGE)",
				"INSERT INTO ZWACHATSESSION VALUES (1,'4915550001@s.whatsapp.net','Anna',NULL,3), (2,NULL,'Nobody',NULL,2), (3,'4915550003@s.whatsapp.net','Carl',NULL,1)");
		assertEquals(List.of("Deleted Message Data", "Anna", "Carl"), open(new WhatsAppFileFilter()));
	}
}
