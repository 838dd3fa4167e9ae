import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * One WhatsApp chat, read from the ChatStorage.sqlite connection shared by all chats (never
 * closed here). A picture message shows its picture, found among the records of the WhatsApp
 * domains.
 */
public class WhatsAppSummary extends ScavengerHTMLSummary {

	private final Connection connectionMsg;
	private final String title;
	private final boolean isGroup;
	private final long zSessionID;
	private final String thumb;
	private final ArrayList<MBDB.Record> whatsappRecords;
	private final File backupRoot;

	public WhatsAppSummary(ArrayList<MBDB.Record> records, File backupRoot, Connection connectionMsg, MBDB.Record contactsFile,
			ArrayList<MBDB.Record> whatsappRecords, String displayName, String contactID, long zSessionID, String thumb) {
		this.connectionMsg = connectionMsg;
		// Only contact IDs ending in "@g.us" count as groups, and only group chats show who sent
		// each received message.
		this.isGroup = contactID.endsWith("@g.us");
		this.title = displayName != null && displayName.length() > 0 ? displayName : contactID.split("@")[0];
		this.zSessionID = zSessionID;
		this.thumb = thumb;
		this.whatsappRecords = whatsappRecords;
		this.backupRoot = backupRoot;
		// A chat without a message connection stays disabled.
		isEnabled = connectionMsg != null;
	}

	public String getTitle() {return title;}
	public String getImageName() {return "wa_icon32.png";}
	public String getNonResourceImage() {return thumb;}
	public String getLoadingTitle() {return "Loading Chat";}
	public String getLoadingMessage() {return "Reading WhatsApp messages...";}
	public String getDefaultSaveName() {return NicePhotoGallery.sanitizeLastPathComponent(title) + ".html";}

