import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The backup browser's summary classes (the base, Snapchat, WhatsApp), each on a small unencrypted backup, joined as ScavengerUI joins them (always trial). */
class SummariesTest {

	static final String UDID = TestBackup.UDID.toUpperCase();

	@TempDir
	File dir;
	TestBackup b;
	ScavengerFileFilter ff;
	Long did;

	@BeforeEach
	void backup() throws Exception {
		b = new TestBackup(dir, null);
	}

	/** Writes the backup and opens it as ScavengerUI does; returns the summary titles. */
	List<String> open(ScavengerFileFilter f) throws Exception {
		ff = f;
		did = b.open(ff);
		ArrayList<String> titles = new ArrayList<String>();
		for (ScavengerSummary s : ff.getSummaryItemsForDid(did)) titles.add(s.getTitle());
		return titles;
	}

	ScavengerSummary summary(String title) {
		return TestBackup.summary(ff, did, title);
	}

	String page(String title) throws Exception {
		return TestBackup.page(ff, did, title);
	}

	static void assertTrialFooter(String html, String items, int total) {
		assertTrue(html.contains("<a href=\"upgrade://" + UDID + "\">This free trial enables you to see only your first 3 " + items), html);
		assertTrue(html.contains("view and export all " + total + " of your " + items), html);
	}

	/** The base summary's page, footer and custom save, through the first commit's contacts and call history. */
	@Test
	void contactsShowFirstThreeAndSaveThemAsVCardsAndCallsNameThem() throws Exception {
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
		assertEquals(3, cards.split("BEGIN:VCARD", -1).length - 1, cards);
		assertTrue(cards.contains("bob@example.com") && !cards.contains("Zed"), cards);

		String calls = page("Call History");
		assertTrue(calls.contains("<h4>Ann Lee</h4>") && calls.contains("Outgoing") && calls.contains("1 minutes, 5 seconds"), calls);
		assertTrue(calls.contains("Missed") && calls.contains("Incoming") && !calls.contains("5554443333"), calls);
		assertTrialFooter(calls, "contacts", 4);
	}

	static UID uid(int i) {
		return new UID("u", new byte[] {(byte) i});
	}

	@Test
	void snapchatAccountAndFriendsFromKeyedArchive() throws Exception {
		NSDictionary user = new NSDictionary();
		user.put("$class", uid(2));
		user.put("username", uid(3));
		user.put("score", 42);
		user.put("friends", uid(4));
		NSDictionary friends = new NSDictionary();
		friends.put("NS.objects", new NSArray(uid(5), uid(6), uid(7), uid(8)));
		NSDictionary cls = new NSDictionary();
		cls.put("$classname", "SCUser");
		NSObject[] objects = {new NSString("$null"), user, cls, new NSString("annie"), friends, null, null, null, null};
		for (int i = 0; i < 4; i++) {
			NSDictionary f = new NSDictionary();
			f.put("name", "friend" + i);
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
		assertTrue(account.contains("<tr><th>username</th><td>annie</td></tr>") && account.contains("<tr><th>score</th><td>42</td></tr>"), account);
		assertFalse(account.contains("friend0") || account.contains("$class"), account);
		String list = page("Snapchat Friends and Snaps");
		assertTrue(list.contains("<tr><th>friends</th><td>name: friend0</td></tr>") && list.contains("name: friend1, display: Friend &lt;1&gt;"), list);
		assertFalse(list.contains("friend3"), list);
		assertTrialFooter(list, "Snapchat entries", 4);
	}

	@Test
	void whatsAppChatsNewestFirstWithMessagesInDateOrder() throws Exception {
		String wa = WhatsAppFileFilter.WA_DOMAIN;
		b.addSql(wa, WhatsAppFileFilter.WA_CHAT_STORAGE,
				"CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID, ZPARTNERNAME, ZGROUPINFO, ZLASTMESSAGE)",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION, ZISFROMME, ZMESSAGEDATE, ZTEXT, ZFROMJID, ZMEDIAITEM, ZGROUPMEMBER)",
				"CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZMEMBERJID, ZCONTACTNAME)",
				"CREATE TABLE ZWAPROFILEPUSHNAME (Z_PK INTEGER PRIMARY KEY, ZJID, ZPUSHNAME)",
				"INSERT INTO ZWACHATSESSION VALUES (1,'4915550001@s.whatsapp.net','Anna',NULL,10), (2,'4915550002-1400000000@g.us',NULL,NULL,20)",
				"INSERT INTO ZWAMESSAGE VALUES (1,1,0,400000300.5,'fourth',NULL,NULL,NULL), (2,1,0,400000000,'first <hi>',NULL,NULL,NULL),"
						+ " (3,1,1,400000100,'second',NULL,NULL,NULL), (4,1,1,400000200,NULL,NULL,7,NULL),"
						+ " (5,2,0,400000000,'group hello','4915550002-1400000000@g.us',NULL,1)",
				"INSERT INTO ZWAGROUPMEMBER VALUES (1,'4915550003@s.whatsapp.net',NULL)",
				"INSERT INTO ZWAPROFILEPUSHNAME VALUES (1,'4915550003@s.whatsapp.net','Bobby')");
		b.addSql(wa, WhatsAppFileFilter.WA_CONTACTS, "CREATE TABLE ZWASTATUS (ZWHATSAPPID, ZPICTUREPATH)",
				"INSERT INTO ZWASTATUS VALUES ('4915550001','Profile/anna')");
		b.add(wa, "Library/Profile/anna.thumb", new byte[] {1, 2, 3});
		List<String> titles = open(new WhatsAppFileFilter());
		assertEquals(List.of("Deleted Message Data", "4915550002-1400000000", "Anna"), titles);
		assertEquals(new File(dir, MBDB.Record.getBackupLocation(wa, "Library/Profile/anna.thumb")).getAbsolutePath(), summary("Anna").getNonResourceImage());
		assertNull(summary("4915550002-1400000000").getNonResourceImage());

		String chat = page("Anna");
		int first = chat.indexOf("class=\"received\""), second = chat.indexOf("class=\"sent\"");
		assertTrue(first > 0 && first < chat.indexOf("first &lt;hi&gt;") && chat.indexOf("first &lt;hi&gt;") < second
				&& second < chat.indexOf("second") && chat.indexOf("second") < chat.indexOf("<i>[media]</i>"), chat);
		assertFalse(chat.contains("fourth"), chat);
		assertTrialFooter(chat, "messages", 4);
		String group = page("4915550002-1400000000");
		assertTrue(group.contains("<b>Bobby</b><br/>group hello"), group);
	}

	@Test
	void whatsAppChatOfAnOlderSchemaWithoutGroupMembersOrPushNames() throws Exception {
		String wa = WhatsAppFileFilter.WA_DOMAIN;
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
}
