/*
 * Builds thumbnail gallery cards from backup file records. A PhotoGalleryFilter decides which
 * records qualify. The constructor walks a record iterator, keeps each accepted record whose
 * backed-up file exists in the backup directory, and enables the card only when at least one was
 * kept. getMultiGallery splits a large record set into several cards that share one iterator.
 * getHTMLForSummary renders the kept records as a Bootstrap grid of lazy-loaded thumbnails, and
 * doCustomSave decrypts each kept file into an output folder.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Card to see generic photos in a nice photo gallery
 *
 */
public class NicePhotoGallery extends ScavengerHTMLSummary
{
	/**
	 * Decides for each backup record whether it belongs in a gallery; the constructor calls it
	 * before checking that the backed-up file exists on disk.
	 */
	interface PhotoGalleryFilter
	{
		public boolean shouldBeInGallery(MBDB.Record rec);
	}
	
	static class AllMediaFilter implements PhotoGalleryFilter
	{
		public boolean shouldBeInGallery(MBDB.Record rec)
		{
			// Accepts any record whose path is an image or video, whatever its domain.
			return (rec.path != null && ( (Util.isImage(rec.path)) || (Util.isVideo(rec.path)) ));
		}
	}
	
	static class SMSAttachmentFilter implements PhotoGalleryFilter
	{
		public boolean shouldBeInGallery(MBDB.Record rec)
		{
			// Checks only the domain and folder, not the file type, so non-media attachments in
			// that folder also pass.
			return (rec.domain != null && rec.domain.equals("MediaDomain") && rec.path != null && rec.path.startsWith("Library/SMS"));
		}
	}
	
	static class CameraRollFilter implements PhotoGalleryFilter
	{
		public boolean shouldBeInGallery(MBDB.Record rec)
		{
			return (rec.domain != null && rec.domain.equals("CameraRollDomain") && 
					rec.path != null && rec.path.startsWith("Media/DCIM") &&
					rec.path.lastIndexOf("APPLE/") >= 0
					);  // Must have an APPLE subfolder
		}
	}
	
	/**
	 * Requires an exact domain match, a path prefix and an image or video type. For example, a
	 * prefix of "Media/" accepts "Media/x.jpg" but not "Other/x.jpg".
	 */
	static class GenericFilter implements PhotoGalleryFilter
	{
		private String _domain;
		private String _parentPath;
		public GenericFilter(String domain, String parentPath)
		{
			_domain = domain;
			_parentPath = parentPath;
		}
		public boolean shouldBeInGallery(MBDB.Record rec)
		{
			return (rec.domain != null && rec.domain.equals(_domain) && 
					rec.path != null && rec.path.startsWith(_parentPath) &&
					( (Util.isImage(rec.path)) || (Util.isVideo(rec.path)) )
					);
		}
	}
	
