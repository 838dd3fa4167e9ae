/*
 * Builds and drives the messages window, which has a list of backups, the conversations of the
 * chosen backup, and a browser that shows HTML pages written to temporary files. Loading calls
 * updateWithPDB off the UI thread to fill deviceInfoTable and sortedDevices. refreshAllFromPDB
 * then sizes the virtual backup table, whose rows mapBackupToTableItem fills on demand. Choosing a
 * backup loads recipients, whose indices match the conversation rows; choosing one conversation
 * writes its page on a worker thread through inBackground and then shows it. The toolbar's export,
 * sort, delete, preference, search and recovery actions work on that same selection, and
 * handleLink catches links clicked in the browser.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * The TEXTMESSAGE main window: backups | conversations | browser. Base of SplitterVM and ScavengerUI.
 */
public class Splitter implements Reloadable
{
	protected Shell myWindow;
	protected Table myBackupsList;
	protected Table myConvoList;
	protected Browser myBrowser;
	/**
	 * Every label and toolbar image name is taken from this bundle by key.
	 */
	protected ResourceBundle res = Resources.getLocalizedStringsBundle();
	/**
	 * Set by updateWithPDB; the delete, restore, purge and recovery actions call it directly.
	 */
	protected PDB pdb;
	protected MessagesDict dict;
	/**
	 * Holds the device info maps keyed by device id; getUDID tries a key both as a Long and as its
	 * string, so either key type is found.
	 */
	protected Map deviceInfoTable = new HashMap();
	/**
	 * Holds the device keys in the row order of the backups list. selectedDid casts them to String
	 * and callers parse them with Long.valueOf, so they must be numeric strings.
	 */
	protected ArrayList sortedDevices = new ArrayList();
	/**
	 * File name under res/ of the incoming bubble image. It is read again each time a page head is
	 * written, so a change shows on the next page.
	 */
	protected String IN_BUBBLE = (String)Preferences.getPreferenceItem("IN_BUBBLE", "blue_v.png");

	// the device whose conversations are listed, and those conversations
	protected String convoDid;
	/**
	 * Row i of the conversation table shows recipients.get(i); the list is replaced whenever a
	 * backup is chosen or a sort changes.
	 */
	protected ArrayList<String> recipients = new ArrayList<>();
	// the page last written for the browser
	File pageFile;
	// the preferences drop-down; triggerPreferences opens it once it exists
	private Menu prefsMenu;
	// open search windows, searched again when the messages change
	private ArrayList<SearchUIDef> searches = new ArrayList<>();
	/**
	 * File types offered by the save dialog; setupExportButton can widen them to HTML and CSV.
	 */
	private String[] exportExtensions = {"*.html"};

