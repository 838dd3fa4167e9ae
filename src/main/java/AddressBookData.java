/*
 * Reads contacts out of a device backup's address book SQLite databases and presents them in two
 * ways: as an HTML summary page and as a saved vCard file. The constructor finds the contacts
 * database, the images database and their write-ahead logs in the backup manifest.
 * getContactIterator opens connections and walks person row ids in sort order, and
 * getContactInfoForNum flattens each person into a sorted map. In that map, multi-valued entries
 * are keyed "type:label", next to plain first, last, org, title and thumb entries. The HTML writer
 * and getVCardString both split those keys apart again and group address parts by label. The
 * iterator owns both database connections, so each caller closes it when finished.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sourceforge.cardme.io.CompatibilityMode;
import net.sourceforge.cardme.io.FoldingScheme;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.VCardVersion;
import net.sourceforge.cardme.vcard.errors.VCardErrorHandling;
import net.sourceforge.cardme.vcard.features.AddressFeature;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.NameFeature;
import net.sourceforge.cardme.vcard.features.OrganizationFeature;
import net.sourceforge.cardme.vcard.features.SourceFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;
import net.sourceforge.cardme.vcard.types.AddressType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.OrganizationType;
import net.sourceforge.cardme.vcard.types.SourceType;
import net.sourceforge.cardme.vcard.types.TelephoneType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.URLType;
import net.sourceforge.cardme.vcard.types.VersionType;
import net.sourceforge.cardme.vcard.types.parameters.AddressParameterType;
import net.sourceforge.cardme.vcard.types.parameters.EmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.ParameterTypeStyle;
import net.sourceforge.cardme.vcard.types.parameters.TelephoneParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XEmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XTelephoneParameterType;

import org.apache.commons.codec.binary.Base64;

/**
 * Contacts section of the summary. Its HTML page holds contact rows only when the main address
 * book database was found in the manifest.
 */
public class AddressBookData extends ScavengerHTMLSummary {
    /**
     * Manifest records for the contacts database, the images database and the write-ahead log of
     * each. Any of them can be null when the backup lacks that file, and only the first one
     * decides whether the section is enabled.
     */
    private MBDB.Record addressBookDB, addressBookPhotosDB, addressBookDB_wal, addressBookPhotosDB_wal;

    /**
     * Looks each file up by domain and relative path in the parsed manifest. The images database
     * and both logs are optional, so a missing one leaves its field null without disabling the
     * section.
     */
    public AddressBookData(ArrayList<MBDB.Record> mbdb, File backupDirectory) {
        addressBookDB = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", mbdb);
        addressBookPhotosDB = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", mbdb);
        addressBookDB_wal = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal", mbdb);
        addressBookPhotosDB_wal = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal", mbdb);

        // Only the main contacts database gates the section, because without it the iterator has
        // no rows to walk.
        isEnabled = addressBookDB != null;
    }

    public String getTitle() { return "Contacts"; }
    
    public String getImageName() { return "contacts.png"; }

    public String getLoadingTitle() { return "Accessing Contacts Data"; }

    public String getLoadingMessage() { return "Reading contacts..."; }

    public String getDefaultSaveName() { return "contacts.vcf"; }

