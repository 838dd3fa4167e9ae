/*
 * Finds device backups and lists the message attachment files a backup still stores but the SMS
 * database no longer references, then writes them as a JavaScript array into an HTML page.
 * filterBackupsForUDID picks backup folders that match a device ID. addDeletedAttachmentsFor
 * parses a backup's MBDB index, opens its sms.db with any WAL moved beside it, collects the
 * unreferenced MediaDomain SMS files and then restores the WAL. writePageStart,
 * writeAllRecoveredImages and writePageEnd must be called in that order on one writer, because
 * they share the static counter _numImages, which places commas and gives the final count and is
 * reset only by writePageStart.
 */
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class DeletedAttachments
{
	/**
	 * Each subfolder of each existing candidate directory becomes a map with "file", "name"
	 * (default "Unknown Device") and, only when Info.plist holds an NSDate, "date". Missing or
	 * empty candidates are skipped, and parse or cast errors propagate to the caller.
	 */
	public static ArrayList<HashMap> filterBackupsForUDID(ArrayList<String> candidates, String phoneUDID) throws Exception
	{
		ArrayList<HashMap> backups = new ArrayList<HashMap>();
		for(String backupDir : candidates)
		{
			File dir = new File(backupDir);
			if(!dir.exists())
				continue;
			File[] found = dir.listFiles();
			if(found == null || found.length == 0)
				continue;
					
			for(File sub : found)
			{
				if(!sub.exists() || !sub.isDirectory())
					continue;
				
				if(!new File(sub, "3d0d7e5fb2ce288813306e4d4636395e047a3d28").exists()) //Make sure entries exist.
					continue;
				
				String backupName = "Unknown Device";
				Date backupDate = null;
				
				File info = new File(sub, "Info.plist");
				// A folder without Info.plist is still kept, unnamed and undated, because no
				// identifier check can run.
				if(info.exists())
				{
					NSDictionary dict = (NSDictionary)PropertyListParser.parse(info);
					if(dict != null)
					{
						NSString uniqueID = (NSString)dict.objectForKey("Unique Identifier");
						// Only an identifier that is present and differs case-insensitively from
						// phoneUDID excludes the folder, and the continue moves to the next
						// subfolder; a missing identifier keeps the folder.
						if(uniqueID != null)
						{
							String uniqueString = uniqueID.toString();
							if(uniqueString != null)
								if(phoneUDID.equalsIgnoreCase(uniqueString) == false)
									continue;
						}
						
						NSString device = (NSString)dict.objectForKey("Display Name");
						if(device != null)
							backupName = device.toString();
						
						NSObject lastBackup = dict.objectForKey("Last Backup Date");
						if(lastBackup != null && lastBackup instanceof NSDate)
							backupDate = ((NSDate)lastBackup).getDate();
					}
				}
				
				HashMap<String,Object> mapVal = new HashMap<String,Object>();
				mapVal.put("file", sub);
				mapVal.put("name", backupName);
				if(backupDate != null)
					mapVal.put("date", backupDate);
				
				backups.add(mapVal);
			}
		}
		
		return backups;
	}
	
	/**
	 * Pairs an MBDB record with the backup directory holding its stored file, so that the file
	 * resolves as new File(inBackup, backupLocation()).
	 */
	public static class BackupRecord
	{
		public File inBackup;
		public MBDB.Record mbdbRecord;
	}
	
	/**
	 * Returns an empty list when there is no MBDB index or no sms.db. filesThatExist is both
	 * checked and extended, so across calls for several backups each backupLocation is reported
	 * once.
	 */
	public static ArrayList<BackupRecord> addDeletedAttachmentsFor(File backDir, Set<String> filesThatExist) throws Exception {
		ArrayList<MBDB.Record> fileList = MBDB.parseMBDB(backDir);
		if (fileList == null)
			return new ArrayList<BackupRecord>();

		MBDB.Record smsDb = MBDB.findRecord(fileList, "HomeDomain", "Library/SMS/sms.db");
		MBDB.Record wal = MBDB.findRecord(fileList, "HomeDomain", "Library/SMS/sms.db-wal");
		
		boolean copyBackCheckpoint = false;
		ArrayList<BackupRecord> results = null;
		if (smsDb == null)
			return new ArrayList<BackupRecord>();	// Nothing to do, really.

		if (wal != null) {
			// SQLite looks for the WAL at the database path plus "-wal", so the backup's WAL is
			// renamed there before opening, and copyBackCheckpoint records that it must be put
			// back.
			FileUtils.moveFile(new File(backDir, wal.backupLocation()), new File(backDir, smsDb.backupLocation() + "-wal"));
			copyBackCheckpoint = true;
		}
		
		Connection c = null;
		try
		{
			c = SqliteJDBC.connectToDB(new File(backDir, smsDb.backupLocation()).getAbsolutePath());

			// Only databases that have an attachment table are scanned; any other database yields
			// an empty list.
			if(hasAttachmentsTable(c))
				results = doV6Recovery(c, fileList, backDir, filesThatExist);
			else
				results = new ArrayList<BackupRecord>();

			if (c != null)
			{
				try
				{
					Statement stat = c.createStatement();
					ResultSet ckpResult = stat.executeQuery("PRAGMA wal_checkpoint;");
					ckpResult.next();
					if (ckpResult.getInt(1) != 0) {
						throw new RuntimeException("Checkpoint failed during attachment recovery!");
					}
					ckpResult.close();
					stat.close();
				
					File wal2 = new File(backDir, smsDb.backupLocation() + "-wal");
					if (wal2.exists())
						wal2.delete();
				}
				catch (SQLException ex) {
					// this is fine. ignore.
				}
			}
		}
		finally
		{
			// Closing the connection also closes its statements and result sets.
			if (c != null)
				c.close();
		
			// Put a remaining WAL back where the backup expects it, also when recovery failed.
			File wal2 = new File(backDir, smsDb.backupLocation() + "-wal");
			// A non-empty WAL left after recovery goes back to the backup's WAL name and is
			// refused if none existed before. If one was moved in but is now gone or empty, an
			// empty file is recreated at the original name.
			if (wal2.exists() && wal2.length() > 0)
			{
				if (!copyBackCheckpoint)
					 throw new RuntimeException("We introduced a WAL");

				FileUtils.moveFile(wal2, new File(backDir, wal.backupLocation()));
			}
			else if (copyBackCheckpoint)
			{
				File wal3 = new File(backDir, wal.backupLocation());
				wal3.createNewFile();
			}
		}
		return results;
	}

	private static boolean hasAttachmentsTable(Connection c) throws Exception
	{
		try
		{
			Statement s = c.createStatement();
			ResultSet rs = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' "
				+ "AND name='attachment'");
			boolean has = rs.next();
			rs.close();
			s.close();
			return has;
		}
		catch (SQLException e)
		{
			// An unreadable schema counts as having no attachment table.
		}
		return false;
	}
	
	/**
	 * Takes each MediaDomain file under Library/SMS and checks whether its directory, relative to
	 * "SMS/", occurs inside any attachment filename; files whose directory matches none are
	 * reported.
	 */
	private static ArrayList<BackupRecord> doV6Recovery(Connection c, ArrayList<MBDB.Record> fileList, File backDir, Set<String> filesThatExist) throws Exception {

		PreparedStatement p = c.prepareStatement("select ROWID from attachment WHERE filename LIKE ?");
		
		ArrayList<BackupRecord> results = new ArrayList<BackupRecord>();
		for (int i = 0; i < fileList.size(); i++) {
			MBDB.Record mbdbRecord = fileList.get(i);

			// Only stuff in MediaDomain, with an SMS path is worth considering.
			if (mbdbRecord.isDirectory() || mbdbRecord.domain == null || mbdbRecord.path == null || !mbdbRecord.domain.equals("MediaDomain") || !mbdbRecord.path.startsWith("Library/SMS"))
				continue;
			
			// Take everything under the Library/SMS/ path, and see if it's not in smsDB - find that path.
			String dirPath = mbdbRecord.path;
			// For example, "Library/SMS/Attachments/ab/12/IMG_1.jpg" gives "Attachments/ab/12" and
			// the pattern "%Attachments/ab/12%". A path that ends at "SMS/", or a file directly
			// after it with no further slash, is skipped.
			int smsIdx = dirPath.indexOf("SMS/");
			if (smsIdx < 0 || dirPath.length() <= smsIdx + 4)
				continue;

			dirPath = dirPath.substring(smsIdx + 4);
			int lastSlashIdx = dirPath.lastIndexOf("/");
			if (lastSlashIdx < 0)
				continue;

			dirPath = dirPath.substring(0, lastSlashIdx);

			p.clearParameters();
			p.setString(1, "%" + dirPath + "%");
			ResultSet rs = p.executeQuery();
			boolean notInDB = !rs.next();
			rs.close();
			rs = null;

			// Files still referenced by the database need not be considered
			String backupLocation = mbdbRecord.backupLocation();
			if (!notInDB)
				continue;

			// Don't process same backup file twice!
			if (filesThatExist.contains(backupLocation))
				continue;
			// Recording the location here is what stops a later backup, or a repeat, from
			// reporting the same stored file again.
			filesThatExist.add(backupLocation);
			
			BackupRecord r = new BackupRecord();
			r.inBackup = backDir;
			r.mbdbRecord = mbdbRecord;
			results.add(r);
		}
		
		return results;
	}
	
	public static void writeAllRecoveredImages(ArrayList<BackupRecord> results, BufferedWriter out, boolean isTrial, boolean isActivated) throws Exception
	{
		// Sort by ctime, newest first
		Collections.sort(results, new Comparator<BackupRecord>() {
			@Override
			public int compare(BackupRecord r1, BackupRecord r2) {
				MBDB.Record a = r1.mbdbRecord;
				MBDB.Record b = r2.mbdbRecord;
				return a.ctime > b.ctime ? -1 : (a.ctime == b.ctime) ? 0 : 1;
			}
			public boolean equals(BackupRecord obj1, BackupRecord obj2) {
				MBDB.Record a = obj1.mbdbRecord;
				MBDB.Record b = obj2.mbdbRecord;
				return a.mtime == b.mtime;
			}
		});
		
		// write all the images.
		for(BackupRecord r : results)
			writeRecoveredImage(r.mbdbRecord, r.inBackup, out, isActivated);
	}
	
	/**
	 * Writes one object literal, with a comma before every entry except the first. The path
	 * appears when isTrial is false, or otherwise only for entries 1 and 2, since _numImages is
	 * incremented before the < 3 test. isImage is true for Util.isImage names or names ending in
	 * "preview", and date is the raw ctime.
	 */
	private static void writeRecoveredImage(MBDB.Record mbdbRecord, File inBackup, BufferedWriter out, boolean isTrial) throws Exception {
		String path = new File(inBackup, mbdbRecord.backupLocation()).getAbsolutePath();
		
		if (_numImages != 0)
			out.write(",");
		_numImages++;
		
		out.write("{");
		if (!isTrial || _numImages < 3) {
			out.write("path:");
			out.write("\"");
			out.write(StringEscapeUtils.escapeEcmaScript(path));
			out.write("\",");
		}
		String name = FilenameUtils.getName(mbdbRecord.path);
		out.write("name: \"");
		out.write(StringEscapeUtils.escapeEcmaScript(name));
		out.write("\", isImage: ");
		out.write("" + (Util.isImage(name) || name.endsWith("preview")));
		out.write(", date:");
		out.write("" + mbdbRecord.ctime);
		out.write("}");
	}
	
	/**
	 * Counts the entries written since the last writePageStart; writePageEnd prints it as the
	 * recovered total.
	 */
	private static int _numImages = 0;

	/**
	 * Copies the HTML template as US-ASCII and opens a script block, which sets the upgrade button
	 * text and link for the trial, not-activated or activated case. It then opens the allImages
	 * array and resets the counter; the template stream is closed by try-with-resources.
	 */
	public static void writePageStart(BufferedWriter out, boolean isTrial, boolean isActivated) throws Exception {
		// fill out the beginning of the restore page
		try (InputStream template = Util.class.getResourceAsStream("res/recover_images.html")) {
		
		IOUtils.copy(template, out, Charset.forName("US-ASCII"));
		}
		out.write("<script>");
		if (isTrial) {
			out.write("var upgradeButtonText='Upgrade!';\n");
			out.write("var upgradeButtonLink='http://vendor.example/upgrade.html';\n");
		}
		else if (!isActivated) {
			out.write("var upgradeButtonText='Activate!';\n");
			out.write("var upgradeButtonLink='http://faq.vendor.example/support/solutions/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that';\n");
		}
		else {
			out.write("var upgradeButtonText='Open';\n");
			out.write("var upgradeButtonLink='';\n");
		}
		out.write("var allImages=[");
		_numImages = 0;
	}
	
	public static void writePageEnd(BufferedWriter out, boolean isTrial, boolean isActivated) throws Exception {
		// Closes the array, sets clippyURI to the default preview resource, and calls
		// addPagination() and render(). It writes the count into #num_recovered, shows
		// #notActivated only for a non-trial copy that is not activated, and closes the script and
		// the document.
		out.write("];\n");
		out.write("var clippyURI=encodeURI('");
		out.write(Util.getResURL("res/default_preview.png"));
		out.write("');");
		out.write("addPagination();");
		out.write("render();");
		out.write("$('#num_recovered').text('" + _numImages + "');");
		
		if (!isTrial && !isActivated)
			out.write("$('#notActivated').show();");
		
		out.write("</script>");
		out.write("</body></html>");
	}
}
