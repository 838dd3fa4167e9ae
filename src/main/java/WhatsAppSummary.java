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
 * closed here).
 */
public class WhatsAppSummary extends ScavengerHTMLSummary {

	private final Connection connectionMsg;
	private final String title;
	private final boolean isGroup;
	private final long zSessionID;
	private final String thumb;

	public WhatsAppSummary(ArrayList<MBDB.Record> records, File backupRoot, Connection connectionMsg, MBDB.Record contactsFile,
			ArrayList<MBDB.Record> whatsappIcons, String displayName, String contactID, long zSessionID, String thumb) {
		this.connectionMsg = connectionMsg;
		this.isGroup = contactID.endsWith("@g.us");
		this.title = displayName != null && displayName.length() > 0 ? displayName : contactID.split("@")[0];
		this.zSessionID = zSessionID;
		this.thumb = thumb;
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
				ps = connectionMsg.prepareStatement("SELECT ZISFROMME, ZTEXT, ZMESSAGEDATE, ZMEDIAITEM, ZFROMJID FROM ZWAMESSAGE"
						+ " WHERE ZCHATSESSION = ? ORDER BY ZMESSAGEDATE");
			}
			ps.setLong(1, zSessionID);
			ResultSet rs = ps.executeQuery();
			DateFormat df = getShortDateFormatter();
			while (rs.next()) {
				count++;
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
				w.write(text != null ? StringEscapeUtils.escapeHtml4(text) : rs.getLong(4) != 0 ? "<i>[media]</i>" : "");
				w.write("<br/><small class=\"text-muted\">" + date + "</small></div></div>");
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			System.out.println("whatsapp chat read failed: " + e);
			w.write("<p>The messages of this chat could not be read.</p>");
		}
		writeTrialFooter(w, 3, "messages", count, udid, isTrial);
		closeBootstrapHeadersAndWriter(w);
		return f;
	}
}
