/*
 * Builds an HTML report of the device's display name, IMEI, serial number and ICCID, read from the
 * Info.plist at the backup root. The constructor fixes that file's location, and the getters
 * supply the title, icon, loading text and default file name. getHTMLForSummary writes the page to
 * a temporary file between the shared bootstrap header and closing markup, escaping every value
 * taken from the plist.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Also gets serial number and other basic device info while we're at it.
 *
 */
public class IMEISummary extends ScavengerHTMLSummary {

	/**
	 * Location of Info.plist at the backup root, set once by the constructor; the records passed
	 * in are not kept.
	 */
	File infoFile;
	
	public IMEISummary(ArrayList<MBDB.Record> records,File backupRoot) {
		infoFile = new File(backupRoot,"Info.plist");
		isEnabled = true;
	}
	
	@Override
	public String getTitle() {
		return "IMEI and Serial Number";
	}

	@Override
	public String getImageName() {
		return "search.png";
	}
	
	@Override
	public String getLoadingTitle() {
		return "Accessing Device Information";
	}
	
	@Override
	public String getLoadingMessage() {
		return "Reading Device Info...";
	}

	@Override
	public String getDefaultSaveName() {
		return "imei_serial.html";
	}
	
	/* escapes text taken from the backup before it is written into the HTML */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;". A null value prints as "null".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	@Override
	public File getHTMLForSummary(Keybag keybag,boolean uiMode, File backup,String password) throws IOException {
		try {
			// The temporary file is deleted when the JVM exits, so a caller must copy it to keep
			// the report.
			File tempFile = File.createTempFile("imei_serial", ".html");
			tempFile.deleteOnExit();
			
			BufferedWriter w = makeWriterAndBootstrapHeader(tempFile,"Decipher Backup Browser Device Summary");
			
			w.write("<br/><br/>");
			
			
			
			
			if (infoFile != null && infoFile.exists()) {
				try {
					NSDictionary infoPlist = (NSDictionary) PropertyListParser.parse(infoFile);
					NSString IMEINumber = (NSString)infoPlist.objectForKey("IMEI");
					NSString serialNumber = (NSString)infoPlist.objectForKey("Serial Number");
					NSString iccidNumber = (NSString)infoPlist.objectForKey("ICCID");
					NSString displayName = (NSString)infoPlist.objectForKey("Display Name");
					// Falls back to the Device Name key when Display Name is absent.
					if (displayName == null)
						displayName = (NSString)infoPlist.objectForKey("Device Name");
					
					w.write("<p>This information may be helpful if your device is stolen and you need to file a police report.</p><br/>");
					w.write("<h3>" + escapeHtml(displayName) + "</h3>");
					// Only the IMEI gets a readable placeholder; other missing fields print as
					// null.
					w.write("<p>IMEI: " + escapeHtml(IMEINumber == null ? "Not recorded" : IMEINumber.toString()) + "</p>");
					w.write("<p>Serial Number: " + escapeHtml(serialNumber) + "</p>");
					w.write("<p>ICCID: " + escapeHtml(iccidNumber) + "</p>");					
				} catch (Exception e) {
					// A parse error, or a value that is not a string and fails its cast, produces
					// this message instead of the fields.
					w.write("There was a problem reading this backup's Info.plist file.");
				}
				
			} else {
				w.write("No Info.plist file found in this backup, so we cannot show the IMEI number.");
			}
			
			
			closeBootstrapHeadersAndWriter(w);
			
			return tempFile;
		} catch (Exception e) {
			// Every failure, I/O included, leaves as an unchecked RuntimeException rather than the
			// declared IOException.
			throw new RuntimeException(e);
		}
	}

}