	/**
	 * Matches the substring anywhere in the path, in any domain, as long as the file is an image
	 * or video.
	 */
	static class WildcardFilter implements PhotoGalleryFilter
	{
		private String _substring;
		public WildcardFilter(String substring)
		{
			_substring = substring;
		}
		public boolean shouldBeInGallery(MBDB.Record rec)
		{
			if( rec.path != null && rec.path.indexOf(_substring) >= 0)
			{
				return ( (Util.isImage(rec.path)) || (Util.isVideo(rec.path)) );
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Matches the domain by substring rather than equality, so every domain that contains the
	 * given text is included.
	 */
	static class AppGroupFilter implements PhotoGalleryFilter
	{
		private String _domain;
		public AppGroupFilter(String domain)
		{
			_domain = domain;
		}
		public boolean shouldBeInGallery(MBDB.Record rec)
		{
			return (rec.domain != null && rec.domain.contains(_domain) && rec.path != null && (Util.isImage(rec.path) || Util.isVideo(rec.path)));
		}
	}
	
	static class WhatsAppFilter extends AppGroupFilter
	{
		public WhatsAppFilter()
		{
			super("net.whatsapp.WhatsApp");
		}
		public boolean shouldBeInGallery(MBDB.Record rec)
		{
			// Also accepts files ending in .thumb in the same domains, which the image and video
			// test alone would reject.
			return (super.shouldBeInGallery(rec) || (rec.domain != null && rec.domain.contains(super._domain) && rec.path != null && rec.path.endsWith(".thumb")));
		}
	}
	
	/**
	 * Records kept for this card. The constructor fills it, getHTMLForSummary sorts it newest
	 * first on the first render, and doCustomSave reads it.
	 */
	protected ArrayList<MBDB.Record> photoFiles;
	
	protected String myTitle;
	/**
	 * Set after the first sort in getHTMLForSummary so that later renders skip re-sorting.
	 */
	protected boolean isSorted = false;
	
	/**
	 * Starts disabled with an empty list; the filtering constructor enables the card only when it
	 * keeps a record.
	 */
	protected NicePhotoGallery()
	{
		this.photoFiles = new ArrayList<MBDB.Record>();
		this.isEnabled = false;
	}
	
	public NicePhotoGallery(ArrayList<MBDB.Record> recs, File backupDirectory, PhotoGalleryFilter filter, String title)
	{
		// A null list becomes a null iterator, which leaves the card disabled; no node limit
		// applies on this path.
		this(recs == null ? null : recs.iterator(), backupDirectory, filter, title, Integer.MAX_VALUE);
	}
	
	/**
	 * Pulls records from the iterator until nodeLimit records are kept or the iterator ends.
	 * Rejected records are consumed too, so a caller that passes the same iterator to a new
	 * instance continues where this one stopped.
	 */
	protected NicePhotoGallery(Iterator<MBDB.Record> recordIterator,
								File backupDirectory,
								PhotoGalleryFilter filter,
								String title,
								int nodeLimit)
	{
		this();

		if(recordIterator == null)
		{
			this.isEnabled = false;
			return;
		}
		
		this.myTitle = title;
		int count = 0;
		// The limit is tested before hasNext, so once nodeLimit records are kept no further record
		// is pulled from the iterator.
		while(count < nodeLimit && recordIterator.hasNext())
		{
			MBDB.Record rec = recordIterator.next();
			
			// This is the decision point: if the filter takes the record and its backed-up file exists, it is added to photoFiles
			if(filter.shouldBeInGallery(rec) && rec.isBackedUpFile() && (new File(backupDirectory, rec.backupLocation())).exists())
			{
				count++;
				photoFiles.add(rec);
			}
		}
		if(photoFiles.size() > 0)
		{
			this.isEnabled = true;
		}
	}
	
	
	/**
	 * Splits the records into cards of at most 5000 kept records each. For example, 12000 accepted
	 * records give cards of 5000, 5000 and 2000, titled "Title (1/3)" to "Title (3/3)"; a single
	 * card keeps the plain title. A null or empty list gives an empty result.
	 */
	public static ArrayList<NicePhotoGallery> getMultiGallery(ArrayList<MBDB.Record> recs, File backupDirectory, PhotoGalleryFilter filter, String title)
	{
		ArrayList<NicePhotoGallery> results = new ArrayList<NicePhotoGallery>();
		
		if(recs == null)
		{
			return results;
		}
		
		int maxNodes = 5000;
		
		// Must clone, so we don't sort original list!
		ArrayList<MBDB.Record> clonedRecords = (ArrayList<MBDB.Record>) recs.clone();
		// Sorting newest first before splitting puts the newest records in the first card.
		Collections.sort(clonedRecords, new MBDB.MBDBDateNewestComparator());
		
		Iterator<MBDB.Record> iterator = clonedRecords.iterator();
		// Each pass builds a card from where the previous one stopped. A final pass whose
		// remaining records all fail the filter yields a disabled card, which is dropped.
		while(iterator.hasNext())
		{
			NicePhotoGallery gallery = new NicePhotoGallery(iterator, backupDirectory, filter, title, maxNodes);
			if(gallery.isEnabled)
			{
				results.add(gallery);
			}
		}
		
		int galleryCount = results.size();
		if(galleryCount > 1)
		{
			for(int i = 0; i < galleryCount; i++)
			{
				int galleryNum = i + 1;
				NicePhotoGallery gallery = results.get(i);
				gallery.myTitle = title + " (" + galleryNum + "/" + galleryCount + ")";
			}
		}
		return results;
	}
	
	@Override
	public String getTitle()
	{
		return myTitle;
	}

	@Override
	public String getImageName()
	{
		return "photos.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Gallery";
	}

	@Override
	public String getLoadingMessage() {
		return "Processing Photos...";
	}

	@Override
	public String getDefaultSaveName() {
		return "gallery";
	}
	
	@Override
	public void writeTrialFooter(BufferedWriter writer, int trialLimit, String itemDescription, int count,
			String backupName, boolean isTrial)
			throws IOException {
		// Adds spacing below the base footer only in trial mode.
		super.writeTrialFooter(writer, trialLimit, itemDescription, count, backupName, isTrial);
		if(isTrial) {
			writer.write("<br/><br/>");
		}
	}
	
	/**
	 * Writes the page to a temp file that is deleted when the JVM exits, and returns that file;
	 * any failure is rethrown as an unchecked exception.
	 */
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean includeAttachments, File backupDirectory, String appName)
			throws IOException {
		BufferedWriter writer = null;
		try
		{
			if(!isSorted)
			{
				Collections.sort(photoFiles, new MBDB.MBDBDateNewestComparator());
				isSorted = true;
			}
			File tmpfile = File.createTempFile("gallery", ".html");
			tmpfile.deleteOnExit();
			
			writer = makeWriterAndBootstrapHeader(tmpfile, "Decipher Backup Browser Camera Roll");
	
			int count = 0;
			int trialLimit = 3;
			// The includeAttachments argument serves as the trial flag. When it is true, items
			// after the first three link to the trial address instead of the file.
			boolean trial = includeAttachments;
			writer.write("<br/>");
			// The footer receives the total record count, not the number shown in full.
			this.writeTrialFooter(writer, trialLimit, "full size photos in " + getTitle(), photoFiles.size(), appName, trial);
			int counter = 0;
			
			writer.write("<div class=\"row\">");
			for(MBDB.Record rec: photoFiles)
			{
				try
				{
					count++;
					
					boolean isTrialItem = false;
					// count is one-based, so with trialLimit 3 the fourth and later records become
					// trial items.
					if(trial && count > trialLimit)
					{
						isTrialItem = true;
					}
					
					// Closes the current row and opens a new one every four thumbnails, which
					// matches the col-*-3 width. At counter 0 this closes the row opened above,
					// leaving that row empty. Example: counters 0 to 3 share a row, and 4 starts
					// the next.
					if(counter % 4 == 0)
					{
						writer.write("</div>");
						writer.write("<div class=\"row\">");
					}
					writer.write("<div class=\"col-xs-3 col-sm-3 col-md-3 col-lg-3\">");
					writer.write("<a ");
					if(isTrialItem)
					{
						writer.write("href=\"galry://trial\"");
					}
					else
					{
						writer.write("href=\"");
						// Domain and path are URL-encoded separately, so slashes inside the path
						// are escaped and the slash written between them is the only literal
						// separator in the link.
						String domain = URLEncoder.encode(rec.domain);
						String path = URLEncoder.encode(rec.path);
						writer.write("galry://");
						writer.write(domain);
						writer.write("/");
						writer.write(path);
						writer.write("\"");
					}
					writer.write(" class=\"thumbnail\">");  // Close href
					
					writer.write("<img src=\"");
					// Each image starts as a loading placeholder; the real file is identified only
					// through the HTML-escaped thmb-domain and thmb-path attributes.
					writer.write(Util.getHTMLResURL("/res/browser_html/loading.png"));
					writer.write("\" thmb-domain=\"");
					writer.write(StringEscapeUtils.escapeHtml4(rec.domain));
					writer.write("\" thmb-path=\"");
					writer.write(StringEscapeUtils.escapeHtml4(rec.path));
					writer.write("\" data-toggle=\"tooltip\" title=\"");
					writer.write(StringEscapeUtils.escapeHtml4(rec.domain));
					writer.write("-");
					writer.write(StringEscapeUtils.escapeHtml4(rec.path));

					writer.write("\"");
					
					writer.write(">");
					writer.write("</a>");
					writer.write("</div>");
					
					// counter advances only after a thumbnail is fully written, so a record that
					// fails does not shift the row grouping.
					counter++;
				}
				catch(Exception e)
				{
					// A failure on one record is logged, and the loop moves on to the next record.
					writer.write("</div>");
					e.printStackTrace();
				}
			}
			writer.write("</div>");
			
			// container
			writer.write("</div>");
	
			writer.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.1/jquery.min.js\"></script>");
			writer.write("<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.1/js/bootstrap.min.js\"></script>");
	
			// Emit Unveil JS
			try (InputStream unveilStream = Util.class.getResourceAsStream("res/bb_unveil_js.html")) {
				// Copies the bundled script resource into the page unchanged, just before the
				// document is closed.
				IOUtils.copy(unveilStream,  writer);
			}
			
			writer.write("</body></html>");
			writer.close();
			return tmpfile;
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
		finally
		{
			if(writer != null)
				writer.close();
		}
	}
	
	protected String getTrialFooterTitle()
	{
		return "camera roll photos";
	}
	
	/**
	 * Decrypts every kept record into the folder named by prefillFileName. Each output is named
	 * after its parent folder and file name joined by an underscore; for example,
	 * "Library/SMS/Attachments/ab/photo.altPath" becomes "ab_photo.jpg". Errors are rethrown as
	 * unchecked exceptions.
	 */
	@Override
	public boolean doCustomSave(String prefillFileName, Keybag keybag, boolean trial, File backupDirectory, String appName)
	{
		try
		{
			File output_dir = new File(prefillFileName);

			try
			{
				output_dir.mkdirs();
			}
			catch(Exception e) {}	// Intentionally ignore failure
			
			for(MBDB.Record photoRecord: photoFiles)
			{
				// Sanitize the filename to strip out any chars that are illegal or simply bad idea.
				String nameString = FilenameUtils.getName(photoRecord.path);
				String dirString = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(photoRecord.path));
				if(dirString == null){dirString = "photo";}
				if(nameString.endsWith(".altPath")){nameString = nameString.replace(".altPath", ".jpg");}
				// On systems other than macOS, both name parts are truncated and stripped of
				// reserved characters before they are joined.
				if(!Util.isMac()){dirString = sanitizeLastPathComponent(dirString);nameString = sanitizeLastPathComponent(nameString);}
				File outFile = new File(output_dir, dirString + "_" + nameString);

				File backupFile = new File(backupDirectory, photoRecord.backupLocation());
				EncryptionReader.decryptFile(backupFile, photoRecord, keybag, outFile);
			}
			
			return true;
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Maximum number of characters that sanitizeLastPathComponent keeps.
	 */
	private static final int MAX_PATH_COMPONENT = 75;

	/**
	 * Truncates the name to 75 characters, then replaces control characters 0x01 to 0x1F and each
	 * listed reserved character with an underscore; null yields "no name". Example: "a:b?c.jpg"
	 * becomes "a_b_c.jpg".
	 */
	public static String sanitizeLastPathComponent(String lastPathComp) {
	    // treat null as "no name"
	    if (lastPathComp == null)
	        return "no name";

	    // truncate to MAX_PATH_COMPONENT characters
	    StringBuffer resultBuff = new StringBuffer(lastPathComp);
	    if (resultBuff.length() > MAX_PATH_COMPONENT) {
	        // Truncating first means the replacement loop scans only the characters that are kept.
	        resultBuff.delete(MAX_PATH_COMPONENT, resultBuff.length());
	    }

	    // translate control chars and / : * ? " < > & | + = ; [ ] \ to _
	    for (int i = 0; i < resultBuff.length(); i++) {
	        char currentChar = resultBuff.charAt(i);

	        boolean shouldReplace = false;

	        if (currentChar >= 0x01 && currentChar < 0x20)
	        {
	        	shouldReplace = true;
	        }
	        else {
		        switch(currentChar) {
		            case '/':
		            case ':':
		            case '*':
		            case '?':
		            case '"':
		            case '<':
		            case '>':
		            case '&':
		            case '|':
		            case '+':
		            case '=':
		            case ';':
		            case '[':
		            case ']':
		            case '\\':
		                shouldReplace = true;
		        }
	        }
	        
	        if (shouldReplace == true) {
	            resultBuff.setCharAt(i, '_');
	        }      
	    }
	    return resultBuff.toString();
	}
}
