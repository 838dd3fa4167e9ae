/*
 * Renders notes from a backup's notes SQLite database as an HTML page. The constructor finds the
 * database record and its write-ahead log among the matching records and collects the attachment
 * records; the card is enabled only if the database record exists. getHTMLForSummary opens the
 * database together with the log and writes each note body, newest modification first. Embedded
 * attachment object tags are replaced with inline images decrypted from the backup wherever a
 * matching record is found.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class NotesSummary extends ScavengerHTMLSummary
{
	private MBDB.Record notesDB;
	private MBDB.Record notesDB_wal;
	private ArrayList<MBDB.Record> notesAttachments;

	public NotesSummary(ArrayList<MBDB.Record> matchingRecords, File backupDirectory)
	{
		notesDB = MBDB.findRecord("HomeDomain", "Library/Notes/notes.sqlite", matchingRecords);
		notesDB_wal = MBDB.findRecord("HomeDomain", "Library/Notes/notes.sqlite-wal", matchingRecords);
		// notesAttachments is created only when the card is enabled, so it stays null on a
		// disabled card.
		isEnabled = (notesDB != null);
		
		if(isEnabled)
		{
			notesAttachments = new ArrayList<>();
			for(MBDB.Record brec: matchingRecords)
			{
				if(brec.domain != null && brec.domain.equals("HomeDomain") && brec.path != null && brec.path.startsWith("Library/Notes/attachments"))
				{
					notesAttachments.add(brec);
				}
			}
		}
	}
	
	@Override
	public String getTitle()
	{
		return "Notes (iOS8.1)";
	}

	@Override
	public String getImageName()
	{
		return "notes.png";
	}

	@Override
	public String getLoadingTitle()
	{
		return "Accessing Notes";
	}

	@Override
	public String getLoadingMessage()
	{
		return "Reading Notes...";
	}

	@Override
	public String getDefaultSaveName()
	{
		return "notes.html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupDirectory, String backupName)
			throws IOException
	{
		try
		{
			int trialLimit = 3;
			int count = 0;
	
			File tmpfile = File.createTempFile("notes", ".html");
			tmpfile.deleteOnExit();
	
			BufferedWriter writer = makeWriterAndBootstrapHeader(tmpfile, "Decipher Backup Browser Notes");
	
			writer.write("<br/><br/>");
	
			// The log record may be null. If the connection is null, the page contains only the
			// footer.
			Connection database = SqliteJDBC.connectToDB(notesDB, notesDB_wal, backupDirectory, keybag);
			if(database != null)
			{
				PreparedStatement ps = database.prepareStatement("SELECT ZCONTENT, ZMODIFICATIONDATE from ZNOTEBODY LEFT JOIN ZNOTE ON (ZNOTE.Z_PK = ZNOTEBODY.ZOWNER) ORDER BY ZMODIFICATIONDATE DESC");
				
				String metadataUuid = null;
				// The store UUID forms part of the attachment folder path; without it, attachment
				// tags are written unchanged.
				PreparedStatement psUUID = database.prepareStatement("SELECT Z_UUID FROM Z_METADATA");
				if(psUUID != null)
				{
					
					ResultSet rs = psUUID.executeQuery();
					if( rs != null && rs.next())
					{
						metadataUuid = rs.getString(1);
					}
					rs.close();
					psUUID.close();
				}
				
				PreparedStatement psAttachments = null;
				// First, attempt to look up attachment
				if(metadataUuid != null)
				{
					try
					{
						psAttachments = database.prepareStatement("SELECT Z_PK, ZFILENAME FROM ZNOTEATTACHMENT WHERE ZCONTENTID=?");
					}
					catch(Exception e)
					{
						psAttachments = null;
					}
				}
	
				ResultSet rs = ps.executeQuery();
				while(rs.next())
				{
					// count also includes notes skipped in trial mode, so the footer reports the
					// total.
					count++;
					
					if(trial && count > trialLimit)
					{
						continue;
					}
					
					String text = SqliteJDBC.getEmojiSafeString(rs, 1);
					rs.getLong(2);
					
					writer.write("<div>");
					
					if(text != null)
					{
						text = text.replace("\u00e2\u20ac\u2122", "&apos;");  // Mis-decoded apostrophe
						int pos = 0;
						// Finds each attachment object tag, writes the text before it, then writes
						// either an image or the original tag, and resumes after the tag's closing
						// bracket.
						while(pos < text.length())
						{
							String xmlstart = "<object type=\"application/x-apple-msg-attachment\" data=\"cid:";
							int start = text.indexOf(xmlstart, pos);
							
							if(start < 0)
							{
								writer.write(text.substring(pos));
								break;
							}
							int end = text.indexOf(">", start);
							if(end < 0)
							{
								writer.write(text.substring(pos));
								break;
							}

							// Taking the substring up to end - 1 drops the closing quote before
							// the bracket. Example: data="cid:ABC"> yields ABC.
							String cidString = text.substring(start + xmlstart.length(), end - 1);
							System.out.println("cidString: " + cidString);
							// with no attachment lookup (no metadata UUID or no attachment table) the rest is written as it is
							if(psAttachments == null)
							{
								writer.write(text.substring(pos));
								break;
							}
							
							boolean isWrittenAttachment = false;
							writer.write(text.substring(pos, start));
							psAttachments.setString(1, cidString);
							ResultSet attachments = psAttachments.executeQuery();
							if(attachments.next())
							{
								long zpk = attachments.getLong(1);
								String filename = attachments.getString(2);
								// Example: UUID U, Z_PK 7 and file a.png give
								// "Library/Notes/attachments/x-coredata:%2F%2FU%2FNoteAttachment%2Fp7/a.png".
								String attachmentPath = "Library/Notes/attachments/x-coredata:%2F%2F" + metadataUuid + "%2FNoteAttachment%2Fp" + zpk + "/" + filename;
								MBDB.Record attachmentRecord = MBDB.findRecord("HomeDomain", attachmentPath, notesAttachments);
								if(attachmentRecord != null)
								{
									try
									{
										File encryptedFile = new File(backupDirectory, attachmentRecord.backupLocation());
										// The decrypted copy is written next to the HTML temp file
										// so the page can reference it by absolute path.
										File attachmentFile = File.createTempFile(filename, "", tmpfile.getParentFile());
										PDB.copyFileStreams(EncryptionReader.openEncryptedFileForRead(encryptedFile, attachmentRecord, keybag), new FileOutputStream(attachmentFile));
										writer.write("<img src=\"");
										writer.write(Util.imgSrcUrl(attachmentFile.getAbsolutePath()));
										writer.write("\">");
										isWrittenAttachment = true;
									}
									catch(Throwable t)
									{
										// Any failure while decrypting falls back to writing the
										// raw tag.
										isWrittenAttachment = false;
									}
								}
							}
							attachments.close();
							if(!isWrittenAttachment)
							{
								writer.write(text.substring(start, end+1));
							}
							pos = end + 1;
						}
	
					}
					else
					{
						writer.write("empty note");
					}
	
					writer.write("</div>");
					writer.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
				}
	
				rs.close();
				ps.close();
				if(psAttachments != null)
					psAttachments.close();
	
				database.close();
			}

		    // Written even when the database could not be opened, in which case count is 0.
		    writeTrialFooter(writer, trialLimit, "notes", count, backupName, trial);
	
			closeBootstrapHeadersAndWriter(writer);
	
			return tmpfile;
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	
}
