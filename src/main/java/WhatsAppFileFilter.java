/*
 * Builds the summaries for the chat app's backup data, once for the app domain and once for its
 * shared group domain, and joins both lists. For each domain it finds the chat storage database,
 * loads the keybag and checks it can decrypt, then adds one recovery summary followed by one
 * summary per chat session. Sessions are read newest first from the chat database. Each session
 * gets a thumbnail path from getThumbnail, which looks up the group or contact picture path and
 * maps it to a backup record.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;


public class WhatsAppFileFilter extends ScavengerFileFilter {

	public static final String WA_DOMAIN = "AppDomain-net.whatsapp.WhatsApp";
	public static final String WA_CHAT_STORAGE = "Documents/ChatStorage.sqlite";
	public static final String WA_CONTACTS = "Documents/Contacts.sqlite";
	
	public static final String WA_SHARED_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
	public static final String WA_SHARED_CHAT_STORAGE = "ChatStorage.sqlite";
	public static final String WA_SHARED_CONTACTS = "Contacts.sqlite";
	
	/**
	 * Runs the per-domain overload twice and appends the shared-domain results after the
	 * app-domain results.
	 */
	@Override
	public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> records, File backupRoot) {
		ArrayList<ScavengerSummary> summaries = generateSummaries(records, backupRoot, WA_DOMAIN, WA_CHAT_STORAGE, WA_CONTACTS);
		summaries.addAll(generateSummaries(records, backupRoot, WA_SHARED_DOMAIN, WA_SHARED_CHAT_STORAGE, WA_SHARED_CONTACTS));
		return summaries;
	}

	/**
	 * Returns an empty list when records is null, when the domain has no chat storage record, or
	 * when an encrypted chat file has no keybag to open it; otherwise the first element is always
	 * the recovery summary.
	 */
	public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> records, File backupRoot, String domain, String chatStorage, String contacts)  {
		if (records == null) {
			return new ArrayList<ScavengerSummary>();
		}

		ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();

		MBDB.Record chatStorageFile = MBDB.findRecord(domain, chatStorage, records);	
		if (chatStorageFile == null) {
			System.out.println("No chat storage file found");
			return summaries;
		}
		
		// May be null; the contacts database is optional, unlike the chat storage.
		MBDB.Record contactsFile = MBDB.findRecord(domain, contacts, records);
		
		// Collects records from both domains whatever the domain argument is, so getThumbnail can
		// fall back from one domain to the other.
		ArrayList<MBDB.Record> whatsappRecords = new ArrayList<MBDB.Record>();
		for(MBDB.Record r : records) {
			if ((r.domain != null) && (WA_SHARED_DOMAIN.equals(r.domain) || WA_DOMAIN.equals(r.domain))) {
				whatsappRecords.add(r);
			}
		}

		// The same keybag (possibly null) is used for every database connection and thumbnail
		// decryption below.
		Pair<Keybag, Boolean> keybagPair = parseKeybag(currentDid, true);
		if (keybagPair.right && keybagPair.left == null && chatStorageFile.hasEncryptionKey()) {
			System.out.println("encrypted file but no decrypt key for " + backupRoot);
			return summaries;
		}

		// Added before any database is opened, so it is still returned when the session query
		// fails.
		summaries.add(new WhatsAppRecoverySummary(records, backupRoot, chatStorageFile));
		
		Connection connectionCont = null;
		Connection connectionMsg = null;
		ResultSet rs = null;
		// Any exception in this block ends the loop and is printed; summaries added before it
		// stay in the returned list.
		try {
			// Without a contacts database the chats are listed with no contact thumbnails.
			connectionCont = contactsFile == null ? null : SqliteJDBC.connectToDB(contactsFile, null, backupRoot, keybagPair.left);
			// connectionMsg is left open here and handed to each WhatsAppSummary built in the
			// loop.
			connectionMsg = SqliteJDBC.connectToDB(chatStorageFile, null, backupRoot, keybagPair.left);
			Statement st = connectionMsg.createStatement();
			// Column indexes read below: 1 is ZCONTACTJID, 2 is ZPARTNERNAME, 3 is Z_PK, 4 is
			// ZGROUPINFO.
			rs = st.executeQuery("SELECT ZCONTACTJID, ZPARTNERNAME, Z_PK, ZGROUPINFO from ZWACHATSESSION ORDER BY ZLASTMESSAGE DESC");
				
			while (rs.next()) {				 
	            String displayName = SqliteJDBC.getEmojiSafeString(rs, 2);
	            String contactID = SqliteJDBC.getEmojiSafeString(rs, 1);
	            long zSessionID = rs.getLong(3);
	            // A positive ZGROUPINFO makes getThumbnail treat the session as a group.
	            long zGroupInfo = rs.getLong(4);
	            System.out.println(displayName);
	            //no cid is bad
	            if (contactID == null) {
	            	System.out.println("foo");
	            	// The session is skipped; the sessions after it are still read.
	            	continue;
	            }
	             
				String thumb = getThumbnail(backupRoot, whatsappRecords, keybagPair.left,
						zGroupInfo, contactID, connectionMsg, connectionCont);
				WhatsAppSummary summary = new WhatsAppSummary(records, backupRoot, connectionMsg, contactsFile, whatsappRecords,
						displayName, contactID, zSessionID, thumb);
				summaries.add(summary);
	            
	            System.out.println("<-------");
			}
			// These close calls are skipped when an exception is thrown above.
			rs.close();
			st.close();
			if (connectionCont != null)
				connectionCont.close();
			System.out.println("all is ok");
		} catch (Exception ce) {
			ce.printStackTrace();
		}
		
		System.out.println("Summaries[" + summaries.size() + "]: " + summaries);
		
		return summaries;
	}

	/**
	 * Returns the absolute path of the group or contact thumbnail, decrypted to a
	 * temporary file when the backup is encrypted, or null if there is none.
	 */
	private String getThumbnail(File backupRoot, ArrayList<MBDB.Record> whatsappRecords, Keybag keybag,
			long zGroupInfo, String contactID, Connection connectionMsg, Connection connectionCont) {
		//first check if it's a group
		try {
			String thumbPath = null;
			// Groups are resolved through the chat database by primary key; other sessions through
			// the contacts database by the number before '@'.
			if (zGroupInfo > 0) {
				Statement st = connectionMsg.createStatement();
				ResultSet grs = st.executeQuery("SELECT ZPICTUREPATH FROM ZWAGROUPINFO WHERE Z_PK=" + zGroupInfo);
				if (grs.next()) {
					thumbPath = grs.getString(1);
					System.out.println("Icon partial path is: " + thumbPath);
				}
				grs.close();
				st.close();
				
			} else {
				int index = contactID.indexOf("@");
				if (index > 0) {
					String whatsappID = contactID.substring(0, index);
					
					System.out.println("Whatsappid = " + whatsappID);
					
					if ((whatsappID == null) || (whatsappID.length() == 0)) {
						return null;
					}
					
					// When the contacts database was absent connectionCont is null, this throws,
					// and the catch turns it into a null result.
					PreparedStatement st = connectionCont.prepareStatement("SELECT ZPICTUREPATH FROM ZWASTATUS WHERE ZWHATSAPPID=?");
					st.setString(1, whatsappID);
					ResultSet grs = st.executeQuery();
					if (grs.next()) {
						thumbPath = grs.getString(1);
						System.out.println("Status icon partial path is: " + thumbPath);
					} 
					grs.close();
					st.close();
				} 
			}
			
			if (thumbPath == null) {
				return null;
			}
			
			// The picture path is tried as "Library/<path>.thumb" in the app domain first, then as
			// "<path>.thumb" in the shared domain.
			MBDB.Record profilePictureThumb = MBDB.findRecord(WA_DOMAIN, "Library/" + thumbPath + ".thumb", whatsappRecords);
			if (profilePictureThumb == null) {
				profilePictureThumb = MBDB.findRecord(WA_SHARED_DOMAIN, thumbPath + ".thumb", whatsappRecords);
			}
			if (profilePictureThumb == null) {
				return null;
			}

			File thumbFile = new File(backupRoot, profilePictureThumb.backupLocation());
			System.out.println("Thumb is: " + thumbFile);
			// A record can exist with no file at its backup location under backupRoot.
			if (!thumbFile.exists()) { //non-existing thumb
				return null;
			}
			
			// The temporary copy is deleted at JVM exit, so the returned path is only valid for
			// the life of the process.
			if (profilePictureThumb.hasEncryptionKey()) {
				//decrypt the file
				File tmpFile = File.createTempFile("tmp", ".jpg");
				tmpFile.deleteOnExit();
				EncryptionReader.decryptFile(thumbFile, profilePictureThumb, keybag, tmpFile);
				return tmpFile.getAbsolutePath();
			} else {
				return thumbFile.getAbsolutePath();				
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