	public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupDir, String udid) throws IOException {
		File f = File.createTempFile("whatsapp", ".html");
		f.deleteOnExit();
		BufferedWriter w = makeWriterAndBootstrapHeader(f, "WhatsApp chat with " + title);
		w.write("<h3>" + StringEscapeUtils.escapeHtml4(title) + "</h3>");
		int count = 0;
		try {
			PreparedStatement ps;
			try {
				// a group message's sender is its group member; names come from the push names
				ps = connectionMsg.prepareStatement("SELECT m.ZISFROMME, m.ZTEXT, m.ZMESSAGEDATE, m.ZMEDIAITEM,"
						+ " COALESCE(g.ZCONTACTNAME, p.ZPUSHNAME, g.ZMEMBERJID, m.ZFROMJID) FROM ZWAMESSAGE m"
						+ " LEFT JOIN ZWAGROUPMEMBER g ON g.Z_PK = m.ZGROUPMEMBER"
						+ " LEFT JOIN ZWAPROFILEPUSHNAME p ON p.ZJID = COALESCE(g.ZMEMBERJID, m.ZFROMJID)"
						+ " WHERE m.ZCHATSESSION = ? ORDER BY m.ZMESSAGEDATE");
			} catch (SQLException e) {
				// If the query joining group members and push names cannot be prepared, this plain
				// query is used instead, and column 5 is the raw ZFROMJID.
				ps = connectionMsg.prepareStatement("SELECT ZISFROMME, ZTEXT, ZMESSAGEDATE, ZMEDIAITEM, ZFROMJID FROM ZWAMESSAGE"
						+ " WHERE ZCHATSESSION = ? ORDER BY ZMESSAGEDATE");
			}
			ps.setLong(1, zSessionID);
			ResultSet rs = ps.executeQuery();
			// a picture message (ZMESSAGETYPE 1) has its file in its media item; a schema without these reads as none
			PreparedStatement media = null;
			try {
				media = connectionMsg.prepareStatement("SELECT i.ZMEDIALOCALPATH, i.ZTHUMBNAILLOCALPATH FROM ZWAMEDIAITEM i"
						+ " JOIN ZWAMESSAGE m ON m.ZMEDIAITEM = i.Z_PK WHERE i.Z_PK = ? AND m.ZMESSAGETYPE = 1");
			} catch (SQLException e) {
			}
			DateFormat df = getShortDateFormatter();
			while (rs.next()) {
				count++;
				// In trial mode every row is still counted so the footer can report the total, but
				// only the first 3 are written.
				if (isTrial && count > 3) continue;
				boolean fromMe = rs.getInt(1) == 1;
				String text = SqliteJDBC.getEmojiSafeString(rs, 2);
				// ZMESSAGEDATE is seconds since 2001-01-01
				String date = df.format(new Date((long) ((rs.getDouble(3) + 978307200L) * 1000)));
				String from = !fromMe && isGroup ? SqliteJDBC.getEmojiSafeString(rs, 5) : null;
				w.write("<div style=\"text-align:" + (fromMe ? "right" : "left") + "\"><div class=\"" + (fromMe ? "sent" : "received")
						+ "\" style=\"display:inline-block; max-width:70%; margin:4px; padding:6px 10px; border-radius:8px; background:"
						+ (fromMe ? "#DCF8C6" : "#EEEEEE") + "\">");
				if (from != null) w.write("<b>" + StringEscapeUtils.escapeHtml4(from) + "</b><br/>");
				// A picture is looked up only for a message with no text and a media item, and
				// only when the media query could be prepared. getLong reads a NULL item as 0.
				String picture = text == null && rs.getLong(4) != 0 && media != null ? picture(media, rs.getLong(4), keybag) : null;
				if (picture != null)
					// a URI with its characters escaped: the default backup folder's name holds backslashes on Linux
					w.write("<img src=\"" + StringEscapeUtils.escapeHtml4(new File(picture).toURI().toString()) + "\" style=\"max-width:100%; border-radius:6px\"/>");
				else
					w.write(text != null ? StringEscapeUtils.escapeHtml4(text) : rs.getLong(4) != 0 ? "<i>[media]</i>" : "");
				w.write("<br/><small class=\"text-muted\">" + date + "</small></div></div>");
			}
			rs.close();
			ps.close();
			if (media != null) media.close();
		} catch (SQLException e) {
			System.out.println("whatsapp chat read failed: " + e);
			w.write("<p>The messages of this chat could not be read.</p>");
		}
		writeTrialFooter(w, 3, "messages", count, udid, isTrial);
		closeBootstrapHeadersAndWriter(w);
		return f;
	}

	/**
	 * The file of a picture message's media item: its local path, else its thumbnail, decrypted to a
	 * temporary file when the backup is encrypted. Null when the item is no picture or neither file
	 * is in the backup.
	 */
	private String picture(PreparedStatement media, long item, Keybag keybag) throws SQLException {
		ArrayList<String> paths = new ArrayList<String>();
		media.setLong(1, item);
		ResultSet rs = media.executeQuery();
		// Only the first row counts. The local path is tried before the thumbnail.
		if (rs.next()) {
			paths.add(rs.getString(1));
			paths.add(rs.getString(2));
		}
		rs.close();
		// the item's paths are relative to a folder of the app's: the record whose path ends with one is its file
		for (String p : paths) {
			for (MBDB.Record r : whatsappRecords) {
				// A path matches a record that is the same path or ends in "/" plus it, e.g.
				// "Media/pic.jpg" matches "Library/Media/pic.jpg".
				if (p == null || p.length() == 0 || r.path == null || !(r.path.equals(p) || r.path.endsWith("/" + p))) continue;
				File f = new File(backupRoot, r.backupLocation());
				// A matching record whose file is not in the backup folder is skipped, and the
				// search goes on.
				if (!f.exists()) continue;
				// An unencrypted file is shown from the backup itself, without a copy.
				if (!r.hasEncryptionKey()) return f.getAbsolutePath();
				try {
					File tmpFile = File.createTempFile("tmp", ".jpg");
					tmpFile.deleteOnExit();
					EncryptionReader.decryptFile(f, r, keybag, tmpFile);
					return tmpFile.getAbsolutePath();
				} catch (IOException e) {
					System.out.println("whatsapp picture could not be decrypted: " + e);
					// A failed decryption ends the search; the thumbnail is not tried.
					return null;
				}
			}
		}
		return null;
	}
}
