/*
 * Produces an HTML page of message fragments recovered from the chat storage database's raw bytes.
 * generateHTML writes the header, decrypts the database to a temporary file when needed and hands
 * its path to a native scanner. The scanner's results come back through lostWAMessageCB, which
 * looks for '@' bytes, reads the jid around each one and decodes the nearby text as an inbound or
 * outbound message. Each accepted fragment is written through _htmlWriter, which is set only for
 * the duration of writeRecoveredWhatsApp, so the scan and the callbacks must happen inside that
 * call.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

public class WhatsAppRecoverySummary extends ScavengerHTMLSummary {

	/**
	 * Record of the chat database to scan; stays null when the constructor gets a null record.
	 */
	private MBDB.Record myChatStorage;
	/**
	 * Non-null only while writeRecoveredWhatsApp runs; writeRecoveredAsHTML writes nothing
	 * otherwise.
	 */
	private BufferedWriter _htmlWriter;
	
	@Override
	public String getTitle() {
		return "Deleted Message Data";
	}

	@Override
	public String getImageName() {
		return "recover_48.png";
	}

	@Override
	public String getLoadingMessage() {
		return "Formatting WhatsApp History...";
	}

	@Override
	public String getLoadingTitle() {
		return "Formatting";
	}

	@Override
	public String getDefaultSaveName() {
		return "whatsapp_recovery.html";
	}
	
	public WhatsAppRecoverySummary(ArrayList<MBDB.Record> records, File backupRoot, MBDB.Record chatStorage) {
		if (chatStorage != null) {
			myChatStorage = chatStorage;
			File chat = new File(backupRoot, chatStorage.backupLocation());
			// Enabled only when the chat database file is present under backupRoot.
			isEnabled = chatStorage != null && chat.exists();
		} else {
			isEnabled = false;
		}
	}

	/**
	 * Passes allowPreview as generateHTML's trialMode, so preview mode truncates every message.
	 */
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean allowPreview, File tempDir,
			String currentUDID) throws IOException {
		File htmlDest = File.createTempFile("whatsapp", ".html");
		htmlDest.deleteOnExit();
		return generateHTML(htmlDest, false, keybag, allowPreview, tempDir, currentUDID);			
	}
	
	public File generateHTML(File htmlFile, boolean doDecryption, Keybag keybag, boolean trialMode,
			File tempDir, String udid)
			throws IOException {
		try {
			BufferedWriter writer = makeWriterAndBootstrapHeader(htmlFile, "Decipher Backup Browser WhatsApp Recovered Messages");
			try {
				writer.write("<style> info { color: blue }</style>");
				writer.write("<br/><h3>Recovered WhatsApp Message Data</h3><br/>");			
				writer.write("<p class=\"lead text-info\"><b>Below is the recovered data found in the WhatsApp message database. Sometimes the messages include the sender's name when it's an incoming message.</b></p>");
				
				// The database is read from tempDir rather than from the backup root passed to the
				// constructor.
				File fileToDecrypt = new File(tempDir, myChatStorage.backupLocation());
				if (myChatStorage.hasEncryptionKey()) {
					File tmpFile = File.createTempFile("tmp", "sqlite");
					tmpFile.deleteOnExit();
					EncryptionReader.decryptFile(fileToDecrypt, myChatStorage, keybag, tmpFile);
					fileToDecrypt = tmpFile;
				}

				// Blocks while the native scan runs; all HTML for recovered messages is written
				// during this call.
				writeRecoveredWhatsApp(fileToDecrypt.getAbsolutePath(), writer, trialMode);
				
				// The writer is closed again in the finally block after this.
				closeBootstrapHeadersAndWriter(writer);
			} finally {
				writer.close();
			}

			return htmlFile;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Always false; this summary has no custom save.
	 */
	@Override
	public boolean doCustomSave(String userID, Keybag keybag,
			boolean encryptSave, File saveFile, String password) {
		return false;
	}
	
	/**
	 * Read by writeRecoveredAsHTML to decide whether to truncate each message.
	 */
	private boolean _isTrial = true;
	
	private void writeRecoveredWhatsApp(String path, BufferedWriter writer, boolean trialMode) {
		_isTrial = trialMode;
		_htmlWriter = writer;
		recoverWAFromFile(path);
		_htmlWriter = null;
	}
	
	/**
	 * native scan of the chat storage database at the given path
	 * @param file
	 */
	private native void recoverWAFromFile(String file);
	
	/**
	 * Ampersand is replaced first so the entities added by the later replacements are not escaped
	 * twice.
	 */
	private static String escapeHTML(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	private void writeRecoveredAsHTML(String contact, String msg, boolean inbound) {
		try {
			System.out.println("WRITING: " + msg);
			if (_htmlWriter == null) {
				return;
			}
			_htmlWriter.write("<div class=\"panel panel-default\">");
			// Any contact containing "g.us" is shown as a group, whatever the inbound flag says.
			if (contact.indexOf("g.us") >= 0) { //is group
				_htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible group message data with: ");
				_htmlWriter.write(escapeHTML(contact));
				_htmlWriter.write("</h4></div>");
			} else if (inbound) {
				_htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible incoming message data from: ");
				_htmlWriter.write(escapeHTML(contact));
				_htmlWriter.write("</h4></div>");
			} else {
				_htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible outgoing message data to: ");
				_htmlWriter.write(escapeHTML(contact));
				_htmlWriter.write("</h4></div>");
			}
			_htmlWriter.write("<div class=\"panel-body\">");
			// In trial mode only the first five characters are shown, or the whole message if it
			// is shorter.
			if (_isTrial) {
				_htmlWriter.write(escapeHTML(msg.substring(0, Math.min(msg.length(), 5))));
				_htmlWriter.write("...please register and activate to see this message text!");
			} else {
				_htmlWriter.write(escapeHTML(msg));
			}
			_htmlWriter.write("</div>");
			_htmlWriter.write("</div>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * call back from native
	 * @param data
	 */
	public void lostWAMessageCB(byte[] data) {
		// Each scan returns an absolute index in data. After i = last + 1 and the loop increment,
		// the next byte examined is last + 2.
		int last = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '@') {
				last = scanFromAtSign(data, i, last);
				i = last + 1;
			}
		}
		
	}

	/**
	 * Returns the index the caller resumes from: start + 1 when no jid is found, the decoder's
	 * stop position for inbound text, the jid's last byte for outbound text, and start otherwise.
	 */
	private int scanFromAtSign(byte[] data, int start, int lastEnd) {
		//find the beginning and end of the jid portion
		int[] startEnd = new int[2];
		if (!fillInStartEndJabberID(data, start, startEnd)) {
			return start + 1;
		}
		
		// startEnd[1] is inclusive, hence the + 1 in the length.
		String contact = new String(data, startEnd[0], startEnd[1] - startEnd[0] + 1, Charset.forName("US-ASCII"));
		
		int pre = 8;
		int cursor = startEnd[1] + 1;

		CharsetDecoder cd = SqliteJDBC.UTF8_CHARSET.newDecoder();
		cd.onUnmappableCharacter(CodingErrorAction.REPORT);
		cd.onMalformedInput(CodingErrorAction.REPORT);
		
		//a dash within 20 bytes after the jid means the message came from the remote side
		boolean isInbound = false;
		// The window covers at most the 20 bytes after the jid and stops at the end of data.
		for (int i = cursor; (i < (cursor + 20)) && (i < data.length); i++) {
			if ((char)data[i] == '-') {
				isInbound = true;
				break;
			}
		}
		
		if (isInbound) {
			// Inbound text is decoded from just after the jid to the end of data; with REPORT the
			// decoder stops at the first malformed or unmappable byte, so msg is the valid UTF-8
			// run.
			int decodeLen = data.length - cursor;
			CharBuffer cb = CharBuffer.allocate(decodeLen + 1);
			ByteBuffer bb = ByteBuffer.wrap(data, cursor, decodeLen);
			cd.onMalformedInput(CodingErrorAction.REPORT);
			cd.onUnmappableCharacter(CodingErrorAction.REPORT);
			cd.decode(bb, cb, true);
			
			// Decoding yields at most one char per byte, so the extra slot from decodeLen + 1
			// always has room for this terminator.
			cb.append('\0'); //just in case
			cb.limit(cb.position()); //clean up the cb
			cb.rewind();
			// Embedded NULs become spaces; the final appended NUL is kept and ends up in msg.
			for (int k = 0; k < cb.limit() - 1; k++) {
				if (cb.get(k) == '\0') {
					cb.put(k, ' ');
				}
			}
			String msg = cb.toString();
			
			System.out.println("from someone else or chat [" + bb.position() + "]: " + msg);
			
			// the message should be utf8 at this point
			if (!shouldRejectMessage(msg)) {
				writeRecoveredAsHTML(contact, msg, true);
			}
			
			// Because the buffer wraps the whole array, this position is an absolute index into
			// data.
			return bb.position();
		} 
		
		System.out.println("not a first...." + contact);
		
		//this is a msg we just sent
		//   so back up to the dash before the jid, but not past the end of the previous match
		int msgStart = -1;
		// Example: '-' at 20, "hi " at 21 to 23, jid digits from 24; the scan stops at 20,
		// msgStart is 21 and the message is the 3 bytes "hi ".
		for (int i = startEnd[0]; i >= lastEnd; i--) {
			if (data[i] == '-') {
				msgStart = i + 1;
				break;
			}
		}
		
		// A dash directly before the jid gives msgStart equal to startEnd[0], which is skipped as
		// empty.
		if ((msgStart >= 0) && (msgStart < startEnd[0])) {
				int decodeLen = startEnd[0] - msgStart;
				CharBuffer cb = CharBuffer.allocate(decodeLen + 1);
				{
					if ((msgStart >= data.length) || (msgStart < 0)) {
						return start;
					}
					
					if ((decodeLen > (data.length - msgStart)) || (decodeLen < 0)) {
						return start;
					}
					
					ByteBuffer bb = ByteBuffer.wrap(data, msgStart, decodeLen);
					// Unlike the inbound case, bad bytes are dropped and decoding continues to the
					// jid.
					cd.onMalformedInput(CodingErrorAction.IGNORE);
					cd.onUnmappableCharacter(CodingErrorAction.IGNORE);
					cd.decode(bb, cb, true);
					cb.append('\0'); //just in case
					cb.limit(cb.position()); //clean up the cb
					cb.rewind();
					for (int k = 0; k < cb.limit() - 1; k++) {
						if (cb.get(k) == '\0') {
							cb.put(k, ' ');
						}
					}
					String msg = cb.toString();
					
					if (!shouldRejectMessage(msg)) {
						writeRecoveredAsHTML(contact, msg, false);
					}					
					// Resuming at the jid end keeps the next outbound backward scan from reaching
					// into this jid.
					return startEnd[1];
				}

		}
		
		return start;
	}

	/**
	 * Fragments that end in "Media/" or contain "bplist" or "keysZNS.objects" are treated as
	 * non-message data and skipped.
	 */
	private boolean shouldRejectMessage(String msg) {
		if (msg.trim().endsWith("Media/")) {
			return true;
		} else if (msg.contains("bplist")) {
			return true;
		} else if (msg.contains("keysZNS.objects")) {
			return true;
		}
		
		return false;
	}

	/**
	 * Fills startEnd with the inclusive first and last byte of the jid around the '@' at start;
	 * false when neither known suffix follows the '@'.
	 */
	private boolean fillInStartEndJabberID(byte[] data, int start, int[] startEnd) {
		if (startEnd.length != 2) {
			return false;
		}
		
		//backup to the beginning of the numbers
		startEnd[0] = start;
		// Digits and dashes are taken as part of the jid; for "x123@", with the '@' at 10, the 'x'
		// at 6 gives startEnd[0] = 7.
		for (int i = start - 1; i > 0; i--) {
			char b = (char) data[i];
			if (!Character.isDigit(b) && (b != '-')) {
				startEnd[0] = i + 1;
				break;
			}
		}
		
		char[] groupSuffix = new char[] { 'g', '.', 'u', 's' };
		char[] whatsappNet = new char[] { 's', '.', 'w', 'h', 'a', 't', 's', 'a', 'p', 'p', '.', 'n', 'e', 't' };
		char[][] endings = { groupSuffix, whatsappNet };
		for (int i = 0; i < endings.length; i++) {
			if (hasSuffix(endings[i], data, start)) {
				// For "@s.whatsapp.net" with '@' at 10 the end is 24, the final 't', because the
				// suffix begins at start + 1.
				startEnd[1] = start + endings[i].length;
				return true;
			}
		}
		
		return false;
	}

	private boolean hasSuffix(char[] suffix, byte[] data, int start) {
		//@g.us or @s.whatsapp.net
		int searchStart = start + 1;
		int matchCount = 0;
		for (int i = 0;  i < suffix.length; i++) {
			// A suffix running past the end of data fails to match instead of reading out of
			// bounds.
			if (((searchStart + i) < data.length) && (suffix[i] == ((char)data[searchStart + i]))) {
				matchCount = matchCount+1;
			}
		}
		
		// Every suffix character must match at its exact offset; a partial match counts as no
		// match.
		return matchCount == suffix.length;
	}
	
}
