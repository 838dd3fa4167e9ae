/*
 * Renders one app's account property list from the backup as an HTML table page in a temporary
 * file. The constructor looks the file up in the backup's record list and enables the entry only
 * when its backup file is on disk. getHTMLForPlistContents then takes the parsed plist, flattens a
 * keyed archive through unarchive when it has an $objects array, and turns the top-level entries
 * into rows, with text formatting each cell. The mode chosen at construction decides which entries
 * become rows, and which title and save name are used.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The Snapchat account from Documents/user.plist: its own values (mode 0) or the entries of its
 * lists, such as friends and snaps (mode 1).
 */
public class SnapchatSummary extends PListScavengerSummary {

	/**
	 * 0 shows the top-level scalar values and 1 shows each element of the top-level arrays; any
	 * other value gives an empty table under the titles of mode 1.
	 */
	private final int mode;

	/**
	 * Defaults to mode 0, the account's own values.
	 */
	public SnapchatSummary(ArrayList<MBDB.Record> res, File root) {
		this(res, root, 0);
	}

	public SnapchatSummary(ArrayList<MBDB.Record> res, File root, int mode) {
		this.mode = mode;
		plistRecord = MBDB.findRecord("AppDomain-com.toyopagroup.picaboo", "Documents/user.plist", res);
		// plistRecord is the inherited field; the entry stays disabled when no record matches or
		// when its backup file is missing under root.
		isEnabled = plistRecord != null && new File(root, plistRecord.backupLocation()).exists();
	}

	public String getTitle() {return mode == 0 ? "Snapchat Account" : "Snapchat Friends and Snaps";}
	public String getImageName() {return "snapchat.png";}
	public String getLoadingTitle() {return "Accessing Snapchat";}
	public String getLoadingMessage() {return "Reading Snapchat Account...";}
	public String getDefaultSaveName() {return mode == 0 ? "snapchat_account.html" : "snapchat_friends.html";}

	public File getHTMLForPlistContents(Keybag keybag, boolean isTrial, File backupDir, String udid, NSObject diction) throws IOException {
		File f = File.createTempFile("snapchat", ".html");
		f.deleteOnExit();
		BufferedWriter w = makeWriterAndBootstrapHeader(f, getTitle());
		NSObject top = diction;
		// An NSKeyedArchiver file keeps its objects in $objects, its root at $top.root
		if (diction instanceof NSDictionary && ((NSDictionary) diction).get("$objects") instanceof NSArray) {
			NSDictionary d = (NSDictionary) diction;
			top = unarchive(((NSDictionary) d.get("$top")).get("root"), (NSArray) d.get("$objects"), 0);
		}
		// A plain plist that is not a dictionary, or an archive whose root does not resolve to
		// one, gets only this message and no trial footer.
		if (!(top instanceof NSDictionary)) {
			w.write("<p>The Snapchat account file in this backup could not be read.</p>");
		} else {
			ArrayList<String> rows = new ArrayList<String>();
			for (Map.Entry<String, NSObject> e : ((NSDictionary) top).entrySet()) {
				NSObject v = e.getValue();
				String key = "<tr><th>" + StringEscapeUtils.escapeHtml4(e.getKey()) + "</th><td>";
				// Mode 0 skips nested arrays and dictionaries. Mode 1 gives each array element its
				// own row under the same key, so an array of 4 friends yields 4 rows headed by
				// that key; dictionary values are skipped there too.
				if (mode == 0 && !(v instanceof NSArray || v instanceof NSDictionary)) {
					rows.add(key + text(v) + "</td></tr>");
				} else if (mode == 1 && v instanceof NSArray) {
					for (NSObject item : ((NSArray) v).getArray()) rows.add(key + text(item) + "</td></tr>");
				}
			}
			w.write("<br/><table class=\"table\">");
			// In trial the loop stops at index 3, so of 7 rows only the first 3 are written, while
			// the footer still receives the full count of 7.
			for (int i = 0; i < rows.size() && !(isTrial && i >= 3); i++) w.write(rows.get(i));
			w.write("</table>");
			writeTrialFooter(w, 3, "Snapchat entries", rows.size(), udid, isTrial);
		}
		closeBootstrapHeadersAndWriter(w);
		return f;
	}

