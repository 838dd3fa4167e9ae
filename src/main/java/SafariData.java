/*
 * Builds HTML reports of Safari data found in a device backup: recent searches and pre-iOS8
 * browsing history from property lists, iOS8+ browsing history and bookmarks from SQLite
 * databases. Each nested summary's constructor looks up its file's record by domain and relative
 * path in the MBDB record list and sets isEnabled, and the holder keeps that record for the later
 * HTML call. Each HTML method writes to a temp file that is deleted on exit and returns that file.
 * With trial mode on, output is capped at three items, and a footer is written from the count that
 * is passed in.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SafariData {
	
	public static final boolean SAFARI_DEBUG = false;
	
	/**
	 * Domains are paired with a relative path in MBDB.findRecord. The search, bookmark and
	 * old-history lookups use these shared constants, and the iOS8 history summary declares its
	 * own domain constant.
	 */
	public static final String SAFARI_DOMAIN = "AppDomain-com.apple.mobilesafari";
	public static final String SAFARI_OLD_DOMAIN = "HomeDomain";

	
	public static String SAFARI_OLD_HISTORY = "Old Safari History";
	public static String SAFARI_HISTORY = "Safari History";
	
	//escapes text so it can be written into HTML content or a quoted attribute
	private static String escapeHtml(String text) {
		// The ampersand must be replaced first; otherwise the entities added by the later
		// replacements would be escaped again, so "<" would end up as "&amp;lt;" instead of
		// "&lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	public static class SafariSearchSummary extends PListScavengerSummary {
		
		public static String SAFARI_SEARCH_PATH = "Library/Safari/RecentSearches.plist";
		
		public SafariSearchSummary(ArrayList<MBDB.Record> mbdb, File root) {
			MBDB.Record r = MBDB.findRecord(SAFARI_DOMAIN, SAFARI_SEARCH_PATH, mbdb);
			
			// Enabled only when the record exists and its backed-up file is actually present under
			// the backup root.
			if(r != null && (new File(root, r.backupLocation())).exists()) {
				isEnabled = true;
				plistRecord = r;
			} else {
				isEnabled = false;
			}
		}
		
		@Override
		public String getTitle() {
			return "Safari Search History";
		}

		@Override
		public String getImageName() {
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Safari Search History...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_search.html";
		}

		@Override
		public File getHTMLForPlistContents(Keybag kb, boolean trail, File backupRoot, String callToAction, NSObject root) throws IOException {
			int trialModeLimit = 3;
			
			File temp = File.createTempFile("saf_srch", ".html");
			temp.deleteOnExit();
			
			BufferedWriter bw = makeWriterAndBootstrapHeader(temp, "Archive Viewer Safari Search History");
			
			// Any root that is missing or is not a dictionary produces only the support message
			// and no list.
			if(root == null || !(root instanceof NSDictionary)) {
				bw.write("<p>Safari search history not found or has an unexpected format. Please let us know!</p><br/><a href=\"http://helpdesk.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			} else {
				NSDictionary searchDict = (NSDictionary) root;
				
				// The cast throws ClassCastException if "RecentSearches" holds something other
				// than an array; only a missing key reaches the null branch below.
				NSArray recentDicts = (NSArray) searchDict.objectForKey("RecentSearches");
				
				if(recentDicts == null) {
					bw.write("<p>Safari search history has an unexpected format. Please let us know!</p><br/><a href=\"http://helpdesk.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
				} else {
					
					bw.write("<ul class=\"list-group\">");
					
					// In trial mode len is capped before the loop, so at most three searches are
					// written, and the capped len is also the count given to the footer.
					int len = recentDicts.count();
					
					if(trail) {
						len = Math.min(trialModeLimit, len);
					}
					
					for(int i=0;i<len;i++) {
						if(trail && i > trialModeLimit)
							break;
						
						NSObject d = recentDicts.objectAtIndex(i);
						
						String search = null;
						
						// Each entry's toString is escaped before being written; a null entry is
						// shown as the fixed text below.
						if(d != null)
							search = d.toString();
						else
							search = "Null search";
						
						bw.write("<li class=\"list-group-item\">");
						bw.write(escapeHtml(search));
						bw.write("</li>");
					}
					
					bw.write("</ul>");
					
					writeTrialFooter(bw, trialModeLimit, "Safari searches", len, callToAction, trail);
				}
			}

			
			closeBootstrapHeadersAndWriter(bw);
			
			return temp;
		}
	}
	
	
	public static class SafariBrowsingSummary2 extends ScavengerHTMLSummary {
		
		public static final String SAFARI_BROWSING_IOS_8_PATH = "Library/Safari/History.db";
		public static final String SAFARI_BROWSING_IOS_8_PATH_WAL = "Library/Safari/History.db-wal";
		public static final String SAFARI_BROWSING_IOS_8_DOMAIN = "AppDomain-com.apple.mobilesafari";
		
		private MBDB.Record historyDB;
		private MBDB.Record historyDB_wal;
		
		public SafariBrowsingSummary2(ArrayList<MBDB.Record> mbdb, File root) {
			MBDB.Record r = MBDB.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN, SAFARI_BROWSING_IOS_8_PATH, mbdb);
			// The write-ahead log record may be null; it is passed to the connection call as
			// found.
			MBDB.Record wAL = MBDB.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN, SAFARI_BROWSING_IOS_8_PATH_WAL, mbdb);
			

			historyDB = r;
			historyDB_wal = wAL;
			
			// Unlike the plist summaries, this one is enabled by the database record alone,
			// without checking for the file on disk.
			isEnabled = (r != null);
		}
		
		@Override
		public String getTitle() {
			return "Safari History (iOS8 and Above)";
		}

		@Override
		public String getImageName() {
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Safari Browsing History...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_history.html";
		}
		
		@Override
		public File getHTMLForSummary(Keybag kb, boolean trail, File backupDir,
				String callToAction) throws IOException {
			
			// Every exception, including the IOException the signature declares, leaves this
			// method wrapped in a RuntimeException.
			try {
				int trialModeLimit = 3;
				
				int total = 0;
				
				File temp = File.createTempFile("saf_srch", ".html");
				temp.deleteOnExit();
				
				BufferedWriter bw = makeWriterAndBootstrapHeader(temp, "Archive Viewer Safari History");
				
				bw.write("</div>");
				
				// If no connection is made, no list is written and total stays 0 for the footer.
				Connection c = SqliteJDBC.connectToDB(historyDB, historyDB_wal, backupDir, kb);
				
				if(c != null) {
					DateFormat df = getShortDateFormatter();
					
						Statement stmt = c.createStatement();		
			        	// Each result row is one visit paired with its history item, newest visit
			        	// first, so a URL visited several times appears once per visit.
			        	ResultSet rs = stmt.executeQuery( "select url,  visit_time, title from history_items " +
			        			"left outer join history_visits where history_items.id=history_visits.history_item " +
			        			"order by visit_time DESC" );
			        	
			        	bw.write("<div class=\"list-group\">");
			        	
			        	while (rs.next()) {
			        		// The counter grows for every row, even rows skipped in trial mode, so
			        		// the footer receives the full number of visits while only the first
			        		// three are written.
			        		++total;
			        		
			        		if(trail && total > trialModeLimit) 
			        			continue;
			        		
			        		String URL = rs.getString(1);
			        		// A missing URL becomes "#" so the link and heading still have text to
			        		// escape.
			        		if(URL == null)
			        			URL = "#";
			        		long rawTime = rs.getLong(2);
			        		String title = rs.getString(3);
			        		
			        		bw.write("<a href=\"");
			        		bw.write(escapeHtml(URL));
			        		bw.write("\" class=\"list-group-item\">");
			        		
			        		// Titled entries show the title with the URL underneath in small text;
			        		// untitled ones show only the URL as the heading.
			        		if(title != null && title.length() > 0) {
			        			bw.write("<h4>");
			        			bw.write(escapeHtml(title));
			        			bw.write("<br/><small>");
			        			bw.write(escapeHtml(URL));
			        			bw.write("</small>");
			        			bw.write("</h4>");
			        		} else {
			        			bw.write("<h4>");
			        			bw.write(escapeHtml(URL));
			        			bw.write("</h4>");
			        		}
			        		bw.write("<p>");
			        		
			        		// The normalized value is treated as Unix seconds and scaled to
			        		// milliseconds for Date.
			        		long timeInUnixTime = PDB.normalizedTimestamp(rawTime);
			        		Date visitTime = new Date(timeInUnixTime * 1000L);
			        		
			        		bw.write(df.format(visitTime));
			        		bw.write("</p>");
			        		bw.write("</a>");
			        	}
			        	
			        	bw.write("</div>");
			        	
			        	rs.close();
			        	stmt.close();
			        	
			        	c.close();
		        }
				
				bw.write("<div>");
				
				writeTrialFooter(bw, trialModeLimit, "Safari history items", total, callToAction, trail);
				closeBootstrapHeadersAndWriter(bw);
				
				return temp;
			
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	public static class SafariBrowsingSummary extends PListScavengerSummary {
		
		public static final String SAFARI_BROWSING_OLD_PATH = "Library/Safari/History.plist";
		
		public SafariBrowsingSummary(ArrayList<MBDB.Record> mbdb, File root) {
			// The home domain is tried first, then the Safari app domain, and whichever record is
			// found is kept in plistRecord.
			MBDB.Record r = MBDB.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_OLD_PATH, mbdb);
			
			if(r != null) {
				plistRecord = r;
			} else {
				//try another domain, just in case
				plistRecord = MBDB.findRecord(SAFARI_DOMAIN, SAFARI_BROWSING_OLD_PATH, mbdb);
			}
			
			// Enabled only if a record was found and its file exists under the backup root.
			if(plistRecord != null && (new File(root, plistRecord.backupLocation())).exists())
				isEnabled = true;
			else
				isEnabled = false;
		}
		
		
		@Override
		public String getTitle() {
			return "Safari Browsing History (iOS7 and Below)";
		}

		@Override
		public String getImageName() {
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Safari Browsing History...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_history.html";
		}
		
		@Override
		public File getHTMLForPlistContents(Keybag kb, boolean trail, File backupDir, String callToAction, NSObject root)
				throws IOException {
			
			File temp = File.createTempFile("saf_history", ".html");
			temp.deleteOnExit();
			
			// Unlike the other summaries, this page writes its own header and closing tags and
			// applies no trial limit, so every history entry is written.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), Charset.forName("UTF-8")));
			
			bw.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n<html>\n    <head>");
			bw.write("<link rel=\"stylesheet\" href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.1/css/bootstrap.min.css\">");
			bw.write("<title>Archive Viewer Safari Browsing History</title>");
			bw.write("</head><body><div class=\"container\">");
			
			if (root == null || !(root instanceof NSDictionary)) {
				bw.write("<p>There was an error reading your Safari history file! We would love to know about this error. Please click below to contact our customer support.</p>");
				bw.write("<a href=\"http://helpdesk.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			} else {
				NSDictionary histDict = (NSDictionary) root;
				bw.write("<div class=\"list-group\">");
				
				NSArray dates = (NSArray) histDict.objectForKey("WebHistoryDates");
				
				if(dates != null) {
					NSObject dateObjects[] = dates.getArray();
					for(int i=0;i<dateObjects.length;i++) {
						// Every element of the array must be a dictionary, and the values read
						// from it must have the cast types, or a ClassCastException ends the
						// method.
						NSDictionary browseDateDict = (NSDictionary) dateObjects[i];
						
						NSString link = (NSString) browseDateDict.objectForKey("");
						NSString browseDate = (NSString) browseDateDict.objectForKey("lastVisitedDate");
						NSString pageTitle = (NSString) browseDateDict.objectForKey("title");
						NSNumber visitCount = (NSNumber) browseDateDict.objectForKey("visitCount");
						
						bw.write("<a href=\"");
						
						//prevent XSS attacks by making sure people can't edit our link out of an href
						bw.write(escapeHtml(link + ""));
						bw.write("\" class=\"list-group-item\">");
						// String.valueOf likewise renders a missing title as "null"; the visit
						// count is concatenated the same way.
						bw.write("<h4 class=\"list-group-item-heading\">" + escapeHtml(String.valueOf(pageTitle)) + "</h4>");
						bw.write("<p class=\"list-group-item-text\">(Visited " + visitCount + " times)</p>");
						
						if(browseDate != null) {
							// The stored date is parsed as a decimal number and truncated to whole
							// seconds, so "1400000000.75" becomes 1400000000 before normalization.
							long unixTime = (long) (new Double(browseDate.toString()).doubleValue());
		
							unixTime = PDB.normalizedTimestamp(unixTime);
							
							Date lastVisit = new Date(unixTime * 1000);
							
							// The date is printed with Date's default toString format, not the
							// short date formatter used by the iOS8 history page.
							bw.write("<p class=\"list-group-item-text\">Last visit: " + lastVisit + "</p>");
						}
						
						bw.write("</a>");
					}
				}
				
				bw.write("</div>");
				
			}
			
			bw.write("</body></html>");
			bw.close();
			
			return temp;
		}
	}	
	
	public static class SafariBookmarksSummary extends ScavengerHTMLSummary {
		
		public static final String SAFARI_BOOKMARKS_PATH = "Library/Safari/Bookmarks.db";
		 
		private MBDB.Record bookmarksDB;
		
		public SafariBookmarksSummary(ArrayList<MBDB.Record> mbdb, File root) {
			MBDB.Record r = MBDB.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BOOKMARKS_PATH, mbdb);
			
			// Enabled only when the bookmarks record exists and its file is present under the
			// backup root; otherwise bookmarksDB stays null.
			if(r != null && (new File(root, r.backupLocation())).exists()) {
				isEnabled = true;
				bookmarksDB = r;
			} else {
				isEnabled = false;
			}
		}
		
		@Override
		public String getTitle() {
			return "Safari Bookmarks";
		}

		@Override
		public String getImageName() {
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Safari Bookmarks...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_bookmarks.html";
		}
		
		@Override
		public File getHTMLForSummary(Keybag kb, boolean trail, File backupDir, String callToAction) throws IOException {
			int trialModeLimit = 3;
			
			int itemsProcessed = 0; 
			
			File temp = File.createTempFile("saf_bookmark", ".html");
			temp.deleteOnExit();
			
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), Charset.forName("UTF-8")));
			
			// The Netscape bookmark file layout lets browsers import the saved page as bookmarks. The
			// charset line comes first, so that the doctype falls past the 64 bytes that file-type
			// sniffing reads, and the browser pane shows the page as HTML.
			bw.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n");
			bw.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<HTML>");
			bw.write("<Title>Bookmarks</Title>\n");
			bw.write("<H1>Bookmarks</H1>\n");
			
			try {
				// This connection call is given no write-ahead log record.
				Connection c = SqliteJDBC.connectToDB(bookmarksDB, backupDir, kb);
				if(c != null) {
					// The walk starts at parent id 0, and the returned count includes all nested
					// levels the walk reached.
					itemsProcessed += writeBookmarksForParent(0L, bw, c, trail);
					
			        c.close();
		        } else {
		        	// Without a connection the page holds only this message, and the footer gets a
		        	// count of 0.
		        	bw.write("Error reading bookmarks database.");
		        }
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			
			bw.write("<br/><br/>");
			
			writeTrialFooter(bw, trialModeLimit, "Safari Bookmarks", itemsProcessed, callToAction, trail);

			bw.write("</HTML>");
			bw.close();
			return temp;
		}
		
		/**
		 * Writes the children of one parent as Netscape bookmark entries and recurses into
		 * folders. It returns the number of rows it counted at this level plus the counts returned
		 * by nested calls.
		 */
		private static int writeBookmarksForParent(long parent, BufferedWriter bw, Connection c, boolean trail) throws IOException {
			try {
				int trialModeLimit = 3;
				
				int itemsProcessed = 0;
				
				// Ordering by type puts link rows (type 0) before folder rows (type 1) within each
				// folder.
				PreparedStatement stmt = c.prepareStatement("select title, url, type, id from bookmarks where parent=? ORDER BY type ");
				stmt.setLong(1, parent);
			    ResultSet rs = stmt.executeQuery();
			    while(rs.next()) {
			    	// The counter is local to each call, so in trial mode every folder can show up
			    	// to three of its own children. Rows past the limit are skipped without
			    	// recursion, so their descendants are never counted.
			    	++itemsProcessed;
			    	
			    	if(trail && itemsProcessed > trialModeLimit)
			    		continue;
			    	
			    	String title = rs.getString(1);
			    	String url = rs.getString(2);
			    	long type = rs.getLong(3);
			    	long id = rs.getLong(4);
		
			    	// Type 1 rows are folders, written as a heading followed by a nested
			    	// definition list that holds their children.
			    	if(type == 1) {
			    		bw.write("<DT><H3 FOLDED>");
			    		if(title != null && title.length() > 0)
			    			bw.write(escapeHtml(title));
			    		else
			    			bw.write("Untitled Bookmark Folder");
			    		bw.write("</H3>");
			    		bw.write("<DL><p>");
			   
			    		// The nested count is added to this level's counter. In trial mode, if the
			    		// second root item is a folder with four children, the counter reaches 6,
			    		// and every later root item is skipped.
			    		itemsProcessed += writeBookmarksForParent(id, bw, c, trail);
			 
			    		bw.write("</DL><p>");
			    	} else if(type == 0 && url != null && url.length() != 0) {
			    		bw.write("<DT><A HREF=\"");
			    		bw.write(escapeHtml(url));
			    		bw.write("\">");
			    		if(title != null && title.length() > 0)
			    			bw.write(escapeHtml(title));
			    		else
			    			bw.write("Untitled Bookmark");
			    		bw.write("</A>\n");
			    	}
			    }
			    
			    rs.close();
			    stmt.close();
			    
		    	return itemsProcessed;
		    	
		    } catch (SQLException s) {
		    	throw new RuntimeException(s);
		    }
		}
	}
}