    /**
     * Renders every non-empty contact as a Bootstrap row: a round thumbnail column, then a name
     * heading, an optional organization subheading, one row per phone, email, URL or leftover
     * field, and one row per grouped address. Any failure is rethrown as a RuntimeException.
     */
    public File getHTMLForSummary(Keybag kb, boolean deciphered, File backupDirectory, String forNum) throws IOException {
        try {
            // Limit on rendered contacts when deciphered is true. The loop still counts past it so
            // the footer gets the full total.
            int max = 3;
            int count = 0;
            File summaryFile = File.createTempFile("contacts", ".html");
            // The page is a scratch file that the JVM removes at exit.
            summaryFile.deleteOnExit();

            BufferedWriter w = makeWriterAndBootstrapHeader(summaryFile, "Phone Archive Viewer Contacts");

            w.write("<br/><br/>");

            if(addressBookDB != null) {
                MessagesDict.ResourceIterator<Map<String, Object>> addressBook = getContactIterator(addressBookDB, addressBookPhotosDB, addressBookDB_wal, addressBookPhotosDB_wal, backupDirectory, kb);

                while(addressBook.hasNext()) {
                    // Empty maps are not counted, so count ends as the number of non-empty
                    // contacts. With deciphered set, contacts 1 to 3 are rendered and later ones
                    // are skipped, yet still counted.
                    count++;
                    Map<String, Object> contact = addressBook.next();
                    if(contact.size() == 0) {
                        count--;
                        continue;
                    }
                    
                    if(deciphered && count > max)
                        continue;

                    w.write("<div class=\"row\">");
                    w.write("<div class=\"col-xs-2 col-sm-2 col-md-2 col-lg-2\">");
                    // Removing the image, the name parts and the organization from the map keeps
                    // them out of the generic field rows further down.
                    byte[] thumb = (byte[]) contact.remove("thumb");
                    if(thumb != null) {
                        w.write("<img class=\"img img-responsive img-circle\" src=\"data:image;base64,");
                        // The raw thumbnail bytes are inlined as a base64 data URI, so the
                        // temporary page needs no separate image files.
                        w.write(Base64.encodeBase64String(thumb));    
                        w.write("\" />");
                    }                
                    w.write("</div>");


                    w.write("<div class=\"col-xs-10 col-sm-10 col-lg-10 col-md-10\">");
                    String fn = (String) contact.remove("first");
                    String ln = (String) contact.remove("last");
                    String org = (String) contact.remove("org");

                    // With no middle name and no nickname, this yields "First Last", just one of
                    // the two, or null when both are empty.
                    String name = formatDisplayName(fn, ln, null, null);

                    // Fallback order for the heading is name, then organization, then job title.
                    // When the organization becomes the heading, it is cleared so it is not
                    // repeated as a subheading.
                    if(name == null || name.length() == 0) {
                        if(org != null && org.length() > 0) {
                            name = org;
                            org = null;
                        }else {
                            // Title is removed only in this branch. When a name exists, title
                            // stays in the map and is shown below as an ordinary row labelled
                            // "title".
                            String title = (String) contact.remove("title");
                            if(title != null && title.length() > 0) {
                                name = title;
                            }
                        }
                    }

                    // A contact whose name, organization and title are all empty is shown as "No
                    // Name".
                    if(name == null)
                        name = "No Name";

                    w.write("<h4 class=\"media-heading\">");
                    w.write(escapeHtml(name));
                    w.write("</h4>");

                    if(org != null) {
                        w.write("<h5 class=\"media-heading\">");
                        w.write(escapeHtml(org));
                        w.write("</h5>");
                    }

                    // Address parts collected per label, so Street, City, State, ZIP and Country
                    // entries that share a label become a single displayed address.
                    HashMap<String,HashMap> addresses = new HashMap<String, HashMap>();

                    for(String key : contact.keySet()) {
                        if(key.equals("thumb")) continue;

                        // Keys come from checkPutIntoContactInfo. For example,
                        // "phone:<<0>>_$!<Home>!$_" gives mainKey "phone", a realLabel that keeps
                        // the <<0>> prefix, and sub "Home" once both wrappers are stripped. An
                        // unlabeled "phone:" splits into one piece because Java drops trailing
                        // empty strings, so sub stays "phone".
                        String[] pieces = key.split(":");
                        String mainKey = pieces[0];
                        String sub = mainKey;
                        String realLabel = sub;
                        if(pieces.length > 1) {
                            realLabel = pieces[1];
                            sub = unwrapCheckPutLabel(pieces[1]);
                            // Labels wrapped in "_$!<" and ">!$_" lose those four-character
                            // markers before display, so "_$!<Home>!$_" is shown as "Home".
                            if(sub.startsWith("_$!<") && sub.endsWith(">!$_")) {
                                sub = sub.substring(4, sub.length() - 4);
                            }
                        }

                        // These five key types are address parts from getContactInfoForNum. They
                        // are grouped by their full label, including any <<n>> prefix, so a second
                        // address with the same label stays separate.
                        if(mainKey.equals("Street") || mainKey.equals("ZIP")
                            || mainKey.equals("City") || mainKey.equals("State")
                            || mainKey.equals("Country")) {

                            HashMap<String, String> a = setupDisplayAddress(realLabel, mainKey, addresses);
                            a.put(mainKey, (String)contact.get(key));
                        }else {
                            // Every other key (email, phone, url, and any title left in the map)
                            // is printed as a label/value row. The rows follow the TreeMap's key
                            // order.
                            w.write("<div class=\"row\">");
                            w.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
                            
                            w.write(escapeHtml(sub));

                            w.write("</div>");

                            w.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");
                            String value = (String)contact.get(key);
                            if(value != null)
                                w.write(escapeHtml(value));
                            w.write("</div>");
                            w.write("</div>");
                        }
                    }

                    //write addresses
                    for(String label : addresses.keySet()) {
                        // Each field is escaped first; escapeHtml passes null through, so a
                        // missing part turns into an empty string below.
                        HashMap address = addresses.get(label);
                        String street = escapeHtml((String) address.get("Street"));
                        String streetStuff = (street == null) ? "" : (street + "<br/>");

                        String zip = escapeHtml((String) address.get("ZIP"));
                        String city = escapeHtml((String) address.get("City"));
                        String state = escapeHtml((String) address.get("State"));
                        // Builds the city line from whichever of city, state and ZIP exist, with a
                        // comma only between city and state. For example, city "Paris" and ZIP
                        // "75001" with no state give "Paris 75001".
                        String cityStuff = "";
                        
                        if(city != null) {
                            if(state != null) {
                                if(zip != null) {
                                    cityStuff = city + ", " + state + " " + zip;
                                }else {
                                    cityStuff = city + ", " + state;
                                }
                            }else {
                                if(zip != null) {
                                    cityStuff = city + " " + zip;
                                }else {
                                    cityStuff = city;
                                }
                            }
                        }else {
                            if(state != null) {
                                if(zip != null) {
                                    cityStuff = state + " " + zip;
                                }else {
                                    cityStuff = state;
                                }
                            }else {
                                if(zip != null) {
                                    cityStuff = zip;
                                }else {
                                    cityStuff = "";
                                }
                            }
                        }

                        String country = escapeHtml((String) address.get("Country"));
                        // Country, when present, goes on its own line after the city line.
                        String countryStuff = (country == null) ? "" : ("<br/>" + country);


                        w.write("<div class=\"row\">");
                            w.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
                            // The group key still carries any <<n>> duplicate prefix, so it is
                            // unwrapped the same way as other labels before display. Unlabeled
                            // addresses are grouped under "Other".
                            String displayLabel = unwrapCheckPutLabel(label);
                            if(displayLabel.startsWith("_$!<") && displayLabel.endsWith(">!$_")) {
                                displayLabel = displayLabel.substring(4, displayLabel.length() - 4);
                            }
                            w.write(escapeHtml(displayLabel));
                            w.write("</div>");

                            w.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");

                                w.write(streetStuff);
                                w.write(cityStuff);
                                w.write(countryStuff);

                            w.write("</div>");

                        w.write("</div>");

                    }
                    
                    w.write("</div>");
                    
                    w.write("</div><hr />");
                }

                // Closing the iterator closes both database connections it opened.
                addressBook.close();    
                
                // Receives the total number of non-empty contacts, not just the ones rendered,
                // together with the limit.
                writeTrialFooter(w, max, "contacts", count, forNum, deciphered);    
            }
            
            // Runs even when no contacts database was found, so the page is always a complete
            // document.
            closeBootstrapHeadersAndWriter(w);
            
            return summaryFile;
        }catch(Exception e) {
            throw new RuntimeException(e);
        }

    }

