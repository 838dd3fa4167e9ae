import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

/**
 * A summary shown as an HTML page in the browser; Save copies that page unless doCustomSave
 * writes its own output.
 */
public abstract class ScavengerHTMLSummary extends ScavengerSummary {

	public abstract File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupDir, String udid) throws IOException;

	public abstract String getDefaultSaveName();

	/** Returns false when the UI should save the page shown. */
	public boolean doCustomSave(String saveLocation, Keybag keybag, boolean isTrial, File backupDir, String udid) {
		// Subclasses that write their own files return true.
		return false;
	}

	public String getCustomSaveMessage(String saveLocation) {
		return "Saved to " + saveLocation;
	}

	public String getCustomSaveOpenLocation(String saveLocation) {
		return saveLocation;
	}

	/** Opens a UTF-8 page and leaves one container div open for closeBootstrapHeadersAndWriter. */
	protected BufferedWriter makeWriterAndBootstrapHeader(File out, String title) throws IOException {
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8));
		// & is replaced first, so the entities added after it are not escaped twice: "a<b" becomes
		// "a&lt;b". A null title gives an empty title.
		String t = title == null ? "" : title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		w.write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + t + "</title>");
		// Bootstrap is fetched from its CDN, so the page is styled only with network access.
		w.write("<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.1/css/bootstrap.min.css\">");
		w.write("</head><body><div class=\"container\">");
		return w;
	}

	protected void closeBootstrapHeadersAndWriter(BufferedWriter w) throws IOException {
		w.write("</div>");
		w.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.1/jquery.min.js\"></script>");
		w.write("<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.1/js/bootstrap.min.js\"></script>");
		w.write("</body></html>");
		// This closes the writer; nothing more can be written to it.
		w.close();
	}

	/** An inline block: in trial, the limit and an upgrade link for udid; else an export link. */
	public void writeTrialFooter(BufferedWriter w, int trialLimit, String itemDescription, int count, String udid, boolean isTrial) throws IOException {
		w.write("<div class=\"lead text-info\" style=\"margin:15px 0;\">");
		if (isTrial) {
			// The count appears only above the limit: limit 3 and count 10 read "all 10 of your".
			w.write("<a href=\"upgrade://" + udid + "\">This free trial enables you to see only your first " + trialLimit + " "
					+ itemDescription + ". Click here to activate this device to view and export all "
					+ (count > trialLimit ? count + " of " : "") + "your " + itemDescription + ".</a>");
		} else {
			// Splitter.handleLink treats any export link as the export command.
			w.write("<a href=\"export://footer\">Press export to save your " + count + " " + itemDescription + " to your computer.</a>");
		}
		w.write("</div>");
	}

	protected DateFormat getShortDateFormatter() {
		// Short date and time in the default locale.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}
}
