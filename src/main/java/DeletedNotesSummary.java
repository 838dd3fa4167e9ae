import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

public class DeletedNotesSummary extends ScavengerHTMLSummary {
	private MBDB.Record notesDB;
	private MBDB.Record notesDB_wal;
	private ArrayList<MBDB.Record> notesAttachments;
	private BufferedWriter _htmlWriter;

	public DeletedNotesSummary(ArrayList<MBDB.Record> allRecords, File backupDirectory) {
		notesDB = MBDB.findRecord("HomeDomain", "Library/Notes/notes.sqlite", allRecords);
		notesDB_wal = MBDB.findRecord("HomeDomain","Library/Notes/notes.sqlite-wal", allRecords);
		isEnabled = (notesDB != null);
		
		if (isEnabled) {
			notesAttachments = new ArrayList<MBDB.Record>();
			
			for (MBDB.Record rec : allRecords) {
				if ((rec.domain != null) && rec.domain.equals("HomeDomain") &&
					(rec.path != null) && (rec.path.startsWith("Library/Notes/attachments"))) {
					notesAttachments.add(rec);
				}
			}
		}
	}

	@Override
	public String getTitle() {
		return "Deleted Notes";
	}

	@Override
	public String getImageName() {
		return "notes.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Notes";
	}

	@Override
	public String getLoadingMessage() {
		return "Scanning for Deleted Notes...";
	}

	@Override
	public String getDefaultSaveName() {
		return "recovered_notes.html";
	}
	
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupFolder, String udid) throws IOException {
		try {
		int numItems = 3;
		int numItemsPremium = 0;

		File htmlFile = File.createTempFile("recovered_notes", ".html");
		htmlFile.deleteOnExit();
		BufferedWriter writer = makeWriterAndBootstrapHeader(htmlFile, "Decipher Backup Browser Notes Recovery");
		try {
			writer.write("<br/><br/>");

			File databaseFile = new File(backupFolder, notesDB.backupLocation());
			
			if (notesDB.hasEncryptionKey()) {
			    File decrypted = File.createTempFile("tmp", "sqlite");
			    decrypted.deleteOnExit();
			    EncryptionReader.decryptFile(databaseFile, notesDB, keybag, decrypted);
			    
			    databaseFile = decrypted;
			 
			}

			writeRecoveredNotes(databaseFile.getAbsolutePath(), writer, isTrial);
			
			writeTrialFooter(writer, numItems, "notes", numItemsPremium, udid, isTrial);
			closeBootstrapHeadersAndWriter(writer);
		} finally {
			writer.close();
		}
		return htmlFile;
		}
			catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	
    private static class NotesRecovery
    {
       private BufferedWriter _htmlWriter;
       
       private boolean _isTrial;

       public NotesRecovery(BufferedWriter writer, boolean isTrial) {
    	   this._htmlWriter = writer;
    	   this._isTrial = isTrial;
       }

       public void notesRecoveredRow(String[] row)
       {
    	   System.out.println("UNDARK RECOVERED JAVA SIDE\n");
    	   for (int x = 0; x < row.length; x++) {
    		   System.out.print(",");
    		   System.out.print(row[x]);
    	   }
    	   System.out.println("\n");

    	   try {
    		   if ((row.length >= 6) && row[5] != null) {
    			   String title = row[5];

    			   if (title.length() > 5) {
    				   // Try to sanitize apostrophes that don't parse correctly:

    				   title = title.replace("\u00e2\u20ac\u2122", "&apos;");

    				   _htmlWriter.write(title);
    				   _htmlWriter.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
    			   }
    		   }

    	   } catch (IOException ex) {
    		   System.out.println(ex);
    	   }
       }


   }
    private boolean _isTrial = true;
    
    
    private void writeRecoveredNotes(String path, BufferedWriter writer, boolean isTrial ) {
    	this._isTrial = isTrial;
    	_htmlWriter = writer;
        PDB.genericRecovery(this, path, "lostNoteCB", "([B)V");
        _htmlWriter = null;
    }
    
    public void lostNoteCB(byte bb[]) {
		 final CharsetDecoder utf8Decoder = SqliteJDBC.UTF8_CHARSET.newDecoder();
		 
	     utf8Decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
	     utf8Decoder.onMalformedInput(CodingErrorAction.IGNORE);
		
        CharBuffer charBuffer = CharBuffer.allocate(bb.length + 1);
        utf8Decoder.decode(
            ByteBuffer.wrap(bb, 0, bb.length),
            charBuffer,
            true
        );
        charBuffer.append('\u0000');
        charBuffer.limit(charBuffer.position());
        charBuffer.rewind();
        
        String str = charBuffer.toString();
        
        // write each note found in the data until nothing is left
        for (;;) {
        	String remainder = handleNotes(str);
        	
        	if (remainder == null)
        		return;
        	str = remainder;
        }
    }
    
    /**
     * Writes the first HTML note in raw and returns the text after it, or null when there is none.
     */
    private String handleNotes(String raw) {
    	int idxStart = raw.indexOf("<html>");
	
	if (idxStart < 0)
	    idxStart = raw.indexOf("<div>");
	
	if (idxStart < 0)
	{
	    System.out.println("Skipping: " + raw + "\n" + "%%%%%%%%%%%%%%%%%%%%%%%%");
	    return null;
	}
	
	int idxEnd = raw.indexOf("</html>", idxStart);
	
	String remainder = null;
	
	// a note without its closing tag ends where the next note's <html> begins
	if (idxEnd < 0 || raw.lastIndexOf("<html>", idxEnd) > idxStart) {
		idxEnd = raw.indexOf("<html>", idxStart+1);
		
		if (idxEnd > 0) {
			idxEnd -= 7;
		}
	}

	if (idxEnd > 0) {
		if ((idxEnd + 7) < raw.length())
			remainder = raw.substring(idxEnd+7);
		raw = raw.substring(idxStart, idxEnd+7);
	}
	else {
		raw = raw.substring(idxStart);
	}
	
	try {
		System.out.println("STUFF: "+ raw);
	    
	    int shift = openAngles(raw);
	        	    
	    _htmlWriter.write(raw);
        
	    // close any tags left open by a truncated note
	    for (int j =0; j < shift; j++) {
	    	_htmlWriter.write(">");
	    }
	    
        _htmlWriter.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
	} catch (IOException ex) {
	    throw new RuntimeException(ex);
	}
	
	return remainder;
    }
		
	
	// number of '<' not matched by a following '>'
	private int openAngles(String input) {
		int sum = 0;
		
		for (int x =0 ; x < input.length(); x++) {
			char ch = input.charAt(x);
			if (ch == '<') {
				sum++;
			} else if (ch == '>') {
				sum--;
			}
		}
		
		return sum;
	}
}