    // Escapes text from the backup so it is shown literally in the HTML summary
    private static String escapeHtml(String s) {
        // Null is returned unchanged so callers can still test for a missing field after escaping.
        if(s == null)
            return null;
        // The ampersand must be replaced first, or the entities added by the later replacements
        // would have their own ampersands escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String getCustomSaveMessage(String file) {
        String msg = "Saved contacts to a vcard file " + file + ". " +
           "You can email this VCF file to your iOS device to import the contacts.";
        // The extra sentence is added only on a Mac, where the caller is expected to open the
        // saved file.
        if(Util.isMac()) {
            msg += " We'll open it for you now too.";
        }

        return msg;
    }

    @Override
    public boolean doCustomSave(String file, Keybag kb, boolean deciphered, File backupDirectory, String forNum) {
        try {
            int max = 3;
            int count = 0;
            File toFile = new File(file);
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(toFile), Charset.forName("UTF-8")));

            try {
                if(addressBookDB != null) {
                    MessagesDict.ResourceIterator<Map<String, Object>> addressBook = getContactIterator(addressBookDB, addressBookPhotosDB, addressBookDB_wal, addressBookPhotosDB_wal, backupDirectory, kb);

                    try {
                        while(addressBook.hasNext()) {
                            count++;
                            Map<String, Object> contact = addressBook.next();
                            if(contact.size() == 0) {
                                count--;
                                continue;
                            }

                            // Unlike the HTML summary, this breaks out of the loop, so the count
                            // stops at the limit plus one.
                            if(deciphered && count > max)
                                break;
                            // getVCardString removes title and org from the map it is given, which
                            // is harmless here because each map is used only once.
                            w.write(getVCardString(contact));
                        }
                    } finally {
                        // The nested finally blocks close the iterator's connections and then the
                        // file, even when a write or query fails.
                        addressBook.close();
                    }
                }
            } finally {
                w.close();
            }
            return true;
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Convenience overload with no extra WHERE conditions.
     */
    public static MessagesDict.ResourceIterator<Map<String, Object>> getContactIterator(final MBDB.Record addressBookDB,
                final MBDB.Record addressBookPhotosDB,
                final MBDB.Record addressBookDB_wal,
                final MBDB.Record addressBookPhotosDB_wal,
                final File backupDirectory, final Keybag kb) throws Exception {

        return getContactIterator(addressBookDB, addressBookPhotosDB, addressBookDB_wal, addressBookPhotosDB_wal, backupDirectory, kb, null);
    }