	public Splitter(Display display)
	{
		myWindow = new Shell(display);
		myWindow.setText(Util.getProductName());
		myWindow.setImages(Main.icons);
		// The saved location and size preferences are passed in, with 1000 by 700 as the fallback
		// size.
		Rectangle r = Util.calculateWindowLocation(null, display, 1000, 700, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
		myWindow.setBounds(r);
		GridLayout layout = new GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		myWindow.setLayout(layout);

		ToolBar toolbar = new ToolBar(myWindow, SWT.FLAT | SWT.WRAP);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The toolbar is built before setupForm creates the tables and the browser, so toolbar
		// actions may touch those fields only when clicked, not while they are being added.
		setupToolbar(myWindow, toolbar);

		SashForm form = new SashForm(myWindow, SWT.HORIZONTAL);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setupForm(form);

		Util.addListenerToSaveLoc(myWindow, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
	}

	public Shell getShell()
	{
		return myWindow;
	}

	public void show()
	{
		myWindow.open();
	}

	// ---- loading (updateWithPDB and updateWithDeviceInfo run on the loader thread)

	public void updateWithPDB(PDB pdb)
	{
		// Runs off the UI thread, so only fields change here; refreshAllFromPDB must follow to
		// show the new devices.
		this.pdb = pdb;
		dict = new MessagesDict(pdb);
		final Map info = pdb.loadDeviceInfo();
		ArrayList devices = new ArrayList(info.keySet());
		// newest backup first
		Collections.sort(devices, (a, b) -> Long.compare(dateOf(info.get(b)), dateOf(info.get(a))));
		// dict must already be set, because this filter asks it for each device's recipients.
		// Hidden devices stay in deviceInfoTable and drop out only of the rows.
		if (Preferences.getBooleanPreferenceItem(Preferences.HIDE_EMPTY_DEVICES, false))
			devices.removeIf(d -> dict.getRecipientsForDevice((String)d).isEmpty());
		deviceInfoTable = info;
		sortedDevices = devices;
	}

	private static long dateOf(Object info)
	{
		// A device whose info has no datelong, or a non-Long one, gets 0. That sorts it last and
		// shows its date as unknown.
		Object d = info instanceof Map ? ((Map)info).get("datelong") : null;
		return d instanceof Long ? (Long)d : 0;
	}

	public void updateWithDeviceInfo(BackupFileFilter filter)
	{
		// Only shows the start page; the welcome URL depends on how many devices deviceInfoTable
		// holds at that moment.
		showStartScreen();
	}

	public void refreshAllFromPDB()
	{
		// clearAll followed by setItemCount makes the virtual table ask again for each visible row
		// through SetData, so the rows pick up changed device data.
		myBackupsList.clearAll();
		myBackupsList.setItemCount(sortedDevices.size());
	}

	/** After an activation: redraw the lists and the shown conversation with the new trial state. */
	public void reload()
	{
		refreshAllFromPDB();
		// Without a conversation table, only the backup list is redrawn.
		if (myConvoList == null)
			return;
		myConvoList.clearAll();
		// Redraws the shown conversation so that trial limits and upgrade links match the new
		// activation state; nothing happens when no conversation is selected.
		showConversation(convoDid, selectedOther());
	}

	protected void showStartScreen()
	{
		// This is called from the loader thread, so the browser is set through asyncExec. The
		// disposal check covers a window closed before the task runs.
		myWindow.getDisplay().asyncExec(() -> {
			if (!myBrowser.isDisposed())
				myBrowser.setUrl(Util.getWelcomeURL(deviceInfoTable.size()));
		});
	}

	protected void unselectEverything()
	{
		myConvoList.deselectAll();
		// An empty page replaces whatever conversation or result was shown.
		myBrowser.setText("<html><body></body></html>");
	}

	// ---- window parts

	protected void setupToolbar(Shell parent, ToolBar toolbar)
	{
		// Each call appends tool items, so this order is the left-to-right order on the toolbar.
		setupExportButton(toolbar, true);
		addToolbarSortButton(toolbar);
		setupDeleteButton(toolbar);
		setupPreferencesButton(toolbar);
		addToolbarButton(toolbar, SWT.PUSH, res.getString("TOOLBAR_SEARCH_TEXT"), res.getString("TOOLBAR_SEARCH_IMAGE"), e -> openSearch(new TextSearchUI(this, null, myWindow.getDisplay(), null, true), res.getString("SEARCH_TITLE"), false));
		// The photo search gets a hint text when no single backup is selected and null otherwise,
		// and its search starts as soon as the window opens.
		addToolbarButton(toolbar, SWT.PUSH, res.getString("TOOLBAR_PHOTOS_TEXT"), res.getString("TOOLBAR_PHOTOS_IMAGE"), e -> openSearch(new PhotoSearchUI(this, selectedDid() == null ? res.getString("SELECT_BACKUP_FIRST") : null), res.getString("PHOTO_SEARCH_TITLE"), true));
		Menu recover = addToolbarMenu(toolbar, res.getString("TOOLBAR_RECOVER_TEXT"), res.getString("TOOLBAR_RECOVER_IMAGE"));
		addMenuItem(recover, SWT.PUSH, res.getString("RECOVER_MESSAGES"), false, e -> recoverDeletedMessages());
		addMenuItem(recover, SWT.PUSH, res.getString("RECOVER_ATTACHMENTS"), false, e -> recoverDeletedAttachments());
		addToolbarButton(toolbar, SWT.PUSH, res.getString("REGISTER"), res.getString("TOOLBAR_REGISTER_IMAGE"), e -> Registration.dialogForLicenseCode(myWindow, true, this));
		addToolbarButton(toolbar, SWT.PUSH, res.getString("TOOLBAR_BUY_TEXT"), res.getString("TOOLBAR_BUY_IMAGE"), e -> Registration.openPurchasePage());
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", toolbar, res);
		addToolbarSpace(toolbar, 8);
		addToolbarUpdateButton(toolbar, res);
	}

	protected void setupForm(SashForm form)
	{
		// The SetData listener turns a row into its index, which indexes sortedDevices.
		myBackupsList = addColumn(form, res.getString("DEVICE_COLUMN_HEADER"), e -> mapBackupToTableItem((TableItem)e.item, myBackupsList.indexOf((TableItem)e.item)), false);
		myBackupsList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> deviceSelected()));
		version7BackupsList();

		myConvoList = addColumn(form, res.getString("CONVERSATION_COLUMN_HEADER"), e -> mapConvoToTableItem((TableItem)e.item, myConvoList.indexOf((TableItem)e.item)), true);
		// A page is shown only for a single selection; selecting several rows serves export and
		// delete.
		myConvoList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			if (myConvoList.getSelectionCount() == 1)
				showConversation(convoDid, selectedOther());
		}));

		myBrowser = getBrowser(form);
		myBrowser.addLocationListener(new LocationAdapter()
		{
			@Override
			public void changing(LocationEvent event)
			{
				handleLink(event);
			}
		});
		// Backups and conversations each get a quarter of the width, and the browser gets half.
		form.setWeights(new int[] {25, 25, 50});
	}

	protected Table addColumn(SashForm form, String header, Listener setDataListener, boolean multi)
	{
		// A virtual table creates rows lazily: SetData fires when a row first needs its text, and
		// the mapping listener fills it then.
		final Table t = new Table(form, SWT.BORDER | SWT.VIRTUAL | SWT.FULL_SELECTION | (multi ? SWT.MULTI : SWT.SINGLE));
		if (header != null)
		{
			t.setHeaderVisible(true);
			final TableColumn c = new TableColumn(t, SWT.LEFT);
			c.setText(header);
			// The single column is kept as wide as the table's client area on every resize.
			t.addListener(SWT.Resize, e -> c.setWidth(t.getClientArea().width));
		}
		if (setDataListener != null)
			t.addListener(SWT.SetData, setDataListener);
		return t;
	}

	protected Browser getBrowser(Composite form)
	{
		try
		{
			// When WebKit is asked for but cannot be created, the SWTError leads to the platform's
			// default browser instead.
			return new Browser(form, Main.USE_WEBKIT ? SWT.WEBKIT : SWT.NONE);
		}
		catch (SWTError e)
		{
			System.out.println("No WebKit browser: " + e);
			return new Browser(form, SWT.NONE);
		}
	}

	/** Rows show name, backup date and iOS version; the row data is the sortedDevices element as it is. */
	protected void mapBackupToTableItem(TableItem item, int index)
	{
		// The row data is set before the info check, so a device missing from deviceInfoTable
		// still has data but gets no text.
		Object key = sortedDevices.get(index);
		item.setData(key);
		Map info = (Map)deviceInfoTable.get(key);
		if (info == null)
			return;
		Object name = info.get("displayName") != null ? info.get("displayName") : info.get("name");
		long date = dateOf(info);
		// displayName wins over name. The text is the name, then the backup label with a medium
		// date and short time, then "iOS" and the version, on three lines that the paint listener
		// draws.
		item.setText((name == null ? "No Device Name" : name) + "\n" + Util.getBackupLabel()
				+ (date > 0 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date) : "unknown")
				+ "\niOS " + info.get("version"));
		item.setImage(Main.icons[1]);
	}

	/** Three-line rows drawn by hand, and the right-click Activate menu. */
	protected void version7BackupsList()
	{
		final Table t = myBackupsList;
		// Rows are made tall enough for three lines of the current font plus 6 pixels, since the
		// text holds two line breaks.
		t.addListener(SWT.MeasureItem, e -> e.height = Math.max(e.height, e.gc.getFontMetrics().getHeight() * 3 + 6));
		// Clearing the FOREGROUND bit stops the default one-line text drawing, so the paint
		// listener draws the image and the multi-line text instead.
		t.addListener(SWT.EraseItem, e -> e.detail &= ~SWT.FOREGROUND);
		t.addListener(SWT.PaintItem, e -> {
			TableItem item = (TableItem)e.item;
			int x = e.x + 3;
			Image img = item.getImage();
			if (img != null)
			{
				e.gc.drawImage(img, x, e.y + 3);
				x += img.getBounds().width + 5;
			}
			e.gc.drawText(item.getText(), x, e.y + 3, true);
		});
		Menu menu = new Menu(t);
		final MenuItem activate = new MenuItem(menu, SWT.PUSH);
		activate.setText(res.getString("ACTIVATE_DEVICE"));
		activate.addListener(SWT.Selection, e -> {
			TableItem[] sel = t.getSelection();
			// The row data is the sortedDevices element; its string form is parsed as a Long for
			// getUDID.
			if (sel.length == 1)
				activate(getUDID(Long.valueOf(sel[0].getData().toString())));
		});
		// Activate is enabled only while exactly one backup row is selected, which is checked each
		// time the menu opens.
		menu.addListener(SWT.Show, e -> activate.setEnabled(t.getSelectionCount() == 1));
		t.setMenu(menu);
	}

	private void activate(String udid)
	{
		// In per-device trial mode the license dialog opens instead of this UDID being registered.
		if (Registration.isPerDeviceTrial())
		{
			Registration.dialogForLicenseCode(myWindow, true, this);
			return;
		}
		HashMap<String,String> info = getInfoByUDID(udid);
		Object name = info.get("name");
		// The registered label is the name, or "No Device Name", followed by the device type. The
		// lists are redrawn only when registration returns true.
		if (Registration.registerUDID(udid, (name == null ? "No Device Name" : name) + " " + info.get("type"), myWindow, this))
			reload();
	}

	protected String getUDID(Long did)
	{
		// deviceInfoTable may be keyed by Long or by String, so the Long is tried first and its
		// decimal string second. A missing device or udid gives an empty string.
		Map info = (Map)deviceInfoTable.get(deviceInfoTable.containsKey(did) ? did : String.valueOf(did));
		Object udid = info == null ? null : info.get("udid");
		return udid == null ? "" : udid.toString();
	}

	@SuppressWarnings("unchecked")
	protected HashMap<String,String> getInfoByUDID(String udid)
	{
		// Compares without case and returns a copy of the first match, or an empty map, never
		// null.
		for (Object info : deviceInfoTable.values())
		{
			Object u = ((Map)info).get("udid");
			if (u != null && u.toString().equalsIgnoreCase(udid))
				return new HashMap<String,String>((Map)info);
		}
		return new HashMap<String,String>();
	}

	// ---- toolbar helpers

	protected void addToolbarSpace(ToolBar bar, int width)
	{
		new ToolItem(bar, SWT.SEPARATOR).setWidth(width);
	}

	/** A tool item (SWT.PUSH or SWT.DROP_DOWN) with its label and res/ image. */
	private ToolItem addToolbarButton(ToolBar bar, int style, String text, String image, Listener action)
	{
		ToolItem item = new ToolItem(bar, style);
		item.setText(text);
		// Image names from the bundle are resolved under res/.
		item.setImage(Util.loadImage(bar.getDisplay(), "res/" + image));
		item.addListener(SWT.Selection, action);
		return item;
	}

	protected void addToolbarHelpButton(String textKey, String imageKey, ToolBar bar, ResourceBundle res)
	{
		addToolbarButton(bar, SWT.PUSH, res.getString(textKey), res.getString(imageKey), e -> Util.openURLInBrowser(res.getString("TOOLBAR_HELP_URL"), true));
	}

	protected void addToolbarUpdateButton(ToolBar bar, ResourceBundle res)
	{
		addToolbarButton(bar, SWT.PUSH, res.getString("TOOLBAR_UPDATE_TEXT"), res.getString("TOOLBAR_UPDATE_IMAGE"), e -> Util.doUpdateCheck(false, true, myWindow));
	}

	// ---- devices and conversations

	private String selectedDid()
	{
		// Gives null when there is no single selection or when the index is past sortedDevices, as
		// after the list shrank.
		int i = myBackupsList.getSelectionCount() == 1 ? myBackupsList.getSelectionIndex() : -1;
		return i >= 0 && i < sortedDevices.size() ? (String)sortedDevices.get(i) : null;
	}

	/** The first selected conversation, by index (a virtual row may not have its data yet), or null. */
	private String selectedOther()
	{
		int i = myConvoList.getSelectionIndex();
		return i >= 0 && i < recipients.size() ? recipients.get(i) : null;
	}

	private void deviceSelected()
	{
		// Runs on every backup selection: recipients are reloaded, the virtual conversation rows
		// are reset to the new count, and the browser is blanked.
		convoDid = selectedDid();
		recipients = convoDid == null ? new ArrayList<String>() : loadRecipients(convoDid);
		myConvoList.clearAll();
		myConvoList.setItemCount(recipients.size());
		unselectEverything();
	}

	/** Conversations of a device, by name or by latest message (Preferences.CONVO_SORT_METHOD). */
	private ArrayList<String> loadRecipients(final String did)
	{
		// Any stored value other than "name", including the default "date", gives the date order
		// from dict.
		if (!"name".equals(Preferences.getPreferenceItem(Preferences.CONVO_SORT_METHOD, "date")))
			return dict.getSortedRecipientsByDateForDevice(did, false);
		ArrayList<String> list = dict.getRecipientsForDevice(did);
		// The sort by plain contact name ignores case, and it looks both names up on every
		// comparison.
		list.sort((a, b) -> MessagesDict.lookupNameForContact(did, a, false).compareToIgnoreCase(MessagesDict.lookupNameForContact(did, b, false)));
		return list;
	}

	private void mapConvoToTableItem(TableItem item, int index)
	{
		String other = recipients.get(index);
		item.setData(other);
		item.setText(MessagesDict.lookupNameForContact(convoDid, other, true));
		item.setImage(MessagesDict.lookupImageForContact(convoDid, other, item.getDisplay()));
	}

	/** Writes the conversation as a page on a worker thread behind a progress dialog, then shows it. */
	private void showConversation(final String did, final String other)
	{
		// Nothing happens without both a device and a recipient, as when a backup change has
		// cleared the selection.
		if (did == null || other == null)
			return;
		inBackground(getRecipientLoadingText(), res.getString("LOADING_CONVERSATION_TITLE"), false, bar -> {
			// Thumbnails are made first so the page can point at previews; the returned Runnable
			// then shows the page on the UI thread.
			MessagesDict.generateThumbsForRecipientAndDevice(other, did, bar);
			File page = writeConversationPage(did, other, bar);
			return () -> showPage(page);
		});
	}

	/** A progress dialog while job runs on a worker thread; then the job's result runs on the UI thread. */
	private void inBackground(String text, String title, boolean unknownProgress, final Job job)
	{
		// The dialog is made on the calling UI thread. Its progress bar is handed to the job,
		// which updates it through asyncExec.
		final Display display = myWindow.getDisplay();
		final Shell loading = Main.dialogIt(text, title, display, null, myWindow, true, unknownProgress);
		final ProgressBar bar = Main.fetchPBFromLoading(loading);
		new Thread(() -> {
			Runnable then = null;
			try
			{
				// Any Throwable from the job goes to the crash reporter and leaves then null, so
				// only the dialog gets closed.
				then = job.run(bar);
			}
			catch (Throwable t)
			{
				Main.runCrashReporter(display, t);
			}
			final Runnable done = then;
			display.asyncExec(() -> {
				// The dialog is disposed first; the result runs only when the job produced one and
				// the main window is still open.
				loading.dispose();
				if (done != null && !myWindow.isDisposed())
					done.run();
			});
		}).start();
	}

	/**
	 * A job returns the step to run on the UI thread after it, or null for none.
	 */
	private interface Job
	{
		Runnable run(ProgressBar bar) throws Exception;
	}

	void showPage(File f)
	{
		pageFile = f;
		myBrowser.setUrl(f.toURI().toString());
	}

	File writeConversationPage(String did, String other, ProgressBar bar) throws IOException
	{
		File f = File.createTempFile("convo", ".html");
		// The page is deleted when the program exits, and the writer is closed before the caller
		// shows it.
		f.deleteOnExit();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))
		{
			writeHTMLPageStart(w);
			writeConversation(w, did, other, null, bar, false);
			w.write("</body></html>");
		}
		return f;
	}

	/** One conversation in the preferred order, trial-limited; as CSV rows, or as bubbles with attachments copied into attachments when given. */
	void writeConversation(Writer w, String did, String other, File attachments, ProgressBar bar, boolean csv) throws IOException
	{
		// did must parse as a Long, and the trial state is decided per device from its UDID.
		String udid = getUDID(Long.valueOf(did));
		boolean trial = Registration.isTrialForUDID(udid);
		boolean newestFirst = Preferences.getBooleanPreferenceItem(Preferences.MESSAGE_SORT_METHOD, false);
		String name = MessagesDict.lookupNameForContact(did, other, true);
		// The third argument asks for oldest first unless the newest-first preference is set.
		MessagesDict.ResourceIterator<PDB.Message> it = dict.getMsgItrForRecipientAndDevice(other, did, !newestFirst);
		try
		{
			// bar is null during export, and the progress helpers skip a null bar.
			setProgressBarMax(bar, getRecipientLoadingMax((int)it.count()));
			if (!csv)
			{
				writeHTMLConvoHeader(w, other, name, null);
				if (it.getDeviceAccounts() != null)
					w.write("<div class='accounts'>" + esc(it.getDeviceAccounts()) + "</div>");
			}
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			HashMap<String,String> senders = new HashMap<>();
			int n = 0;
			while (it.hasNext())
			{
				PDB.Message m = it.next();
				// With a trial limit of 10 and 25 messages, 10 are written and the HTML then gets
				// an upgrade link for the 15 hidden ones; CSV output just stops.
				if (trial && n >= trialMessageCount())
				{
					if (!csv)
						writeUpgradeLink(w, udid, it.count() - n);
					break;
				}
				// Each group sender's name is looked up once and cached for that sender's later
				// messages.
				if (m.chat_sender != null)
					senders.computeIfAbsent(m.chat_sender, s -> MessagesDict.lookupNameForContact(did, s, false));
				// A CSV row holds the contact, the direction, the date, the text without the
				// object replacement character, and the attachment path, each escaped.
				if (csv)
					w.write(Util.escapeCSV(name) + "," + res.getString(m.incoming ? "RECOVER_DELETED_RECV" : "RECOVER_DELETED_SENT") + "," + Util.escapeCSV(df.format(m.date)) + ","
							+ Util.escapeCSV(m.message == null ? "" : m.message.replace("\uFFFC", "")) + "," + Util.escapeCSV(m.picture == null ? "" : m.picture) + "\r\n");
				else
					writeHTMLMessage(m, w, attachments == null ? null : attachments.getPath(), attachments == null ? null : attachments.getName(), df, other, senders);
				updateProgressBar(bar, ++n);
			}
		}
		finally
		{
			// The iterator is closed even when writing fails.
			it.close();
		}
	}

	private void writeUpgradeLink(Writer w, String udid, long hidden) throws IOException
	{
		// TRIAL_MESSAGES_HIDDEN is a format string that takes the hidden count.
		w.write("<div class='upgrade'>" + esc(String.format(res.getString("TRIAL_MESSAGES_HIDDEN"), hidden))
				+ " <a href=\"upgrade://" + esc(udid) + "\">" + esc(res.getString("TRIAL_UPGRADE_LINK")) + "</a></div>");
	}

	/** Page head; the incoming bubble uses the IN_BUBBLE image. */
	private void writeHTMLPageStart(Writer w) throws IOException
	{
		// When the chosen image is not found as a resource, the incoming bubble keeps only its
		// grey colour.
		String bubble = Util.class.getResource("res/" + IN_BUBBLE) == null ? "" : "url('" + Util.getResURL("res/" + IN_BUBBLE) + "')";
		w.write("<!DOCTYPE html><html><head><meta charset='utf-8'><style>"
				+ "body{font-family:sans-serif;font-size:13px;margin:10px}"
				+ ".header{font-size:16px;font-weight:bold;padding:6px 0;border-bottom:1px solid #ccc;margin-bottom:8px}"
				+ ".accounts,.date{color:#888;font-size:11px}"
				+ ".date{clear:both;text-align:center;margin:8px 0 2px}"
				+ ".in,.out,.vm{max-width:65%;padding:8px 12px;border-radius:14px;margin:2px 0;word-wrap:break-word}"
				+ ".in,.vm{float:left;background:#e5e5ea " + bubble + ";background-size:100% 100%}"
				+ ".out{float:right;background:#1d8cf8;color:#fff}.out.sms{background:#34c759}"
				+ ".sender{font-size:11px;color:#555}img.att{max-width:200px;border-radius:8px}"
				+ ".upgrade{clear:both;margin:16px 0;padding:10px;background:#fff6d5;border:1px solid #e0c060}"
				+ "</style></head><body>");
	}

	protected void writeHTMLConvoHeader(Writer w, String convoKey, String contactNameKey, String contactImageFile) throws IOException
	{
		// Writes only the escaped display name as the conversation header.
		w.write("<div class='header'>" + esc(contactNameKey) + "</div>");
	}

	/** One bubble: in/out, SMS or iMessage, the picture (thumbnail) linking to the attachment. */
	protected void writeHTMLMessage(PDB.Message m, Writer w, String attachmentsFolder, String attachmentsFolderBase, DateFormat df, String convoKey, HashMap<String,String> conversationSenderMap) throws IOException
	{
		// When the service is known, its name follows the date after a middle dot.
		w.write("<div class='date'>" + esc(df.format(m.date)) + (m.service == null ? "" : " &middot; " + m.service) + "</div>");
		// Incoming messages get "in", outgoing SMS get "out sms" and other outgoing messages get
		// "out", which the page style colours green and blue.
		w.write("<div class='" + (m.incoming ? "in" : m.service == PDB.Message.MessageService.SMS ? "out sms" : "out") + "'>");
		if (m.incoming && m.chat_sender != null)
		{
			String sender = conversationSenderMap.get(m.chat_sender);
			w.write("<div class='sender'>" + esc(sender == null ? m.chat_sender : sender) + "</div>");
		}
		if (m.picture != null && m.picture.length() > 0)
		{
			File pic = new File(m.picture);
			String link = Util.internalUrl(m.picture);
			// The thumbnail is the preview when it exists on disk, or else the picture itself if
			// it is a valid image; with neither, the link shows the file name.
			String img = m.preview != null && m.preview.length() > 0 && new File(m.preview).exists() ? Util.fileUrl(m.preview) : Util.isValidImage(m.picture) ? Util.fileUrl(m.picture) : null;
			if (attachmentsFolder != null && pic.exists())
			{
				// The message uid prefix keeps apart two attachments with the same file name in
				// the export folder. The link then becomes relative, like
				// Attachments/12_photo.jpg.
				String name = sanitizeForFileName(m.uid + "_" + pic.getName());
				PDB.copyFile(pic, new File(attachmentsFolder, name));
				link = attachmentsFolderBase + "/" + name;
				img = Util.isValidImage(name) ? link : null;
			}
			w.write("<a href=\"" + link + "\">" + (img != null ? "<img class='att' src=\"" + img + "\"/>" : esc(pic.getName())) + "</a><br/>");
		}
		// Text is escaped before newlines become line breaks, so the inserted tags survive.
		if (m.message != null)
			w.write(esc(m.message.replace("\uFFFC", "")).replace("\n", "<br/>"));
		w.write("</div><div style='clear:both'></div>");
	}

	private static String esc(String s)
	{
		return s == null ? "" : StringEscapeUtils.escapeHtml4(s);
	}

	/** display:// opens the file, upgrade://udid activates, export:// exports, other web links open outside. */
	protected void handleLink(LocationEvent event)
	{
		String loc = event.location;
		if (loc.startsWith("display"))
		{
			// Setting doit to false stops the browser from following each intercepted link.
			event.doit = false;
			try
			{
				String file = loc.replaceFirst("display", "file");
				Runtime.getRuntime().exec(Util.isMac() ? new String[] {"open", file} : new String[] {"rundll32", "url.dll,FileProtocolHandler", file});
			}
			catch (IOException e)
			{
				Main.dialogIt("Unable to open the file: " + e.getMessage(), "Unable to launch file", myWindow.getDisplay(), myWindow);
			}
		}
		else if (loc.startsWith("upgrade"))
		{
			event.doit = false;
			activate(loc.substring(loc.lastIndexOf('/') + 1));
		}
		else if (loc.startsWith("export"))
		{
			event.doit = false;
			exportSelected();
		}
		else if (loc.startsWith("http") && !loc.startsWith(Util.getWelcomeURLPrefix()))
		{
			// Welcome pages load in place and other web links open in the outside browser;
			// anything else, such as the file pages written here, loads normally.
			event.doit = false;
			Util.openURLInBrowser(loc, true);
		}
	}

	// ---- hooks the subclasses override

	protected String getRecipientLoadingText()
	{
		return "Formatting conversation...";
	}

	protected int getRecipientLoadingMax(int total)
	{
		// By default the progress bar advances one step per message.
		return total;
	}

	protected int trialMessageCount()
	{
		// The number of messages per conversation, and of search results, shown before a trial
		// device's content is hidden.
		return 10;
	}

	protected String getExportContentsString()
	{
		return "Attachments";
	}

	protected String getExportAttachmentFolder()
	{
		return "Attachments";
	}

	// ---- statics for MessagesDict (safe from any thread)

	public static boolean isGroupConvo(String name)
	{
		// A conversation key containing '|' counts as a group.
		return name != null && name.indexOf('|') >= 0;
	}

	public static void setProgressBarMax(final ProgressBar bar, final int max)
	{
		if (bar != null && !bar.isDisposed())
			bar.getDisplay().asyncExec(() -> {
				if (!bar.isDisposed())
				{
					// The maximum is at least 1, so a conversation with no messages still gets a
					// valid value. The bar is checked again on the UI thread because it may close
					// before the task runs.
					bar.setMaximum(Math.max(1, max));
					bar.setSelection(0);
				}
			});
	}

	public static void updateProgressBar(final ProgressBar bar, final int value)
	{
		if (bar != null && !bar.isDisposed())
			bar.getDisplay().asyncExec(() -> {
				if (!bar.isDisposed())
					bar.setSelection(value);
			});
	}

	static String sanitizeForFileName(String name)
	{
		return NicePhotoGallery.sanitizeLastPathComponent(name);
	}

	// ---- toolbar actions

	/** A preferences menu entry; the third argument is a submenu. */
	protected static class MenuItemDesc
	{
		String text;
		SelectionListener listener;
		/**
		 * A non-null submenu makes the entry a cascade, whatever style says.
		 */
		MenuItemDesc[] submenu;
		boolean checked;
		// SWT.CHECK for settings, SWT.RADIO for a choice in a submenu, SWT.PUSH for commands
		int style = SWT.CHECK;

		public MenuItemDesc(String text, SelectionListener listener, MenuItemDesc[] submenu, boolean checked)
		{
			this.text = text;
			this.listener = listener;
			this.submenu = submenu;
			this.checked = checked;
		}

		public boolean shouldBeEnabled(TableItem[] conversationsSelected, TableItem[] backupsSelected)
		{
			// Called each time the enclosing menu opens, with the current selections of both
			// tables.
			return true;
		}
	}

	/** A search window's parts (TextSearchUI text search, PhotoSearchUI photo search). */
	interface SearchUIDef
	{
		boolean shouldAddIdeaButton();
		boolean getNeedsRefresh();
		void setNeedsRefresh(boolean b);
		Widget makeSearchControl(Shell shell);
		void addSearchControlSelectionListener(Widget control, Browser resultsView);
		void triggerSearch();
	}

	public boolean triggerPreferences()
	{
		// Returns false until the preferences menu exists, or once it has been disposed.
		if (prefsMenu == null || prefsMenu.isDisposed())
			return false;
		prefsMenu.setVisible(true);
		return true;
	}

	/** A drop-down tool item whose menu (also its data) opens on any click. */
	private Menu addToolbarMenu(final ToolBar bar, String text, String image)
	{
		// The menu belongs to the shell and is also stored as the tool item's data; a click
		// anywhere on the item opens it just below.
		final Menu menu = new Menu(bar.getShell(), SWT.POP_UP);
		addToolbarButton(bar, SWT.DROP_DOWN, text, image, e -> {
			Rectangle r = ((ToolItem)e.widget).getBounds();
			menu.setLocation(bar.toDisplay(r.x, r.y + r.height));
			menu.setVisible(true);
		}).setData(menu);
		return menu;
	}

	private void addMenuItem(Menu menu, int style, String text, boolean checked, Listener action)
	{
		MenuItem i = new MenuItem(menu, style);
		i.setText(text);
		i.setSelection(checked);
		i.addListener(SWT.Selection, action);
	}

	/** Export: HTML, or CSV too when textFormats. */
	protected void setupExportButton(ToolBar bar, boolean textFormats)
	{
		if (textFormats)
			exportExtensions = new String[] {"*.html", "*.csv"};
		addToolbarButton(bar, SWT.PUSH, res.getString("TOOLBAR_EXPORT_TEXT"), res.getString("TOOLBAR_SAVE_IMAGE"), e -> exportSelected());
	}

	protected String getSavePath(String nameToSet)
	{
		FileDialog fd = new FileDialog(myWindow, SWT.SAVE);
		// Overwrite asks before replacing a file. The folder is remembered even when the dialog is
		// cancelled, in which case null is returned.
		fd.setOverwrite(true);
		fd.setFilterPath((String)Preferences.getPreferenceItem(Preferences.SAVE_LOCATION, System.getProperty("user.home")));
		fd.setFilterExtensions(exportExtensions);
		fd.setFileName(nameToSet);
		String open = fd.open();
		Preferences.setPreferenceItem(Preferences.SAVE_LOCATION, fd.getFilterPath());
		return open;
	}

	private void exportSelected()
	{
		if (nothingChosen(true))
			return;
		// The default name is the first selected conversation's contact name made safe for a file
		// name, plus .html; choosing .csv in the dialog changes the format.
		String path = getSavePath(sanitizeForFileName(MessagesDict.lookupNameForContact(convoDid, selectedOther(), false)) + ".html");
		if (path == null)
			return;
		try
		{
			exportTo(new File(path));
			// The containing folder opens only after a successful export.
			Util.openFolderInFinderExplorer(new File(path).getParent());
		}
		catch (IOException e)
		{
			Main.dialogIt(res.getString("EXPORT_FAILED") + " " + e.getMessage(), res.getString("TOOLBAR_EXPORT_TEXT"), myWindow.getDisplay(), myWindow);
		}
	}

	/** The selected conversations into f (CSV by its extension); an HTML page gets its attachments in getExportAttachmentFolder() beside it. */
	void exportTo(File f) throws IOException
	{
		// The format follows the chosen extension in any case, so Chat.CSV writes CSV.
		boolean csv = f.getName().toLowerCase().endsWith(".csv");
		// For HTML the attachment folder sits beside the file and is created first, so exports to
		// the same folder share it.
		File attachments = csv ? null : new File(f.getAbsoluteFile().getParentFile(), getExportAttachmentFolder());
		if (attachments != null)
			attachments.mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))
		{
			if (csv)
				w.write("Contact,Sent/Received,Date,Message," + getExportContentsString() + "\r\n");
			else
				writeHTMLPageStart(w);
			// All selected conversations go into one file in table order, and in HTML each gets
			// its own header.
			for (int i : myConvoList.getSelectionIndices())
				writeConversation(w, convoDid, recipients.get(i), attachments, null, csv);
			if (!csv)
				w.write("</body></html>");
		}
	}

	/** Sort: conversations by name or latest message, messages oldest or newest first. */
	protected void addToolbarSortButton(ToolBar bar)
	{
		Menu m = addToolbarMenu(bar, res.getString("TOOLBAR_SORT_TEXT"), res.getString("TOOLBAR_SORT_IMAGE"));
		// The radio checks start from the stored preferences.
		boolean byName = "name".equals(Preferences.getPreferenceItem(Preferences.CONVO_SORT_METHOD, "date"));
		boolean newest = Preferences.getBooleanPreferenceItem(Preferences.MESSAGE_SORT_METHOD, false);
		sortItem(m, "SORT_BY_NAME", byName, Preferences.CONVO_SORT_METHOD, "name");
		sortItem(m, "SORT_BY_DATE", !byName, Preferences.CONVO_SORT_METHOD, "date");
		new MenuItem(m, SWT.SEPARATOR);
		sortItem(m, "SORT_OLDEST_FIRST", !newest, Preferences.MESSAGE_SORT_METHOD, Boolean.FALSE);
		sortItem(m, "SORT_NEWEST_FIRST", newest, Preferences.MESSAGE_SORT_METHOD, Boolean.TRUE);
	}

	private void sortItem(Menu m, String textKey, boolean on, final String key, final Object value)
	{
		addMenuItem(m, SWT.RADIO, res.getString(textKey), on, e -> {
			// Selecting a radio item also fires for the item being deselected; only the newly
			// chosen item saves and refreshes.
			if (((MenuItem)e.widget).getSelection())
			{
				Preferences.setPreferenceItem(key, value);
				refresh();
			}
		});
	}

	/** Reloads the conversations of the selected backup, keeps the shown one, and marks open searches stale. */
	private void refresh()
	{
		// The shown conversation is read before deviceSelected replaces recipients and clears the
		// selection.
		String shown = selectedOther();
		deviceSelected();
		for (SearchUIDef s : searches)
			s.setNeedsRefresh(true);
		// The same recipient is found again by value, because the new sort can change its index.
		int i = recipients.indexOf(shown);
		if (i >= 0)
		{
			myConvoList.setSelection(i);
			showConversation(convoDid, shown);
		}
	}

	/** Shows a hint and returns true when no conversation (or no backup) is selected. */
	private boolean nothingChosen(boolean conversation)
	{
		// Conversations need a backup and at least one selected conversation; otherwise exactly
		// one backup must be selected.
		if (conversation ? convoDid != null && myConvoList.getSelectionCount() > 0 : selectedDid() != null)
			return false;
		Main.dialogIt(res.getString(conversation ? "SELECT_CONVERSATION_FIRST" : "SELECT_BACKUP_FIRST"), Util.getProductName(), myWindow.getDisplay(), myWindow);
		return true;
	}

	/** Delete hides the selected conversations until the Preferences menu restores or purges them. */
	protected void setupDeleteButton(ToolBar bar)
	{
		addToolbarButton(bar, SWT.PUSH, res.getString("TOOLBAR_DELETE_TEXT"), res.getString("TOOLBAR_DELETE_IMAGE"), e -> {
			if (nothingChosen(true))
				return;
			// Deletions run one at a time; a failing one is thrown as a RuntimeException, and
			// refresh is then not reached.
			for (int i : myConvoList.getSelectionIndices())
				run(() -> pdb.deleteThread(Long.parseLong(convoDid), recipients.get(i)));
			refresh();
		});
	}

	private interface Action
	{
		void run() throws Exception;
	}

	private static void run(Action a)
	{
		try
		{
			a.run();
		}
		catch (Exception e)
		{
			// Checked exceptions from actions are rethrown unchecked so that listener lambdas can
			// call them.
			throw new RuntimeException(e);
		}
	}

	/** A command entry of the preferences menu. */
	private MenuItemDesc command(String textKey, final Action a)
	{
		MenuItemDesc d = new MenuItemDesc(res.getString(textKey), SelectionListener.widgetSelectedAdapter(e -> {
			run(a);
			// The conversation list is reloaded after each command so that restored or purged
			// conversations show at once.
			refresh();
		}), null, false);
		d.style = SWT.PUSH;
		return d;
	}

	/** A check entry that flips a boolean preference, then runs after (may be null). */
	private MenuItemDesc toggle(String textKey, final String key, final boolean def, final Runnable after)
	{
		return new MenuItemDesc(res.getString(textKey), SelectionListener.widgetSelectedAdapter(e -> {
			// The stored value is flipped rather than read from the item, and the check mark is
			// then set to match it.
			boolean v = !Preferences.getBooleanPreferenceItem(key, def);
			Preferences.setBooleanPreferenceItem(key, v);
			((MenuItem)e.widget).setSelection(v);
			if (after != null)
				after.run();
		}), null, Preferences.getBooleanPreferenceItem(key, def));
	}

	/** Preferences: bubble colours, the program's own settings, the loading settings, restore and purge. */
	protected void setupPreferencesButton(ToolBar bar)
	{
		// The menu order is bubble colours, program settings, the skip-read and hide-empty
		// toggles, a separator for the null entry, then restore and purge.
		ArrayList<MenuItemDesc> items = new ArrayList<>(Arrays.asList(getBubbleOptions()));
		items.addAll(programSpecificPrefs());
		items.add(toggle("PREF_SKIP_READ_BACKUPS", Preferences.SKIP_READ_BACKUPS, true, null));
		items.add(toggle("PREF_HIDE_EMPTY_DEVICES", Preferences.HIDE_EMPTY_DEVICES, false, () -> {
			if (pdb == null)
				return;
			// Hiding empty devices needs the device data reloaded; then the backup selection is
			// cleared and the conversations are emptied.
			updateWithPDB(pdb);
			refreshAllFromPDB();
			myBackupsList.deselectAll();
			deviceSelected();
		}));
		items.add(null);
		items.add(command("PREF_UNDELETE", () -> pdb.undeleteDeleted()));
		items.add(command("PREF_PURGE", () -> pdb.purgeDeleted()));
		// Assigning prefsMenu here is what lets triggerPreferences open it.
		prefsMenu = addToolbarMenu(bar, res.getString("TOOLBAR_PREFERENCES_TEXT"), res.getString("TOOLBAR_PREFERENCES_IMAGE"));
		fillMenu(prefsMenu, items.toArray(new MenuItemDesc[0]));
	}

	/** Menu items for descs (null: a separator), enabled by shouldBeEnabled whenever the menu opens. */
	private void fillMenu(final Menu menu, MenuItemDesc[] descs)
	{
		for (MenuItemDesc d : descs)
		{
			// A null desc adds a separator, and a submenu forces the CASCADE style.
			MenuItem i = new MenuItem(menu, d == null ? SWT.SEPARATOR : d.submenu != null ? SWT.CASCADE : d.style);
			if (d == null)
				continue;
			i.setText(d.text);
			i.setData(d);
			i.setSelection(d.checked);
			if (d.listener != null)
				i.addSelectionListener(d.listener);
			if (d.submenu != null)
			{
				i.setMenu(new Menu(i));
				// Submenus are filled recursively, and each gets its own enable check when it
				// opens.
				fillMenu(i.getMenu(), d.submenu);
			}
		}
		menu.addListener(SWT.Show, e -> {
			for (MenuItem i : menu.getItems())
				if (i.getData() instanceof MenuItemDesc)
					i.setEnabled(((MenuItemDesc)i.getData()).shouldBeEnabled(myConvoList.getSelection(), myBackupsList.getSelection()));
		});
	}

	/** A submenu of bubble colours; a choice is kept in IN_BUBBLE (only the incoming bubble has an image). */
	protected MenuItemDesc adjustBubbleColor(String title, String[] fileNames, String[] displayNames, boolean incoming)
	{
		MenuItemDesc[] choices = new MenuItemDesc[fileNames.length];
		for (int i = 0; i < fileNames.length; i++)
		{
			final String file = fileNames[i];
			choices[i] = new MenuItemDesc(displayNames[i], SelectionListener.widgetSelectedAdapter(e -> {
				// Radio deselection events are ignored.
				if (!((MenuItem)e.widget).getSelection())
					return;
				IN_BUBBLE = file;
				Preferences.setPreferenceItem("IN_BUBBLE", file);
				// refresh rewrites the shown page, whose head reads the new IN_BUBBLE.
				refresh();
			}), null, file.equals(IN_BUBBLE));
			choices[i].style = SWT.RADIO;
		}
		return new MenuItemDesc(title, null, choices, false);
	}

	protected MenuItemDesc[] getBubbleOptions()
	{
		// File names and display names are matched by position.
		return new MenuItemDesc[] {adjustBubbleColor("Change Bubble Color", new String[] {"blue_v.png", "gray_v.png", "green_v.png", "orange_v.png", "red_v.png", "purple_v.png", "yellow_v.png"},
				new String[] {"Blue", "Gray", "Green", "Orange", "Red", "Purple", "Yellow"}, true)};
	}

	protected ArrayList<MenuItemDesc> programSpecificPrefs()
	{
		// Holds only the old-recovery toggle, which is off by default.
		return new ArrayList<MenuItemDesc>(Arrays.asList(toggle("PREF_OLD_RECOVERY", Preferences.TM_USE_OLD_RECOVERY, false, null)));
	}

	// ---- search windows

	/** A window with ui's search control over a results browser; searchNow runs it at once. */
	void openSearch(final SearchUIDef ui, String title, boolean searchNow)
	{
		Shell s = new Shell(myWindow, SWT.SHELL_TRIM);
		s.setText(title);
		s.setImages(Main.icons);
		s.setLayout(new GridLayout());
		Widget control = ui.makeSearchControl(s);
		Browser results = getBrowser(s);
		results.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Links in the results go through handleLink, like links in the main browser.
		results.addLocationListener(LocationListener.changingAdapter(this::handleLink));
		ui.addSearchControlSelectionListener(control, results);
		searches.add(ui);
		// Each open search window is tracked until it is disposed, so that refresh can mark it
		// stale.
		s.addListener(SWT.Dispose, e -> searches.remove(ui));
		// A stale search reruns when its window is next activated, not at the moment it is marked.
		s.addListener(SWT.Activate, e -> {
			if (ui.getNeedsRefresh())
			{
				ui.setNeedsRefresh(false);
				ui.triggerSearch();
			}
		});
		s.setBounds(Util.calculateWindowLocation(myWindow, myWindow.getDisplay(), 600, 650));
		s.open();
		if (searchNow)
			ui.triggerSearch();
	}

	/** The results as bubbles under their contact names; past the first trialMessageCount(), those of devices in trial are hidden. */
	void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> results, SearchUIDef ui, Browser resultsView) throws IOException
	{
		File f = File.createTempFile("search", ".html");
		f.deleteOnExit();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))
		{
			writeHTMLPageStart(w);
			w.write("<div class='header'>" + esc(String.format(res.getString("SEARCH_RESULT_COUNT"), results.size())) + "</div>");
			int shown = 0, hidden = 0;
			String trialUdid = null;
			for (MessagesDict.SearchResult r : results)
			{
				// Each result's own device decides the trial state. Once 10 results in total are
				// shown, further results from trial devices are counted and skipped, while results
				// from activated devices still show.
				String udid = getUDID(Long.valueOf(r.m.device));
				if (shown >= trialMessageCount() && Registration.isTrialForUDID(udid))
				{
					hidden++;
					trialUdid = udid;
					continue;
				}
				w.write("<div class='sender' style='clear:both'>" + esc(MessagesDict.lookupNameForContact(r.m.device, r.m.name, true)) + "</div>");
				writeHTMLMessage(r.m, w, null, null, df, r.m.name, new HashMap<String,String>());
				shown++;
			}
			// The link names the last hidden trial device; for example, 15 trial results show 10
			// and report 5 hidden.
			if (hidden > 0)
				writeUpgradeLink(w, trialUdid, hidden);
			w.write("</body></html>");
		}
		pageFile = f;
		resultsView.setUrl(f.toURI().toString());
	}

	// ---- recovery

	/** Deleted messages carved from the selected device's saved sms databases, in DeletedMessages or as a page (tmOldRecovery). */
	void recoverDeletedMessages()
	{
		if (nothingChosen(false))
			return;
		final String did = selectedDid(), udid = getUDID(Long.valueOf(did));
		// Whether the device currently lists any conversations is passed to the scan.
		final boolean hasMessages = !recipients.isEmpty();
		inBackground(res.getString("RECOVER_WORKING"), res.getString("RECOVER_DELETED_TITLE"), false, bar -> {
			// The first list holds the confident messages and the second the fragments, and both
			// are passed on.
			final ArrayList[] found = pdb.getLostMessagesForDevice(did, new PDB.LostMessageProgress()
			{
				public void progressTotal(int total)
				{
					setProgressBarMax(bar, total);
				}

				public void progressSelection(int sel)
				{
					updateProgressBar(bar, sel);
				}
			}, hasMessages);
			// Unless the old-recovery preference is set, the results become a page in the browser;
			// otherwise the old window opens.
			if (!Preferences.getBooleanPreferenceItem(Preferences.TM_USE_OLD_RECOVERY, false))
			{
				File page = DeletedMessages.getHTMLForRecovery(found[0], found[1], did, udid);
				return () -> showPage(page);
			}
			return () -> showRecoveryWindow(found[0], found[1], did, udid);
		});
	}

	/** The old window, with a button that adds the checked messages to the conversations (not in trial, which hides their text). */
	private void showRecoveryWindow(ArrayList<PDB.RecoveredMessage> found, ArrayList<PDB.RecoveredMessage> fragments, String did, String udid)
	{
		final DeletedMessages window = new DeletedMessages(myWindow, found, fragments, pdb, did, udid);
		// The button is added to the parent of the window's table, and the shell is laid out again
		// afterwards to fit it.
		Button add = new Button(window.confidentTable.getParent(), SWT.PUSH);
		add.setText(res.getString("RECOVER_ADD_CHECKED"));
		add.setEnabled(!Registration.isTrialForUDID(udid));
		add.addListener(SWT.Selection, e -> {
			ArrayList<PDB.RecoveredMessage> chosen = new ArrayList<>();
			// Only checked rows whose message is not already in the main log are inserted; the
			// window then closes and the lists reload.
			for (TableItem i : window.confidentTable.getItems())
				if (i.getChecked() && !((PDB.RecoveredMessage)i.getData()).inMainLog)
					chosen.add((PDB.RecoveredMessage)i.getData());
			pdb.insertMessages(chosen);
			add.getShell().dispose();
			refresh();
		});
		add.getShell().layout(true, true);
	}

	/** Attachments that the selected device's backups still hold but its sms.db no longer names, as a page. */
	@SuppressWarnings("unchecked")
	void recoverDeletedAttachments()
	{
		if (nothingChosen(false))
			return;
		final String udid = getUDID(Long.valueOf(selectedDid()));
		inBackground(res.getString("RECOVER_ATTACHMENTS_WORKING"), res.getString("RECOVER_ATTACHMENTS_TITLE"), true, bar -> {
			// The default backup path is searched first and the custom locations after it; the
			// list is copied, so the stored preference is unchanged.
			ArrayList<String> candidates = new ArrayList<>((ArrayList<String>)Preferences.getPreferenceItem(Preferences.CUSTOM_BACKUP_LOCATIONS, new ArrayList<String>()));
			candidates.add(0, BackupLoader.getBackupPath());
			ArrayList<DeletedAttachments.BackupRecord> found = new ArrayList<>();
			HashSet<String> seen = new HashSet<>();
			// One seen set is passed to the call for every matching backup.
			for (HashMap b : DeletedAttachments.filterBackupsForUDID(candidates, udid))
				found.addAll(DeletedAttachments.addDeletedAttachmentsFor((File)b.get("file"), seen));
			File page = File.createTempFile("attachments", ".html");
			page.deleteOnExit();
			// trial is the product's per-device trial mode, while activated is this device's own
			// state.
			boolean trial = Registration.isPerDeviceTrial(), activated = !Registration.isTrialForUDID(udid);
			try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(page), StandardCharsets.UTF_8)))
			{
				DeletedAttachments.writePageStart(out, trial, activated);
				// its last flag is what limits the pictures shown (DeletedAttachments:284): not activated
				DeletedAttachments.writeAllRecoveredImages(found, out, trial, !activated);
				DeletedAttachments.writePageEnd(out, trial, activated);
			}
			return () -> showPage(page);
		});
	}
}
