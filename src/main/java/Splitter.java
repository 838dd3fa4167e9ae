import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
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
	protected ResourceBundle res = Resources.getLocalizedStringsBundle();
	protected PDB pdb;
	protected MessagesDict dict;
	protected Map deviceInfoTable = new HashMap();
	protected ArrayList sortedDevices = new ArrayList();
	protected String IN_BUBBLE = (String)Preferences.getPreferenceItem("IN_BUBBLE", "blue_v.png");

	// the device whose conversations are listed, and those conversations
	protected String convoDid;
	protected ArrayList<String> recipients = new ArrayList<>();
	// the page last written for the browser
	File pageFile;

	public Splitter(Display display)
	{
		myWindow = new Shell(display);
		myWindow.setText(Util.getProductName());
		myWindow.setImages(Main.icons);
		Rectangle r = Util.calculateWindowLocation(null, display, 1000, 700, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
		myWindow.setBounds(r);
		GridLayout layout = new GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		myWindow.setLayout(layout);

		ToolBar toolbar = new ToolBar(myWindow, SWT.FLAT | SWT.WRAP);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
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
		this.pdb = pdb;
		dict = new MessagesDict(pdb);
		final Map info = pdb.loadDeviceInfo();
		ArrayList devices = new ArrayList(info.keySet());
		// newest backup first
		Collections.sort(devices, (a, b) -> Long.compare(dateOf(info.get(b)), dateOf(info.get(a))));
		if (Preferences.getBooleanPreferenceItem(Preferences.HIDE_EMPTY_DEVICES, false))
			devices.removeIf(d -> dict.getRecipientsForDevice((String)d).isEmpty());
		deviceInfoTable = info;
		sortedDevices = devices;
	}

	private static long dateOf(Object info)
	{
		Object d = info instanceof Map ? ((Map)info).get("datelong") : null;
		return d instanceof Long ? (Long)d : 0;
	}

	public void updateWithDeviceInfo(BackupFileFilter filter)
	{
		showStartScreen();
	}

	public void refreshAllFromPDB()
	{
		myBackupsList.clearAll();
		myBackupsList.setItemCount(sortedDevices.size());
	}

	/** After an activation: redraw the lists and the shown conversation with the new trial state. */
	public void reload()
	{
		refreshAllFromPDB();
		if (myConvoList == null)
			return;
		myConvoList.clearAll();
		if (myConvoList.getSelectionCount() > 0)
			showConversation(convoDid, (String)myConvoList.getSelection()[0].getData());
	}

	protected void showStartScreen()
	{
		myWindow.getDisplay().asyncExec(() -> {
			if (!myBrowser.isDisposed())
				myBrowser.setUrl(Util.getWelcomeURL(deviceInfoTable.size()));
		});
	}

	protected void unselectEverything()
	{
		myConvoList.deselectAll();
		myBrowser.setText("<html><body></body></html>");
	}

	// ---- window parts

	protected void setupToolbar(Shell parent, ToolBar toolbar)
	{
		setupExportButton(toolbar, true);
		addToolbarSortButton(toolbar);
		setupDeleteButton(toolbar);
		setupPrefrencesButton(toolbar);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", toolbar, res);
		addToolbarSpace(toolbar, 8);
		addToolbarUpdateButton(toolbar, res);
	}

	protected void setupForm(SashForm form)
	{
		myBackupsList = addColumn(form, res.getString("DEVICE_COLUMN_HEADER"), e -> mapBackupToTableItem((TableItem)e.item, myBackupsList.indexOf((TableItem)e.item)), false);
		myBackupsList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> deviceSelected()));
		version7BackupsList();

		myConvoList = addColumn(form, res.getString("CONVERSATION_COLUMN_HEADER"), e -> mapConvoToTableItem((TableItem)e.item, myConvoList.indexOf((TableItem)e.item)), true);
		myConvoList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			if (e.item != null && myConvoList.getSelectionCount() == 1)
				showConversation(convoDid, (String)e.item.getData());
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
		form.setWeights(new int[] {25, 25, 50});
	}

	protected Table addColumn(SashForm form, String header, Listener setDataListener, boolean multi)
	{
		final Table t = new Table(form, SWT.BORDER | SWT.VIRTUAL | SWT.FULL_SELECTION | (multi ? SWT.MULTI : SWT.SINGLE));
		if (header != null)
		{
			t.setHeaderVisible(true);
			final TableColumn c = new TableColumn(t, SWT.LEFT);
			c.setText(header);
			t.addListener(SWT.Resize, e -> c.setWidth(t.getClientArea().width));
		}
		if (setDataListener != null)
			t.addListener(SWT.SetData, setDataListener);
		return t;
	}

	protected Browser getBrowser(SashForm form)
	{
		try
		{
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
		Object key = sortedDevices.get(index);
		item.setData(key);
		Map info = (Map)deviceInfoTable.get(key);
		if (info == null)
			return;
		Object name = info.get("displayName") != null ? info.get("displayName") : info.get("name");
		long date = dateOf(info);
		item.setText((name == null ? "No Device Name" : name) + "\n" + Util.getBackupLabel()
				+ (date > 0 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date) : "unknown")
				+ "\niOS " + info.get("version"));
		item.setImage(Main.icons[1]);
	}

	/** Three-line rows drawn by hand, and the right-click Activate menu. */
	protected void version7BackupsList()
	{
		final Table t = myBackupsList;
		t.addListener(SWT.MeasureItem, e -> e.height = Math.max(e.height, e.gc.getFontMetrics().getHeight() * 3 + 6));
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
			if (sel.length == 1)
				activate(getUDID(Long.valueOf(sel[0].getData().toString())));
		});
		menu.addListener(SWT.Show, e -> activate.setEnabled(t.getSelectionCount() == 1));
		t.setMenu(menu);
	}

	private void activate(String udid)
	{
		if (Registration.isPerDeviceTrial())
		{
			Registration.dialogForLicenseCode(myWindow, true, this);
			return;
		}
		HashMap<String,String> info = getInfoByUDID(udid);
		Object name = info.get("name");
		if (Registration.registerUDID(udid, (name == null ? "No Device Name" : name) + " " + info.get("type"), myWindow, this))
			reload();
	}

	protected String getUDID(Long did)
	{
		Map info = (Map)deviceInfoTable.get(deviceInfoTable.containsKey(did) ? did : String.valueOf(did));
		Object udid = info == null ? null : info.get("udid");
		return udid == null ? "" : udid.toString();
	}

	@SuppressWarnings("unchecked")
	protected HashMap<String,String> getInfoByUDID(String udid)
	{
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

	protected ToolItem addToolbarButton(ToolBar bar, String text, String image, Listener action)
	{
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setText(text);
		item.setImage(Util.loadImage(bar.getDisplay(), "res/" + image));
		if (action != null)
			item.addListener(SWT.Selection, action);
		return item;
	}

	protected void addToolbarHelpButton(String textKey, String imageKey, ToolBar bar, ResourceBundle res)
	{
		addToolbarButton(bar, res.getString(textKey), res.getString(imageKey), e -> Util.openURLInBrowser(res.getString("TOOLBAR_HELP_URL"), true));
	}

	protected void addToolbarUpdateButton(ToolBar bar, ResourceBundle res)
	{
		addToolbarButton(bar, res.getString("TOOLBAR_UPDATE_TEXT"), res.getString("TOOLBAR_UPDATE_IMAGE"), e -> Util.doUpdateCheck(false, true, myWindow));
	}

	// ---- devices and conversations

	private String selectedDid()
	{
		TableItem[] sel = myBackupsList.getSelection();
		return sel.length == 1 ? (String)sel[0].getData() : null;
	}

	private void deviceSelected()
	{
		convoDid = selectedDid();
		recipients = convoDid == null ? new ArrayList<String>() : loadRecipients(convoDid);
		myConvoList.clearAll();
		myConvoList.setItemCount(recipients.size());
		unselectEverything();
	}

	/** Conversations of a device, by name or by latest message (Preferences.CONVO_SORT_METHOD). */
	protected ArrayList<String> loadRecipients(final String did)
	{
		if (!"name".equals(Preferences.getPreferenceItem(Preferences.CONVO_SORT_METHOD, "date")))
			return dict.getSortedRecipientsByDateForDevice(did, false);
		ArrayList<String> list = dict.getRecipientsForDevice(did);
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
	protected void showConversation(final String did, final String other)
	{
		if (did == null || other == null)
			return;
		final Display display = myWindow.getDisplay();
		final Shell loading = Main.dialogIt(getRecipientLoadingText(), res.getString("LOADING_CONVERSATION_TITLE"), display, null, myWindow, true, false);
		final ProgressBar bar = Main.fetchPBFromLoading(loading);
		new Thread(() -> {
			File page = null;
			try
			{
				MessagesDict.generateThumbsForRecipientAndDevice(other, did, bar);
				page = writeConversationPage(did, other, bar);
			}
			catch (Throwable t)
			{
				Main.runCrashReporter(display, t);
			}
			final File shown = page;
			display.asyncExec(() -> {
				loading.dispose();
				if (shown != null && !myBrowser.isDisposed())
				{
					pageFile = shown;
					myBrowser.setUrl(shown.toURI().toString());
				}
			});
		}).start();
	}

	File writeConversationPage(String did, String other, ProgressBar bar) throws IOException
	{
		boolean trial = Registration.isTrialForUDID(getUDID(Long.valueOf(did)));
		boolean newestFirst = Preferences.getBooleanPreferenceItem(Preferences.MESSAGE_SORT_METHOD, false);
		File f = File.createTempFile("convo", ".html");
		f.deleteOnExit();
		MessagesDict.ResourceIterator<PDB.Message> it = dict.getMsgItrForRecipientAndDevice(other, did, !newestFirst);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))
		{
			setProgressBarMax(bar, getRecipientLoadingMax((int)it.count()));
			writeHTMLPageStart(w);
			writeHTMLConvoHeader(w, other, MessagesDict.lookupNameForContact(did, other, true), null);
			if (it.getDeviceAccounts() != null)
				w.write("<div class='accounts'>" + esc(it.getDeviceAccounts()) + "</div>");
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			HashMap<String,String> senders = new HashMap<>();
			int n = 0;
			while (it.hasNext())
			{
				PDB.Message m = it.next();
				if (trial && n >= trialMessageCount())
				{
					writeUpgradeLink(w, getUDID(Long.valueOf(did)), it.count());
					break;
				}
				if (m.chat_sender != null && !senders.containsKey(m.chat_sender))
					senders.put(m.chat_sender, MessagesDict.lookupNameForContact(did, m.chat_sender, false));
				writeHTMLMessage(m, w, null, null, df, other, senders);
				updateProgressBar(bar, ++n);
			}
			w.write("</body></html>");
		}
		finally
		{
			it.close();
		}
		return f;
	}

	protected void writeUpgradeLink(Writer w, String udid, long total) throws IOException
	{
		w.write("<div class='upgrade'>" + esc(String.format(res.getString("TRIAL_MESSAGES_HIDDEN"), total - trialMessageCount()))
				+ " <a href=\"upgrade://" + esc(udid) + "\">" + esc(res.getString("TRIAL_UPGRADE_LINK")) + "</a></div>");
	}

	/** Page head; the incoming bubble uses the IN_BUBBLE image. */
	protected void writeHTMLPageStart(Writer w) throws IOException
	{
		String bubble = Util.class.getResource("res/" + IN_BUBBLE) == null ? "" : "url('" + Util.getResURL("res/" + IN_BUBBLE) + "')";
		w.write("<!DOCTYPE html><html><head><meta charset='utf-8'><style>"
				+ "body{font-family:sans-serif;font-size:13px;margin:10px}"
				+ ".header{font-size:16px;font-weight:bold;padding:6px 0;border-bottom:1px solid #ccc;margin-bottom:8px}"
				+ ".header img{vertical-align:middle;margin-right:8px}.accounts,.date{color:#888;font-size:11px}"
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
		w.write("<div class='header'>");
		if (contactImageFile != null)
			w.write("<img src=\"" + Util.fileUrl(contactImageFile) + "\"/>");
		w.write(esc(contactNameKey) + "</div>");
	}

	/** One bubble: in/out, SMS or iMessage, the picture (thumbnail) linking to the attachment. */
	protected void writeHTMLMessage(PDB.Message m, Writer w, String attachmentsFolder, String attachmentsFolderBase, DateFormat df, String convoKey, HashMap<String,String> conversationSenderMap) throws IOException
	{
		w.write("<div class='date'>" + esc(df.format(m.date)) + (m.service == null ? "" : " &middot; " + m.service) + "</div>");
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
			String img = m.preview != null && m.preview.length() > 0 && new File(m.preview).exists() ? Util.fileUrl(m.preview) : Util.isValidImage(m.picture) ? Util.fileUrl(m.picture) : null;
			if (attachmentsFolder != null && pic.exists())
			{
				String name = sanitizeForFileName(m.uid + "_" + pic.getName());
				PDB.copyFile(pic, new File(attachmentsFolder, name));
				link = attachmentsFolderBase + "/" + name;
				img = Util.isValidImage(name) ? link : null;
			}
			w.write("<a href=\"" + link + "\">" + (img != null ? "<img class='att' src=\"" + img + "\"/>" : esc(pic.getName())) + "</a><br/>");
		}
		if (m.message != null)
			w.write(esc(m.message.replace("\uFFFC", "")).replace("\n", "<br/>"));
		w.write("</div><div style='clear:both'></div>");
	}

	protected static String esc(String s)
	{
		return s == null ? "" : StringEscapeUtils.escapeHtml4(s);
	}

	/** display:// opens the file, upgrade://udid activates, export:// exports, other web links open outside. */
	protected void handleLink(LocationEvent event)
	{
		String loc = event.location;
		if (loc.startsWith("display"))
		{
			event.doit = false;
			try
			{
				Runtime.getRuntime().exec(new String[] {Util.isMac() ? "open" : "rundll32", Util.isMac() ? loc.replaceFirst("display", "file") : "url.dll,FileProtocolHandler", loc.replaceFirst("display", "file")});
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
		return total;
	}

	protected int trialMessageCount()
	{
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
		return name != null && name.indexOf('|') >= 0;
	}

	public static void setProgressBarMax(final ProgressBar bar, final int max)
	{
		if (bar != null && !bar.isDisposed())
			bar.getDisplay().asyncExec(() -> {
				if (!bar.isDisposed())
				{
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

	// ======== Toolbar actions (issue 7): declarations with minimal bodies, to be filled in ========
	// Also to add there: search (new Splitter$97(this, warningLabel, display, initialSearch, filterByThisDevice)),
	// photo search (new Splitter$98(this, warningLabel)), deleted-message/attachment recovery, Register/Buy.

	/** A preferences menu entry; the third argument is a submenu. */
	protected static class MenuItemDesc
	{
		String text;
		SelectionListener listener;
		MenuItemDesc[] submenu;
		boolean checked;

		public MenuItemDesc(String text, SelectionListener listener, MenuItemDesc[] submenu, boolean checked)
		{
			this.text = text;
			this.listener = listener;
			this.submenu = submenu;
			this.checked = checked;
		}

		public boolean shouldBeEnabled(TableItem[] conversationsSelected, TableItem[] backupsSelected)
		{
			return true;
		}
	}

	/** A search window's parts (Splitter$97 text search, Splitter$98 photo search). */
	interface SearchUIDef
	{
		boolean shouldAddIdeaButton();
		boolean getNeedsRefresh();
		void setNeedsRefresh(boolean b);
		Widget makeSearchControl(Shell shell);
		void addSearchControlSelectionListener(Widget control, Browser resultsTable);
		void triggerSearch();
	}

	// the preferences drop-down; triggerPreferences opens it once it exists
	protected Menu prefsMenu;

	public boolean triggerPreferences()
	{
		if (prefsMenu == null || prefsMenu.isDisposed())
			return false;
		prefsMenu.setVisible(true);
		return true;
	}

	protected void setupExportButton(ToolBar bar, boolean textFormats)
	{
		addToolbarButton(bar, res.getString("TOOLBAR_EXPORT_TEXT"), res.getString("TOOLBAR_SAVE_IMAGE"), null);
	}

	protected void exportSelected()
	{
	}

	protected void addToolbarSortButton(ToolBar bar)
	{
		addToolbarButton(bar, res.getString("TOOLBAR_SORT_TEXT"), res.getString("TOOLBAR_SORT_IMAGE"), null);
	}

	protected void setupDeleteButton(ToolBar bar)
	{
		addToolbarButton(bar, res.getString("TOOLBAR_DELETE_TEXT"), res.getString("TOOLBAR_DELETE_IMAGE"), null);
	}

	protected void setupPrefrencesButton(ToolBar bar)
	{
		addToolbarButton(bar, res.getString("TOOLBAR_PREFERENCES_TEXT"), res.getString("TOOLBAR_PREFERENCES_IMAGE"), null);
	}

	protected MenuItemDesc adjustBubbleColor(String title, String[] fileNames, String[] displayNames, boolean incoming)
	{
		return new MenuItemDesc(title, null, null, false);
	}

	protected MenuItemDesc[] getBubbleOptions()
	{
		return new MenuItemDesc[0];
	}

	protected ArrayList<MenuItemDesc> programSpecificPrefs()
	{
		return new ArrayList<MenuItemDesc>();
	}

	void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> results, SearchUIDef ui, Browser resultsView) throws IOException
	{
	}
}
