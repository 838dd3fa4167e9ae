/*
 * Builds an HTML page of the call log from a device backup, listing each call newest first with a
 * caller name, photo and organisation taken from the address book when a match is found. The
 * constructor locates the call history and address book database records, trying an older call
 * history location when the newer one is absent, and enables the summary only if the call history
 * file exists under the backup directory. getHTMLForSummary opens the databases through
 * SqliteJDBC, reads calls from whichever table layout prepares successfully, matches each number
 * against the address book and writes one block per call to a temporary file. escapeHtml and
 * convertSecondsToWords format the text placed into each block.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.sqlite.Function;

public class CallHistorySummary extends ScavengerHTMLSummary {
	
	/**
	 * Backup records for each database; any of them may be null when the record is absent, and
	 * each -wal record is passed alongside its main database when connecting.
	 */
	private MBDB.Record callHistoryDB;
	private MBDB.Record callHistoryDB_wal;
	private MBDB.Record addressBookDB;
	private MBDB.Record addressBookPhotosDB;
	private MBDB.Record addressBookDB_wal;
	private MBDB.Record addressBookPhotosDB_wal;
	
	public CallHistorySummary(ArrayList<MBDB.Record> recs, File path){
		
		// The newer store is looked up first; its -wal record is found independently and may be
		// null even when the main file exists.
		callHistoryDB = MBDB.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata", recs);
		callHistoryDB_wal = MBDB.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata-wal", recs);
		if (callHistoryDB == null) {
			// fall back to the older call history database location
			callHistoryDB = MBDB.findRecord("WirelessDomain", "Library/CallHistory/call_history.db", recs);
			callHistoryDB_wal = MBDB.findRecord("WirelessDomain", "Library/CallHistory/call_history.db-wal", recs);
		}
		addressBookDB = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", recs);
		addressBookPhotosDB = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", recs);
		addressBookDB_wal = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal", recs);
		addressBookPhotosDB_wal = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal", recs);
		
		// Requires both the record and its file on disk, so a record listed in the backup but not
		// present under path leaves the summary disabled.
		isEnabled = (callHistoryDB != null) && (new File(path, callHistoryDB.backupLocation()).exists());
		
	}

	@Override
	public String getTitle() {
		return "Call History";
	}

	@Override
	public String getImageName() {
		return "phone.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Call History";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Call History and Contacts...";
	}

	@Override
	public String getDefaultSaveName() {
		return "call_history.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean trial,
			File backupDir, String utExport) throws IOException {
		
		try {
			// In trial mode only the first three calls are written, which are the newest because
			// of the DESC ordering; i still counts every row so the footer can report the total.
			int trialMax = 3;
			int i = 0;
			
			// The page goes to a temporary file that is deleted when the JVM exits, so the caller
			// must use it before then.
			File callLogFile = File.createTempFile("call_history", ".html");
			callLogFile.deleteOnExit();
			
			BufferedWriter writer = makeWriterAndBootstrapHeader(callLogFile, "Decipher Backup Browser Call History");
			
			// Both address book databases are optional; when one is missing, its connection stays
			// null and calls show their raw numbers or no photos.
			Connection connection_AB = (addressBookDB != null) ? SqliteJDBC.connectToDB(addressBookDB, addressBookDB_wal, backupDir, kb) : null;
			Connection connection_AB_images =  (addressBookPhotosDB != null) ?SqliteJDBC.connectToDB(addressBookPhotosDB, addressBookPhotosDB_wal, backupDir, kb) : null;
			PreparedStatement contact_ps = null;
			
			if (connection_AB != null){
				// strips everything but digits from a value; values containing '@' are returned unchanged
				Function.create(connection_AB, "unformat" , new Function(){
					@Override
					protected void xFunc() {
						try {
							String input = value_text(0);
							if (input == null) result((String) null);
							else {
								StringBuilder sb = new StringBuilder(input.length());
								for (char c : input.toCharArray()){
									if (c == '@'){
										result(input);
										return;
									} else if (Character.isDigit(c)){
										sb.append(c);
									}
								}
								result(sb.toString());
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
					
				});
				// The digits-only form of every stored address book value is compared with LIKE
				// against the suffix bound for each call, so punctuation and spacing in stored
				// numbers do not block a match.
				contact_ps = connection_AB.prepareStatement("SELECT record_id FROM ABMultiValue WHERE unformat(value) LIKE ?");
			}
			
			Connection connection_CH = SqliteJDBC.connectToDB(callHistoryDB, callHistoryDB_wal, backupDir, kb);
			
			PreparedStatement ps = null;
			boolean isIos8Plus = true;
			
			// Schema detection relies on the prepare failing: if ZCALLRECORD cannot be prepared,
			// the older call table is queried instead, and isIos8Plus switches the column meanings
			// used below.
			try {
				ps = connection_CH.prepareStatement("SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZFACE_TIME_DATA"
						+ " FROM ZCALLRECORD ORDER BY ZDATE DESC");
			} catch (Exception e){
				// older schema with a single "call" table
				ps = connection_CH.prepareStatement("SELECT address, date, duration, flags"
						+ " FROM call ORDER BY date DESC");
				isIos8Plus = false;
			}
			ResultSet r = ps.executeQuery();
			DateFormat format = getShortDateFormatter();
			while (r.next()){
				i++;
				if (trial && i > trialMax)
					continue;
				String number = r.getString(1);
				long date = r.getLong(2);
				long duration = r.getLong(3);
				// contactName starts as the raw number and is replaced only on an address book
				// match; later, the number row is shown only when the two differ.
				String contactName = number;
				byte[] image = null;
				String org = null;
				
				String numberSuffix = ScavengerUI.getPhoneSuffix(number);
				// The lookup is skipped when no suffix is returned or no address book is open;
				// only the first matching record_id is used, even if several values match.
				if (numberSuffix != null && contact_ps != null){
					
					contact_ps.setString(1, numberSuffix);
					ResultSet contact_r = contact_ps.executeQuery();
					
					if (contact_r.next()){
						long person = contact_r.getLong(1);
						Map<String, Object> info = AddressBookData.getContactInfoForNum(connection_AB, connection_AB_images, person);
						String first = (String) info.get("first");
						String last = (String) info.get("last");
						org = (String) info.get("org");
						image = (byte[]) info.get("thumb");
						
						contactName = AddressBookData.formatDisplayName(first, last, null, number);
					}
					contact_r.close();
					
				}				
				String  callType = "No Answer";
				// Newer schema: an originated call is Outgoing if answered, otherwise No Answer; a
				// received call is Incoming when it has a duration, otherwise Missed; a nonzero
				// sixth column appends Facetime.
				if (isIos8Plus){
					boolean answered = r.getBoolean(4);
					boolean originated = r.getBoolean(5);
					if (originated)
						callType = answered ? "Outgoing" : "No Answer";
					else
						callType = (duration > 0) ? "Incoming" : "Missed";
					if (r.getLong(6) != 0)
						callType += " Facetime";
				}
				else {
					// The older schema packs both facts into flags: bit 0x01 marks outgoing and
					// bit 0x10 marks Facetime, while duration decides whether the call was
					// answered. Example: flags 0x11 with duration 30 give "Outgoing Facetime";
					// flags 0 with duration 0 give "Missed".
					long flags =  r.getLong(4);
					boolean outgoing = (flags & 0x01) > 0;
					if (outgoing)
						callType = (duration > 0) ? "Outgoing" : "No Answer";
					else 
						callType = (duration > 0) ? "Incoming" : "Missed";
					boolean facetime = (flags & 0x10) > 0;
					if (facetime) 
						callType += " Facetime";
				}
				
				try {
					writer.write("<div class=\"growing\">");
					writer.write("<table>");
					writer.write("<tr>");
					writer.write("<td style=\"padding-right:15px; margin-right:15px\">");
					writer.write("<img width=\"50\" class=\"img img-responsive img-circle\" src=\"data:image;base64,");
					// When no thumbnail was found, a fixed inline image is written instead, so
					// every entry has a picture.
					if (image != null)
						writer.write(Base64.encodeBase64String(image));
					else
						writer.write("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAMAAAAp4XiDAAADBmlDQ1BJQ0MgUHJvZmlsZQAAKJGNlE1IFGEYx/+7jQixBpGZCMXQwSRUJg1SAnPXrzZlW8ZVU4TYnX13d3J2dpqZXVMkQoiOWcfoYkl0kOgUHjp0ykOEkGkXCTpaBJHgJWR7ZmY/ZkmxF2b2N8/H//mYZYCq11FNU7w8kFZNXRwI8DfGJ/jqT6hCDXygE5UMzR8OD9lMsag8HmB307oD6y37+A87NToVJBnqALVJhy9aHHP4qsXTpmYST1ospaJxYo24WY+IPcRPiY8lXRxzcZwZElDVTZyRNJ10vLXEHTkpaWkuEwtqXFaJtyx73JDSFEPzen9bu3DaNAeBrtPAkQ9l24QBLL8ATjWWbU31wMkxYKW9bNsR7f146taMRHubszVfgHr6ms/vNALVj4G9R/n8n2f5/N5zqkF9vFOkrJ4r7tjzEXD6Le58RSzSQezMZJ8OYJH2OHYUGLwPPPkGnHsFnHgDhGuASCe891C8THbHrtOT0WZ0OZky+TZBuMT76dUyPqhKrc18VFF422XwOjOYnmPxVqSVrFSod5wuH1NHhumX5vPeZUZfgT3z8Wgv7RKtxN/jrLfPeo/ELxNyf9BaIF1bCb1/xGHPedkMRhz2jqpKaKjA9WosdL2gyWlmQCzqG7nhvqL9VvRamLiBWJzKDFoxdZTbPZuKjDnsUWZTPaECf9azolX3LMUsaYr9n6fevO8xDgUMMlS6q+AhYgABtECDjgwS5JEpQiYrs2N0YgNT+0YqCLuYJ/825WzbObeRpWwraxSBEOabSwq88EX4KWwIi8KS8GOhIdtU9szrN2Vp7eEv0rUqF3UL3kJPjr5Edf3kVZAka7o0k+Hq1NVdQl1oKCtZNdiD0K5rSuaq1IKYrTRlV8rZPoPufle1g7ZHsatzb+vLtTa4lcl13+pcxa4y/0zFSlNVPpfj3PmMO8Nd4IJcB9cJnrvCdXNdXC89XeaGShkjpCJj2lYyEKUsFTPk1SremRML59tin9oBpjJdlnjrGxrWMwlZYa7P3CHu/zx/AbhwDd9yRqGKAAAACXBIWXMAAAsTAAALEwEAmpwYAAACf1BMVEX///8AAAAAAACAgIBAQEBmZmZtbW05OTlVVVVdXV1AQEBiYmJmZmZgYGBaWlpVVVU2NjYzMzM9PT1hYWFdXV1VVVU7OztYWFhVVVVVVVVSUlJYWFhiYmJXV1dVVVVXV1c5OTk2NjY5OTk6OjpSUlI5OTlSUlJgYGA6OjpSUlJSUlJaWlpUVFQ4ODhTU1NgYGA3NzdiYmJaWlo5OTk6OjpeXl44ODhUVFQ3NzdTU1M4ODhPT09XV1c4ODhcXFw3Nzc6OjpTU1M4ODg5OTlaWlo4ODhbW1tUVFQ5OTleXl45OTk5OTk4ODhaWlpeXl5TU1M6Ojo5OTk4ODg5OTlfX185OTlSUlJSUlJWVlY6OjpSUlJRUVFcXFxISEhKSkpeXl5aWlpdXV09PT1PT09PT09eXl5SUlJbW1tdXV09PT1CQkI6OjpdXV1bW1s6OjpSUlJcXFxCQkJBQUFRUVFPT086OjpRUVFWVlY7OztWVlZOTk5QUFA7OztPT09XV1ddXV07Ozs7OztbW1s7OztcXFxXV1dOTk5YWFhcXFxNTU1SUlJWVlZYWFhPT09VVVU/Pz9WVlZQUFBNTU1OTk5QUFA9PT1NTU1bW1s9PT09PT0/Pz9bW1tVVVU9PT1NTU1PT09OTk5dXV1cXFxbW1s+Pj5fX18+Pj5KSkpRUVFSUlJXV1c9PT0+Pj4/Pz9AQEBBQUFCQkJDQ0NERERFRUVGRkZHR0dISEhJSUlKSkpLS0tMTExNTU1OTk5PT09QUFBRUVFSUlJTU1NUVFRVVVVWVlZXV1dYWFhaWlpbW1tcXFxdXV1eXl5fX19gYGBhYWFjY2NmZmZnZ2dqamptbW1ubm6szOukAAAAq3RSTlMAAQICBAUHCQkLDA0PEBESExQVFRYYGhobHh8gIiMkKS0vMTU1Njg4Pj5BQUNEREVGRkdIS0xbW1xcZGdnaWlqamxtb29yc3R1dXh5enp6e3x9f4GBgoKDg4WGh4iKioqLkZOVl5ucnZ2goqOlpqirq6+wtLi5ubq/wMPDxsjKzM/Q0NPT1Nna2tzd4uLj4+Xn6erq6uvr7O3u7u7x8vLz9PX2+fr6+/39/f7kMHEMAAADN0lEQVRIx8WWz28bVRDHvzO7a7ulLoU4dSrygyZQVUqVhB6gVAhaCQnEiQMSR/4Bbtz6p3Dl2gMSR1RVoNJWQg0QcCPaRIiqTUsTlDiYOuv33nw5eG3HdsL6BHPY1c6bj+bHzpv3gP9C5CBl+WxlLImL8fbVvw9YjQ/QVS4tjD8XnaWtbi8/HMnLax+/pSVVpblW7fPvh9ajIc3iZwuqreCfNfaafqJ0Iwwa6KAi+XA6tJriGo3ms1ZwlxaRi8zOO2e6u5sGMzPvLuSnP1NN0XKAiChoNnOskYfMGpxFsSiEZqQLuV5IQxwJSJAgzOUiqwIVy3CAKXORPwF2HYowzS/yKQOsLQSByliul0n03ECAF0q5yIaA2Bf/7l+5gW1pXwPKZj6y/qN2W5WC+BfmtmW6MV8mQKFAJP7qyzTXC1ZWVYB2QhJ9vZvflsDNqFszufMbRkF+rQlAEoQuN0dCNmvSaRf5acS9H4wkADBEGMnL1JmQpWLh/SMYYe/PfHLePAHQoK+MbdTzJsypy+9WAy0QgEYi8ZNr1zf+DTnz9tJSPRhAUNoNUyreXf723iHI9NzFhamSfwx4ydSMrDQR9h6u3Fp/MIRULyzMvVyIYHs7UHi0GyBGSMY0gkt/X1+5/Ucf8uZH55KC0ECrGxJxAUCcBM9imSoq5tzPV2/tq9h7V04WNbhgweADGCeB0CPmiKJYMB9M48o7m+td5I0rlpg3mplRPEjPWC3QoIVgNKMFRuHi/UcZMvFpWS2YGUljNo4EJIEEBpJmNBM39UOjjXxw2YvRmIkYBSABIoo6ajMyVOo1QIHSUmDLe+sIFaIkoaIaOtoQXGq2WAJiYPI0Sb//HwmzhqHv7GgCENjpyTUoUC0bs1HXE8j+72zL0cpVQIFZ9k2hw883gpwDFCjzoCOWHDBvP46102dvmQMWYP+LRSAGmsKedZeRfmNQAEDqgAI3nsQgORT4UKREtPYNEAFPHx+fUGH+rSKSO1/cz+py8tzrr54QEuBhVxARbq19t7rdK+XRl6bnx8ePF4Yq2/berG89rT14lA5UX088/2JSLESqsYhojBZIOlrYS1s7O/X8yP9v+Qeck/CDH0bsaAAAAABJRU5ErkJggg==");
					writer.write("\" />");
					writer.write("</td><td>");
					// Text taken from the databases is escaped; dateText and callType are built
					// here from formatter output and fixed words and are written as they are.
					writer.write("<h4>" + escapeHtml(contactName) + "</h4>");
					if (org != null)
						writer.write("<div style=\"color:#BBB\">" + escapeHtml(org) + "</div>");
					writer.write("</td></tr>");
					
					if (number != null && !contactName.equals(number))
						writer.write("<tr><td></td><td>" + escapeHtml(number) + "</td></tr>");
					String dateText;
					// Both branches multiply by 1000 because Date takes milliseconds; the newer
					// schema's value first goes through PDB.normalizedTimestamp, while the older
					// value is used directly as seconds since the Unix epoch.
					if (isIos8Plus)
						dateText = format.format(new Date(PDB.normalizedTimestamp(date) * 1000L));
					else
						dateText = format.format(new Date(date * 1000L));
					
					writer.write("<tr><td></td><td>" + dateText + "</td></tr>");		
					writer.write("<tr><td></td><td>" + callType + "</td></tr>");	
					// Zero-length calls get no duration row.
					if (duration > 0)
						writer.write("<tr><td></td><td> "+ convertSecondsToWords(duration) + "</td></tr>");
					writer.write("</table>");
					writer.write("</div>");
					writer.write("<hr/>");
					
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			// i here is the total row count, including rows skipped in trial mode.
			writeTrialFooter(writer, trialMax, "contacts", i, utExport, trial);
			closeBootstrapHeadersAndWriter(writer);
			// contact_ps is closed before its connection, and unformat is removed before
			// connection_AB closes; a failure while removing it is printed and does not stop the
			// close.
			if (connection_CH != null)
				connection_CH.close();
			if (contact_ps != null)
				contact_ps.close();
			if (connection_AB_images != null)
				connection_AB_images.close();
			if (connection_AB != null){
				try {
					Function.destroy(connection_AB, "unformat");
				} catch (Throwable e) {
					System.out.println(e);
					e.printStackTrace();
				}
				connection_AB.close();
			}
			
			return callLogFile;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	// escapes text taken from the backup before it is placed into the HTML page
	private static String escapeHtml(String text){
		// A null input yields the four letters "null", which is the same text string concatenation
		// would print.
		if (text == null)
			return "null";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()){
			// Example: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;; every other character is
			// copied unchanged.
			switch (c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Spells out a duration given in seconds, choosing the units by size: under 60 gives seconds
	 * only, under 3600 gives minutes and seconds, and anything larger gives hours, minutes and
	 * seconds. Example: 3725 gives hours 1, (3725 - 3600) / 60 = 2 minutes and 3725 % 60 = 5
	 * seconds, so "1 hours, 2 minutes, 5 seconds"; 125 gives "2 minutes, 5 seconds". Units stay
	 * plural, and a negative value falls into the first branch.
	 */
	public static String convertSecondsToWords(long seconds){
		StringBuilder sb = new StringBuilder();
		if (seconds < 60)
			sb.append(seconds + " seconds");
		else if (seconds < 3600) {
			sb.append(seconds / 60 + " minutes, " + seconds % 60 + " seconds");
		} else {
			long hours = seconds / 3600;
			sb.append(hours + " hours, " + (seconds - hours * 3600) / 60 + " minutes, " 
						+ seconds % 60 + " seconds");
		}
		return sb.toString();
	}



}
