/*
 * Builds an HTML list of voice memos from a backup. The constructor finds the recordings database,
 * its WAL file and each m4a under Media/Recordings/ in the MediaDomain, and enables the summary
 * only when the database exists. generateHTML opens a decrypted copy through SqliteJDBC and lists
 * each recording newest first with title, date, duration and a player or link, stopping after
 * three in trial mode. getHTMLForSummary writes to a temporary file for viewing, while
 * doCustomSave writes into a chosen folder and puts decrypted audio beside it.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class VoiceMemoData extends ScavengerHTMLSummary {
   private MBDB.Record voiceMemoDB;
   private MBDB.Record voiceMemoDB_wal;
   private ArrayList<MBDB.Record> voiceMemos;
   private ScavengerFileFilter fileFilter;

   public VoiceMemoData(ArrayList<MBDB.Record> files, File backupFolder, ScavengerFileFilter fileFilter) {
      this.voiceMemoDB = MBDB.findRecord("MediaDomain", "Media/Recordings/Recordings.db", files);
      this.voiceMemoDB_wal = MBDB.findRecord("MediaDomain", "Media/Recordings/Recordings.db-wal", files);
      this.fileFilter = fileFilter;
      // voiceMemos stays null when the database is absent.
      this.isEnabled = this.voiceMemoDB != null;
      if (this.isEnabled) {
         this.voiceMemos = new ArrayList<>();
         Iterator<MBDB.Record> iterator = files.iterator();

         while(iterator.hasNext()) {
            MBDB.Record r = iterator.next();
            // Only paths ending in m4a are kept; these are the records later matched against paths
            // stored in the database.
            if (r.domain != null && r.domain.equals("MediaDomain") && r.path != null && r.path.startsWith("Media/Recordings/") && r.path.endsWith("m4a")) {
               this.voiceMemos.add(r);
            }
         }
      }

   }

   public String getTitle() {
      return "Voice Memos";
   }

   public String getImageName() {
      return "voicememos.png";
   }

   public String getLoadingTitle() {
      return "Accessing Voice Memos";
   }

   public String getLoadingMessage() {
      return "Reading voice memos...";
   }

   public File getHTMLForSummary(Keybag keybag, boolean trialMode, File backupFolder, String trialText) throws IOException {
      File out = File.createTempFile("voice_memos", ".html");
      out.deleteOnExit();
      return this.generateHTML(out, false, keybag, trialMode, backupFolder, trialText);
   }

   public File generateHTML(File out, boolean exportMode, Keybag kb, boolean trialMode, File backupFolder, String trialText) throws IOException {
      BufferedWriter bw = null;
      Connection c = null;
      try {
         // count is incremented before the cutoff test, so with more than three rows it ends at
         // four, one past the rendered rows, and is passed with trialCutoff to the footer.
         int trialCutoff = 3;
         int count = 0;
         bw = this.makeWriterAndBootstrapHeader(out, "Decipher Backup Browser Voice Memos");
         c = SqliteJDBC.connectToDB(this.voiceMemoDB, this.voiceMemoDB_wal, backupFolder, kb);
         // If the database could not be opened, only the header and trial footer are written.
         if (c != null) {
            DateFormat dfshort = this.getShortDateFormatter();
            Statement s = c.createStatement();
            String query = "SELECT ZCUSTOMLABEL, ZPATH, ZDURATION, ZDATE from ZRECORDING order by ZDATE desc";
            ResultSet rs = s.executeQuery(query);
            bw.write("</div>");
            bw.write("<div class=\"list-group\">");

            while(rs.next()) {
               ++count;
               if (trialMode && count > trialCutoff) {
                  break;
               }

               String absPath = rs.getString(2);
               MBDB.Record r = null;
               String relPath = absPath;
               // The stored path is absolute on the device; keep the part relative to the media domain
               int domainIndex = absPath.indexOf("Media/Recordings/");
               if (domainIndex >= 0) {
                  relPath = absPath.substring(domainIndex);
                  r = MBDB.findRecord("MediaDomain", relPath, this.voiceMemos);
                  File f = null;
                  if (r != null) {
                     f = new File(backupFolder, r.backupLocation());
                     // A record whose file is missing from the backup folder is treated as not
                     // found.
                     if (!f.exists()) {
                        r = null;
                     }
                  }
               }

               String title = rs.getString(1);
               long duration = rs.getLong(3);
               long ts = rs.getLong(4);
               bw.write("<li class=\"list-group-item\">");
               if (title != null) {
                  bw.write("<h4>");
                  bw.write(StringEscapeUtils.escapeHtml4(title));
                  bw.write("</h4>");
               }

               bw.write("<p>");
               // The stored date goes through PDB.normalizedTimestamp and is treated as seconds,
               // hence the multiplication to milliseconds for Date.
               bw.write(dfshort.format(new Date(PDB.normalizedTimestamp(ts) * 1000L)));
               bw.write("</p>");
               bw.write("<p>");
               bw.write(CallHistorySummary.convertSecondsToWords(duration));
               bw.write("</p>");
               if (r != null) {
                  File playFile;
                  if (!exportMode && EncryptionReader.isThisFileEncrypted(r, kb)) {
                     String enc_domain = URLEncoder.encode(r.domain);
                     String enc_path = URLEncoder.encode(r.path);
                     bw.write("<a href=\"vmemo://");
                     bw.write(enc_domain);
                     bw.write("/");
                     bw.write(enc_path);
                     bw.write("\" class=\"btn btn-lg btn-success\">Click here to decrypt and play voice memo.</a>");
                  } else {
                     bw.write("<audio controls> <source src=\"");
                     if (!exportMode) {
                        playFile = new File(backupFolder, r.backupLocation());
                     } else {
                        // Exported audio is named after the recording's file name and placed next
                        // to the HTML, so two recordings with the same name would share one file.
                        playFile = new File(out.getParent(), FilenameUtils.getName(relPath));
                        EncryptionReader.decryptFile(new File(backupFolder, r.backupLocation()), r, kb, playFile);
                     }

                     bw.write(Util.imgSrcUrl(playFile.getAbsolutePath()));
                     bw.write("\" type=\"audio/mpeg\">");
                     bw.write("Your browser does not support the audio tag.");
                     bw.write("<a href=\"");
                     bw.write(Util.imgSrcUrl(playFile.getAbsolutePath()));
                     bw.write("\" class=\"btn btn-lg btn-normal\">Click here to open the voice memo.</a>");
                     bw.write("</audio>");
                  }
               } else {
                  bw.write("<p>No audio file found in backup for this recording.</p>");
               }

               bw.write("</li>");
            }

            bw.write("</div>");
            bw.write("<div class=\"container\">");
         }

         this.writeTrialFooter(bw, trialCutoff, "voice memos", count, trialText, trialMode);
         this.closeBootstrapHeadersAndWriter(bw);
         return out;
      } catch (Exception ex) {
         // Any failure, including a failed write, reaches the caller as a RuntimeException after
         // the finally block closes the connection and writer.
         throw new RuntimeException(ex);
      } finally {
         // Closing the connection also closes its statement and result set.
         if (c != null) {
            try {
               c.close();
            } catch (SQLException ex) {
            }
         }

         if (bw != null) {
            bw.close();
         }
      }
   }

   public String getDefaultSaveName() {
      return "voice_memos";
   }

   /**
    * Creates the destination folder if needed; the HTML is named Voice Memo List.html and exported
    * audio is written beside it.
    */
   public boolean doCustomSave(String destPath, Keybag keybag, boolean trialMode, File backupFolder, String trialText) {
      try {
         File outputFolder = new File(destPath);
         outputFolder.mkdirs();
         File out = new File(outputFolder, "Voice Memo List.html");
         this.generateHTML(out, true, keybag, trialMode, backupFolder, trialText);
         return true;
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }
}