	/** A value as escaped text; a dictionary as its scalar "key: value" pairs. */
	private String text(NSObject v) {
		// A dictionary nested inside a dictionary value is left out of the joined text, so only
		// one level of pairs appears.
		if (v instanceof NSDictionary) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, NSObject> e : ((NSDictionary) v).entrySet()) {
				if (e.getValue() instanceof NSArray || e.getValue() instanceof NSDictionary) continue;
				sb.append(sb.length() > 0 ? ", " : "").append(StringEscapeUtils.escapeHtml4(e.getKey())).append(": ").append(text(e.getValue()));
			}
			return sb.toString();
		}
		// Dates use the short date and time format of the default locale.
		if (v instanceof NSDate) return getShortDateFormatter().format(((NSDate) v).getDate());
		return StringEscapeUtils.escapeHtml4(String.valueOf(v));
	}

	/** Resolves archive references into plain dictionaries, arrays and values; null for $null. */
	private static NSObject unarchive(NSObject o, NSArray objects, int depth) {
		if (o instanceof UID) {
			// references may form cycles
			if (depth > 8) return null;
			// The UID bytes are read as an unsigned big-endian index into $objects; for example,
			// bytes 0x01 0x02 give index 258.
			o = objects.objectAtIndex(new BigInteger(1, ((UID) o).getBytes()).intValue());
		}
		if (o instanceof NSString && "$null".equals(o.toString())) return null;
		if (o instanceof NSArray) {
			ArrayList<NSObject> l = new ArrayList<NSObject>();
			for (NSObject x : ((NSArray) o).getArray()) {
				NSObject r = unarchive(x, objects, depth + 1);
				if (r != null) l.add(r);
			}
			return new NSArray(l.toArray(new NSObject[0]));
		}
		if (!(o instanceof NSDictionary)) return o;
		NSDictionary d = (NSDictionary) o;
		// A wrapper holding NS.string becomes the resolved string itself.
		if (d.containsKey("NS.string")) return unarchive(d.get("NS.string"), objects, depth + 1);
		// NS.time is a count of seconds. It is scaled to milliseconds (1.5 becomes 1500) and added
		// to a fixed millisecond offset to form the Java date.
		if (d.get("NS.time") instanceof NSNumber) return new NSDate(new Date(978307200000L + (long) (((NSNumber) d.get("NS.time")).doubleValue() * 1000)));
		NSObject vals = unarchive(d.get("NS.objects"), objects, depth + 1);
		NSObject keys = unarchive(d.get("NS.keys"), objects, depth + 1);
		// Values without keys, as in an archived array or set, come back as a plain array.
		if (vals instanceof NSArray && !(keys instanceof NSArray)) return vals;
		NSDictionary r = new NSDictionary();
		if (vals instanceof NSArray) {
			NSObject[] k = ((NSArray) keys).getArray(), v = ((NSArray) vals).getArray();
			// Keys and values are paired by position up to the shorter list, so 3 keys with 2
			// values give 2 entries.
			for (int i = 0; i < Math.min(k.length, v.length); i++) r.put(k[i].toString(), v[i]);
			return r;
		}
		for (Map.Entry<String, NSObject> e : d.entrySet()) {
			// Any other dictionary is copied without its $-prefixed keys such as $class, and
			// entries that resolve to null are dropped.
			NSObject x = e.getKey().startsWith("$") ? null : unarchive(e.getValue(), objects, depth + 1);
			if (x != null) r.put(e.getKey(), x);
		}
		return r;
	}
}
