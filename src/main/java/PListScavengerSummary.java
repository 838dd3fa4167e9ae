/*
 * Base for summaries built from one property-list backup record: getHTMLForSummary decrypts and
 * parses plistRecord, then passes the parsed object to the subclass.
 */
import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;

abstract class PListScavengerSummary extends ScavengerHTMLSummary {

	/**
	 * Must be set before getHTMLForSummary runs.
	 */
	protected MBDB.Record plistRecord;
	
	public File getHTMLForSummary(Keybag keybag, boolean doHTML, File tempDir, String dir) throws IOException {
		
		try {

			var obj = EncryptionReader.parsePlist(keybag, tempDir, plistRecord);
			
			return getHTMLForPlistContents(keybag, doHTML, tempDir, dir, obj);
			
		} catch (UnsupportedOperationException exc) {
			return getHTMLForPlistContents(keybag, doHTML, tempDir, dir, null);
		} catch (StringIndexOutOfBoundsException exc) {
			return getHTMLForPlistContents(keybag, doHTML, tempDir, dir, null);			
		} catch (Exception exc) {
			// Any other failure, including one thrown by the subclass inside this try, is rethrown
			// unchecked.
			throw new RuntimeException(exc);
		}
	}
	
	public abstract File getHTMLForPlistContents(Keybag keybag, boolean doHTML, File tempDir, String dir, NSObject diction) throws IOException;
}
