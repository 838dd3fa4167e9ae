/*
 * Builds an HTML page of recently used mail and message contacts from the backup's Recents SQLite
 * database. The constructor finds the database record and its write-ahead log record in the backup
 * listing, and it enables the summary only when the database exists. getHTMLForSummary opens the
 * database with the keybag and queries the recents, newest first. It writes one row per contact,
 * with an icon, an escaped name and address, and a list of formatted dates. Trial mode renders
 * only the first three rows but still counts every row for the footer.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MailRecentsSummary extends ScavengerHTMLSummary {
	/**
	 * Record for the Recents database. It is null when the backup has none, and then the summary
	 * stays disabled.
	 */
	private MBDB.Record recentsDB;
	/**
	 * Write-ahead log record. It may be null even when the main database exists, and both records
	 * are passed to the connection helper together.
	 */
	private MBDB.Record recentsDB_wal;
	
	public MailRecentsSummary(ArrayList<MBDB.Record> mbdb, File backupDirectory) {
		recentsDB = MBDB.findRecord("HomeDomain","Library/Mail/Recents",mbdb);
		recentsDB_wal = MBDB.findRecord("HomeDomain","Library/Mail/Recents-wal",mbdb);
		isEnabled = (recentsDB != null);
	}
	public String getTitle() {
		return "Recently Used Contacts";
	}
	public String getImageName() {
		return "contacts.png";
	}
	public String getLoadingTitle() {
		return "Accessing Mail and Messages Recents";
	}
	public String getLoadingMessage() {
		return "Reading Recent Contacts...";
	}
	public String getDefaultSaveName() {
		return "mail_recents.html";
	}
	/**
	 * Writes into a temporary HTML file that is deleted when the JVM exits, and returns that file.
	 * Any failure inside is rethrown wrapped in a RuntimeException.
	 */
	public File getHTMLForSummary(Keybag bkg, boolean isTrial, File backupDir, String trialPromoHTML) throws IOException {
		try {
			File htmlOut = File.createTempFile("mail_recents",".html");
			htmlOut.deleteOnExit();
			BufferedWriter bwriter = makeWriterAndBootstrapHeader(htmlOut,"Decipher Backup Browser Contacts");
			int trialDisplayLimit = 3;
			int count = 0;
			Connection c = SqliteJDBC.connectToDB(recentsDB, recentsDB_wal,backupDir, bkg);
			// When there is no connection, an error message is written instead of rows. The footer
			// still runs afterwards with a count of zero.
			if (null == c) {
				bwriter.write("<p>There was an error reading the mail-recents database file in this backup. Please let us know if you see this error!</p>");
				bwriter.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			}
			else {
				Statement s = c.createStatement();
				ResultSet rs = null;
				try {
					rs = s.executeQuery("SELECT display_name, bundle_identifier, address, sending_address, dates, last_date FROM recents ORDER BY last_date DESC");
				}
				catch (SQLException e) {
					// fall back to the query that joins the contacts table
					rs = s.executeQuery("SELECT recents.display_name, bundle_identifier, address, sending_address, dates, last_date, contacts.display_name FROM recents LEFT OUTER JOIN contacts on (contacts.recent_id = recents.ROWID) WHERE  (bundle_identifier = 'com.apple.mobilemail' OR   bundle_identifier = 'com.apple.MobileSMS')  AND original_source != 'com.apple.imdpersistence.IMDPersistenceAgent' ORDER BY last_date DESC");
				}
				// Icons are copied once before the loop, so every row refers to the same two
				// temporary files.
				String emailIconSrc = copyResFile("res/sent.png", "email");
				String smsIconSrc = copyResFile("res/sms.png", "sms");
				
				DateFormat dfmt = getShortDateFormatter();
				while (rs.next()) {
					// Every row is counted, including rows skipped in trial mode. With 10 rows, a
					// trial renders rows 1 to 3 and passes 10 to the footer.
					count++;
					if (!(isTrial && count > trialDisplayLimit)) {
						String bundleID = rs.getString(2);
						String type;
						String icon = null;
						// Mail and SMS bundles get an icon. Any other bundle, or a null one,
						// leaves icon null and puts the raw bundle identifier in the label.
						if (null == bundleID) {
							type = "Unknown Contact Type";
						}
						else if (bundleID.equals("com.apple.mobilemail")) {
							type = "Email";
							icon = emailIconSrc;
						}
						else if (bundleID.equals("com.apple.MobileSMS")) {
							type = "SMS/iMessage";
							icon = smsIconSrc;
						}
						else {
							type = "Unknown Contact Type: "+bundleID;
						}

						bwriter.write("<div class=\"row\">");
						bwriter.write("<div class=\"col-xs-2 col-sm-2 col-md-2 col-lg-2\">");
						bwriter.write("<img class=\"img img-responsive\" src=\"" + Util.imgSrcUrl(icon) + "\"/>");
						bwriter.write("</div>");
						bwriter.write("<div class=\"col-xs-10 col-sm-10 col-lg-10 col-md-10\" style=\"white-space:normal;\">");
						String address = SqliteJDBC.getEmojiSafeString(rs,3);
						// The display name is shown only when an address exists, so a row without
						// an address shows just the type and the dates.
						if (null != address) {
							String disp_name = SqliteJDBC.getEmojiSafeString(rs,1);
							if (disp_name != null) {
								bwriter.write("<h3>");
								bwriter.write(escapeHtml(disp_name));
								bwriter.write("</h3>");
							}
							bwriter.write("<h4>");
							bwriter.write(escapeHtml(address));
							bwriter.write("</h4>");
						}
						bwriter.write("<p>");
						bwriter.write(escapeHtml(type));
						String sendingAddress = SqliteJDBC.getEmojiSafeString(rs,4);
						if (null != sendingAddress) {
							bwriter.write(" connected to ");
							bwriter.write(escapeHtml(sendingAddress));
						}
						else if ("com.apple.mobilemail".equals(bundleID)) {
							bwriter.write(" with no sent-from address, possibly sent from a computer. ");
						}
						bwriter.write("</p>");
						// dates are stored as colon-separated millisecond timestamps
						String dates = rs.getString(5);
						if (null != dates) {
							// For example, "1000:2000" gives two list items under the plural
							// heading. An empty string gives one item that fails to parse and
							// prints "???".
							String[] dateParts = dates.split(":");
							bwriter.write("<p>");
							if (dateParts.length > 1) {
								bwriter.write("Dates of communication:");
							}
							else {
								bwriter.write("Date of communication:");
							}
							bwriter.write("<ul>");
							for (int i = 0; i < dateParts.length; i++) {
								bwriter.write("<li>");
								try {
									// Each part is read as milliseconds since the epoch, the unit
									// that Date expects.
									long datel = Long.parseLong(dateParts[i]);
									Date d = new Date(datel);
									bwriter.write(dfmt.format(d));
								}
								catch (NumberFormatException e) {
									bwriter.write("???");
								}
								bwriter.write("</li>");
							}
							bwriter.write("</ul>");
							bwriter.write("</p>");

						}
						bwriter.write("</div></div><hr/>");
					}
				}
				rs.close();
				s.close();
				c.close();
			}
			// Runs on both the error path and the success path, so the page is closed either way.
			writeTrialFooter(bwriter,trialDisplayLimit,"recently used contacts",count,trialPromoHTML,isTrial);
			closeBootstrapHeadersAndWriter(bwriter);
			return htmlOut;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Replaces the five HTML-significant characters with entities, so "A<B" becomes "A&lt;B".
	 * Every caller here passes a non-null string.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	/**
	 * Copies a classpath resource, looked up relative to Util, into a temporary .png file that is
	 * deleted when the JVM exits. It returns the file's absolute path for use as an image source.
	 */
	private String copyResFile(String resName, String prefix) throws IOException {
		InputStream is = Util.class.getResourceAsStream(resName);
		File tempPng = File.createTempFile(prefix,".png");
		tempPng.deleteOnExit();
		FileOutputStream os = new FileOutputStream(tempPng);
		PDB.copyFileStreams(is,os);
		is.close();
		os.close();
		return tempPng.getAbsolutePath();
	}
}