    /**
     * Opens the contacts database, and the images database when its record exists. It then runs
     * one query for person row ids and returns a lazy iterator that loads each contact's details
     * only when next is called. Each otherConstraints entry is a pair: an SQL fragment that is
     * ANDed into the WHERE clause, and a value bound to that fragment's parameter.
     */
    public static MessagesDict.ResourceIterator<Map<String, Object>> getContactIterator(final MBDB.Record addressBookDB,
                final MBDB.Record addressBookPhotosDB,
                final MBDB.Record addressBookDB_wal,
                final MBDB.Record addressBookPhotosDB_wal,
                final File backupDirectory, final Keybag kb, List<String[]> otherConstraints) throws Exception {

        final Connection abDBConn = SqliteJDBC.connectToDB(addressBookDB, addressBookDB_wal, backupDirectory, kb);
        final Connection abPhotosDBConn = (addressBookPhotosDB != null) ?
                                            SqliteJDBC.connectToDB(addressBookPhotosDB, addressBookPhotosDB_wal, backupDirectory, kb) :
                                            null;

        PreparedStatement listAll = null;
        // A null constraint list is treated as empty, so the loops below need no null checks.
        if(otherConstraints == null)
            otherConstraints = new ArrayList<String[]>();

        if(abDBConn != null) {
            //facebook accounts
            StringBuilder extraBuilder = new StringBuilder();
            for(String[] s : otherConstraints) {
                // Fragments are joined with AND in list order. The binding loop below relies on
                // that order, because fragment i's value goes to parameter i+1.
                extraBuilder.append(" AND ");
                extraBuilder.append(s[0]);
            }

            // Skips people whose store has an ExternalSyncTag that begins with a particular webdav
            // address prefix, and orders the rest by the LastSort column.
            listAll = abDBConn.prepareStatement("SELECT ROWID FROM ABPerson WHERE StoreID NOT IN (SELECT ROWID FROM ABStore WHERE ExternalSyncTag LIKE 'http://webdav.facebook.com%') " + extraBuilder.toString() + " ORDER BY LastSort");
            if(listAll == null)
                listAll = abDBConn.prepareStatement("SELECT ROWID FROM ABPerson ORDER BY LastSort");
        }

        final ResultSet listAllRS;
        if(listAll != null) {
            // Parameters are bound by position, so each fragment is expected to hold exactly one
            // placeholder. An entry with a null value is left unbound.
            for(int i = 0; i < otherConstraints.size(); i++) {
                String value = otherConstraints.get(i)[1];
                if(value != null) {
                    System.out.println("Setting string: " + value + " for idx " + (i+1));
                    listAll.setString(i + 1, value);
                }
            }
            // With no contacts connection, the result set stays null and the iterator reports no
            // elements.
            listAllRS = listAll.executeQuery();
        }else {
            listAllRS = null;
        }


        return new MessagesDict.ResourceIterator<Map<String, Object>>() {
            // needsNextCall records whether the cursor must be advanced before the next answer.
            // stillMore caches the last result of ResultSet.next().
            private boolean needsNextCall = true;
            private boolean stillMore = true;

            public String getDeviceAccounts() {
                throw new RuntimeException("This function does not make sense here.");
            }

            // Advances the cursor at most once between calls to next, so calling hasNext
            // repeatedly does not skip rows.
            public boolean hasNext() {
                if(listAllRS == null) return false;
                try {
                    if(needsNextCall) {
                        stillMore = listAllRS.next();
                        needsNextCall = false;
                    }
                    return stillMore;
                }catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public Map<String, Object> next() {
                try {
                    if(!stillMore)
                        throw new RuntimeException("Tried to next, hasNext returned false.");

                    // Lets next be called without a prior hasNext: the cursor is advanced here,
                    // and next fails when no row remains.
                    if(needsNextCall && !hasNext())
                        throw new RuntimeException("Tried to hasNext when there was no next");
                    // Marks the current row as used, so the following hasNext moves to the next
                    // row.
                    needsNextCall = true;

                    // Column 1 is the person's ROWID, which is used to load the full contact from
                    // both databases.
                    long contactNum = listAllRS.getLong(1);
                    return getContactInfoForNum(abDBConn, abPhotosDBConn, contactNum);
                }catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Closes the images connection first and then the contacts connection. A failure in
            // either is rethrown unchecked.
            public void close() {
                try {
                    System.out.println("closing contact itr");
                    if(abPhotosDBConn != null)
                        abPhotosDBConn.close();
                    if(abDBConn != null)
                        abDBConn.close();
                }catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public void remove() {
                throw new UnsupportedOperationException("cannot remove contacts");
            }

            public long count() {
                throw new UnsupportedOperationException("cannot count contacts");
            }
        };
    }


    /**
     * Stores a value under "type:label". If that key is already taken, it tries "type:<<0>>label",
     * "type:<<1>>label" and so on, and uses the first free one. Null values are ignored.
     */
    private static void checkPutIntoContactInfo(Map<String, Object> map, String instanceType, String typeLabel, String value) {
        if(value == null)
            return;

        String key = instanceType + ":" + typeLabel;
        if(map.containsKey(key)) {
            // For example, a third value with type "email" and label "work" finds "email:work" and
            // "email:<<0>>work" taken, so it is stored under "email:<<1>>work".
            for(int i = 0; ; i++) {
                String tryN = instanceType + ":<<" + i + ">>" + typeLabel;
                if(map.containsKey(tryN)) {
                    continue;
                }
                System.out.println("putting tryN: " + tryN + "--" + value);
                map.put(tryN, value);
                return;
            }
        }
        System.out.println("putting try1: " + key + "--" + value);
        map.put(key, value);
    }

    /**
     * Reverses the duplicate prefix added by checkPutIntoContactInfo. "<<1>>work" becomes "work",
     * while a label without a well-formed <<...>> pair is returned unchanged.
     */
    private static String unwrapCheckPutLabel(String typeLabel) {
        if(typeLabel == null)
            return null;

        int start = typeLabel.indexOf("<<");
        int end = typeLabel.indexOf(">>");

        // The text after the first ">>" is kept, so "<<12>>home" gives "home".
        if(start >= 0 && end >= 0 && start < end)
            return typeLabel.substring(end + 2);

        return typeLabel;
    }

    private static void ifNotNullPut(Map<String, Object> map, String key, Object value) {
        if(value != null)
            map.put(key, value);
    }

    /**
     * Builds one contact as a map. It holds first, last, org and title from ABPerson, phone, email
     * and URL values from ABMultiValue, address parts from the entry tables, and the thumbnail
     * bytes when an images connection exists. Missing columns leave their keys out entirely.
     */
    public static Map<String, Object> getContactInfoForNum (Connection abDBConn, Connection abPhotosDBConn, long contactNum) throws Exception {
        // A TreeMap keeps the keys sorted, which fixes the order in which fields are shown and
        // exported.
        TreeMap<String, Object> contact = new TreeMap<String, Object>();

        PreparedStatement getInfo = abDBConn.prepareStatement("SELECT First, Last, Organization, JobTitle FROM ABPerson WHERE ROWID=?");
        getInfo.setLong(1, contactNum);
        ResultSet getInfoRS = getInfo.executeQuery();

        // A ROWID with no ABPerson row still goes on to the queries below, and yields an empty map
        // if they find nothing too.
        if(getInfoRS.next()) {
            ifNotNullPut(contact, "first", getInfoRS.getString(1));
            ifNotNullPut(contact, "last", getInfoRS.getString(2));
            ifNotNullPut(contact, "org", getInfoRS.getString(3));
            ifNotNullPut(contact, "title", getInfoRS.getString(4));
        }
        getInfoRS.close();
        getInfo.close();

        // The outer join keeps values that have no label. Their null label becomes the empty
        // string, which gives keys such as "phone:".
        PreparedStatement getSimpleMultis = abDBConn.prepareStatement("SELECT ABMultiValue.property, ABMultiValue.value, ABMultiValueLabel.value " +
                                                " FROM ABMultiValue " +
                                                " LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid" +
                                                " WHERE ?=ABMultiValue.record_id");
        getSimpleMultis.setLong(1, contactNum);
        ResultSet multiRS = getSimpleMultis.executeQuery();

        while(multiRS.next()) {
            int type = multiRS.getInt(1);
            String value = multiRS.getString(2);
            String label = multiRS.getString(3);
            if(label == null)
                label = "";

            if(value == null)
                continue;

            // Property 3 is filed as phone, 4 as email and 22 as URL. Values with any other
            // property are dropped.
            switch(type) {
                case 3:
                    checkPutIntoContactInfo(contact, "phone", label, value);
                break;
                case 4:
                    checkPutIntoContactInfo(contact, "email", label, value);
                break;
                case 22:
                    checkPutIntoContactInfo(contact, "url", label, value);
                break;
            }
        }

        multiRS.close();
        getSimpleMultis.close();

        // Reads the parts of each property-5 value. Each row pairs the value's label with one
        // part's text and the part's key name, such as Street or City, and that key name becomes
        // the map key's type.
        PreparedStatement getAddresses = abDBConn.prepareStatement("SELECT ABMultiValueLabel.value, ABMultiValueEntry.value, ABMultiValueEntryKey.value " +
                                                " FROM ABMultiValue, ABMultiValueEntry, ABMultiValueEntryKey " +
                                                " LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid" +
                                                " WHERE ?=ABMultiValue.record_id " +
                                                " AND ABMultiValueEntry.parent_id=ABMultiValue.UID " +
                                                " AND ABMultiValue.property=5 AND ABMultiValueEntryKey.rowid=ABMultiValueEntry.key");
        getAddresses.setLong(1, contactNum);
        ResultSet addressesRS = getAddresses.executeQuery();

        while(addressesRS.next()) {
            String label = addressesRS.getString(1);
            String value = addressesRS.getString(2);
            String addressType = addressesRS.getString(3);
            // A part without text or without a key name cannot form a usable key, so it is
            // skipped.
            if(value == null || addressType == null) continue;

            if(label == null)
                label = "";

            // Two addresses with the same label are kept apart by the <<n>> prefix on their parts.
            // Each part type is numbered separately, so a label's second Street and second City
            // both get <<0>>.
            checkPutIntoContactInfo(contact, addressType, label, value);
        }
        addressesRS.close();
        getAddresses.close();


        // The thumbnail is optional: it is read only when an images database was opened, and only
        // the row with format 0 is used.
        if(abPhotosDBConn != null) {
            PreparedStatement getThumb = abPhotosDBConn.prepareStatement("SELECT data FROM ABThumbnailImage WHERE record_id=? and format=0");
            getThumb.setLong(1, contactNum);
            ResultSet thumbRS = getThumb.executeQuery();

            if(thumbRS.next()) {
                ifNotNullPut(contact, "thumb", thumbRS.getBytes(1));
            }
            thumbRS.close();
            getThumb.close();
        }

        return contact;
    }

    /**
     * Joins the non-empty name parts. "Ann" and "Lee" give "Ann Lee", "Ann" with middle "Marie"
     * gives "Ann (Marie)", and a lone middle name "Marie" is returned without brackets. When
     * first, last and middle are all empty, nick is returned, which may be null.
     */
    public static String formatDisplayName(String first, String last, String middle, String nick) {
        String name = "";
        boolean needsSpace = false;
        if(isUsefulString(first)) {
            name = first;
            needsSpace = true;
        }

        if(isUsefulString(last)) {
            name += (needsSpace ? " " : "") + last;
            needsSpace = true;
        }

        if(isUsefulString(middle)) {
            // The middle name is bracketed only when a first or last name comes before it.
            name += (needsSpace ? " (" : "") + middle + (needsSpace ? ")" : "");
            needsSpace = true;
        }


        // needsSpace doubles as a flag that at least one part was used.
        if(needsSpace)
            return name;

        return nick;
    }

    /**
     * Returns the display map for a label, creating it the first time that label is seen.
     */
    private HashMap<String, String> setupDisplayAddress(String realLabel, String mainLabel, HashMap<String, HashMap> addresses) {
        // The reference comparison holds only when the key had no label part, because the caller
        // then passes mainKey itself as realLabel. Such addresses are grouped under "Other".
        if(realLabel == mainLabel)
            realLabel = "Other";

        HashMap<String, String> address = addresses.get(realLabel);

        if(address == null) {
            address = new HashMap<String, String>();
            addresses.put(realLabel, address);
        }
        return address;
    }

    private static boolean isUsefulString(String s) {
        return (s != null && s.length() > 0);
    }

    /**
     * Converts one contact map into vCard 3.0 text with the cardme library: name, title,
     * organization, each phone, email and URL, and one address per label. It removes title and org
     * from the map it is given.
     */
    private String getVCardString(Map contact) {
        try {
            VCard v = new VCardImpl();
            v.setVersion(new VersionType(VCardVersion.V3_0));
            SourceFeature source = new SourceType();
            source.setSource("Phone Archive Viewer http://vendor.example");
            v.setSource(source);
            NameFeature name = new NameType();
            name.setFamilyName((String)contact.get("last"));
            name.setGivenName((String)contact.get("first"));
            v.setName(name);

            // Title and organization are removed once they are set, so the key loop below does not
            // see them again.
            if(contact.get("title") != null)
                v.setTitle(new TitleType((String)contact.remove("title")));

            if(contact.get("org") != null) {
                OrganizationFeature org = new OrganizationType();
                org.addOrganization((String)contact.remove("org"));
                v.setOrganizations(org);
            }

            HashMap<String,AddressFeature> addresses = new HashMap<String, AddressFeature>();

            // Keys that match no branch, such as thumb, produce nothing in the card.
            for(Object key : contact.keySet()) {
                String keyAsStr = (String) key;

                if(key.equals("first") || key.equals("last")) 
                    continue;

                String[] pieces = keyAsStr.split(":");
                String mainKey = pieces[0];
                String sub = mainKey;
                String realLabel = sub;
                if(pieces.length > 1) {
                    realLabel = pieces[1];
                    sub = unwrapCheckPutLabel(pieces[1]);
                    if(sub.startsWith("_$!<") && sub.endsWith(">!$_")) {
                        sub = sub.substring(4, sub.length() - 4);
                    }
                }

                if(mainKey.equals("phone")) {
                    TelephoneFeature telephone = new TelephoneType();
                    telephone.setTelephone((String) contact.get(key));

                    // Known labels map to standard parameter types, each paired with VOICE or FAX,
                    // while any other label is kept as an extended parameter beside OTHER. Case is
                    // ignored, so "Mobile" and "mobile" both give CELL.
                    if(sub == null) {
                        telephone.addTelephoneParameterType(TelephoneParameterType.OTHER);
                    }else { 
                        if(sub.equalsIgnoreCase("mobile")) {
                            telephone.addTelephoneParameterType(TelephoneParameterType.CELL);
                            telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
                        }else if(sub.equalsIgnoreCase("home")) {
                            telephone.addTelephoneParameterType(TelephoneParameterType.HOME);
                            telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
                        }else if(sub.equalsIgnoreCase("work")) {
                            telephone.addTelephoneParameterType(TelephoneParameterType.WORK);
                            telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
                        }else if(sub.equalsIgnoreCase("main")) {
                            telephone.addTelephoneParameterType(TelephoneParameterType.PREF);
                            telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
                        }else if(sub.equalsIgnoreCase("WorkFAX")) {
                            telephone.addTelephoneParameterType(TelephoneParameterType.WORK);
                            telephone.addTelephoneParameterType(TelephoneParameterType.FAX);
                        }else {
                            telephone.addTelephoneParameterType(TelephoneParameterType.OTHER);
                            telephone.addExtendedTelephoneParameterType(new XTelephoneParameterType(sub));
                        }
                    }
                    // Parameters are written as a single list value instead of as repeated
                    // parameters.
                    telephone.setParameterTypeStyle(ParameterTypeStyle.PARAMETER_VALUE_LIST);

                    v.addTelephoneNumber(telephone);
                }else if(mainKey.equals("email")) {
                        EmailFeature email = new EmailType();
                        email.setEmail((String) contact.get(key));

                        // Same label scheme as phones, with INTERNET paired with the standard
                        // types.
                        if(sub == null) {
                            email.addEmailParameterType(EmailParameterType.OTHER);
                        }else if(sub.equalsIgnoreCase("home")) {
                                email.addEmailParameterType(EmailParameterType.HOME);
                                email.addEmailParameterType(EmailParameterType.INTERNET);
                        }else if(sub.equalsIgnoreCase("work")) {
                                email.addEmailParameterType(EmailParameterType.WORK);
                                email.addEmailParameterType(EmailParameterType.INTERNET);
                        }else if(sub.equalsIgnoreCase("main")) {
                                email.addEmailParameterType(EmailParameterType.PREF);
                                email.addEmailParameterType(EmailParameterType.INTERNET);
                        }else {
                                email.addEmailParameterType(EmailParameterType.OTHER);
                                email.addExtendedEmailParameterType(new XEmailParameterType(sub));
                        }

                        v.addEmail(email);
                }else if(mainKey.equals("url")) {
                    // URLs carry no type parameter, so their labels are dropped.
                    v.addURL(new URLType((String)contact.get(key)));
                }else if(mainKey.equals("Street")) {
                    // Each address part fills one field of the AddressFeature shared by every part
                    // with the same full label.
                    setupAddress(realLabel, mainKey, addresses).setStreetAddress((String)contact.get(key));
                }else if(mainKey.equals("ZIP")) {
                    setupAddress(realLabel, mainKey, addresses).setPostalCode((String)contact.get(key));
                }else if(mainKey.equals("City")) {
                    setupAddress(realLabel, mainKey, addresses).setLocality((String)contact.get(key));
                }else if(mainKey.equals("State")) {
                    setupAddress(realLabel, mainKey, addresses).setRegion((String)contact.get(key));
                }else if(mainKey.equals("Country")) {
                    setupAddress(realLabel, mainKey, addresses).setCountryName((String)contact.get(key));
                }
            } 
            // Address features are added only after all keys are seen, so each one already holds
            // all of its parts.
            for(AddressFeature a : addresses.values()) {
                v.addAddress(a);
            }

            // Exception throwing is switched off on the card before it goes to the writer. The
            // writer is set to produce vCard 3.0 text with MIME-DIR line folding in RFC 2426
            // compatibility mode.
            VCardErrorHandling veh = (VCardErrorHandling)v;
            veh.setThrowExceptions(false);
            VCardWriter vw = new VCardWriter();
            vw.setOutputVersion(VCardVersion.V3_0);
            vw.setFoldingScheme(FoldingScheme.MIME_DIR);
            vw.setCompatibilityMode(CompatibilityMode.RFC2426);
            vw.setVCard(v);
            return vw.buildVCardString();
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the vCard address for a label, creating it with charset UTF-8 the first time that
     * label is seen. Only the labels home and work, in any case, get a type parameter.
     */
    private AddressFeature setupAddress(String realLabel, String mainLabel, HashMap<String, AddressFeature> addresses) {
        // As with the HTML grouping, this reference match means the key had no label part. Here
        // such addresses are grouped under "unknown".
        if(realLabel == mainLabel)
            realLabel = "unknown";
        
        AddressFeature af = addresses.get(realLabel);
        if(af == null) {
            af = new AddressType();
            af.setCharset("UTF-8");
            addresses.put(realLabel, af);

            // Duplicate prefixes and the _$!< >!$_ wrapper are stripped only to choose the type.
            // The map key keeps the full label, so same-named addresses stay separate.
            String unwrappedLabel = unwrapCheckPutLabel(realLabel);
            if(unwrappedLabel.startsWith("_$!<") && unwrappedLabel.endsWith(">!$_")) {
                unwrappedLabel = unwrappedLabel.substring(4, unwrappedLabel.length() - 4);
            }

            if(unwrappedLabel.equalsIgnoreCase("home")) {
                af.addAddressParameterType(AddressParameterType.HOME);
            }else if(unwrappedLabel.equalsIgnoreCase("work")) {
                af.addAddressParameterType(AddressParameterType.WORK);
            }
        }
        return af;
    }
}
