/*
 * Builds a four-pane window (backups table, summaries table, file tree and an embedded browser)
 * for browsing device backups through a ScavengerFileFilter. Choosing a backup opens it on a
 * worker thread and then sizes the virtual summary table. Choosing a summary either renders HTML
 * into a temp file shown in the browser, or loads root records into a lazily filled tree. Saving,
 * opening files and export links parse the keybag off the GUI thread and post their results back
 * with asyncExec. The handlers share fileFilter, browserFile, saveButton and the current
 * backup-table selection, and trial checks gate every save and open.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class ScavengerUI extends Splitter
{
	private static final String loadingSpinner = "http://images.example/spinner.gif";
	/**
	 * Virtual table: rows are filled on demand by mapSummaryToTableItem from fileFilter's summary
	 * list, and each row's data is its ScavengerSummary.
	 */
	private Table mySummaryList;
	/**
	 * Virtual multi-select tree. The tree's own data holds the list of root pairs, and each item's
	 * data holds the MBDB.Record written by FileTreeListener.handleEvent.
	 */
	private Tree myFileTree;
	/**
	 * Shows the welcome page, rendered HTML summaries and the tree error page; its location
	 * listener intercepts custom link schemes such as upgrade, export, vmemo, galry and display.
	 */
	private Browser mySpecialBrowser;
	/**
	 * Assigned only in updateWithDeviceInfo, which has to run before any selection, save or
	 * thumbnail handler reaches it.
	 */
	private ScavengerFileFilter fileFilter;
	/**
	 * Holds the four panes in order; its weight arrays switch between showing the browser (third
	 * weight 0) and showing the tree (fourth weight 0).
	 */
	private SashForm theForm;
	/**
	 * Starts disabled and is switched by the selection handlers, so it reflects whether the
	 * current selection can be saved.
	 */
	private ToolItem saveButton; 
	/**
	 * Public constants naming known records as a backup domain followed by a path under that
	 * domain.
	 */
	public static final String ADDRESS_BOOK_ROOT = "HomeDomain/Library/AddressBook/AddressBook.sqlitedb";
	public static final String CALL_HISTORY_ROOT = "WirelessDomain/Library/CallHistory/call_history.db";
	public static final String SNAPCHAT_USER_ROOT = "AppDomain-com.toyopagroup.picaboo/Documents/user.plist";
	public static final String NOTES_ROOT = "Home/Library/Notes";
	public static final String CAMERA_ROLL_ROOT = "CameraRollDomain/Media/DCIM";
	public static final String CAMERA_FILES_ROOT = "CameraRollDomain/";

	/**
	 * The handler installed here is the JVM-wide default, so RuntimeExceptions rethrown by any of
	 * the worker threads below end up in the crash reporter.
	 */
	public ScavengerUI(Display display)
	{
		super(display);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				System.out.println("uncaught handler");
				Main.runCrashReporter(myWindow.getDisplay(), e, true);
			}
		});
		
	}
	
	/**
	 * Runs action on the UI thread later, but only if every listed composite is still non-null and
	 * undisposed at that moment; an empty array always runs. For example, if the loading shell was
	 * disposed before a worker finishes, the action is dropped instead of touching dead widgets.
	 */
	private void inMainThreadAsync(final Runnable action, final Composite[] components) {
		myWindow.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				//if any of the composites are disposed, we abort
				for (int i=0;i<components.length;i++) {
					if (components[i]==null || components[i].isDisposed()) return;
				}
				action.run();
			}
		});
	}
	/**
	 * The temp HTML file currently shown in the browser; when non-null, saveIt treats a selected
	 * HTML summary as the thing to save. It is set in displayFileInBrowser and cleared when the
	 * tree is shown.
	 */
	private File browserFile = null;
	/**
	 * Adds, in order, the Save button, a spacer, help and update buttons, and a button that
	 * records an extra backup folder in preferences.
	 */
	protected void setupToolbar(final Shell shell, ToolBar bar) {
		// The location listener also calls this with a null event for export links; the handler
		// never reads the event.
		saveIt = new Listener() {
			@Override
			public void handleEvent(Event event) {
				Long selectedDid = getSelectedUDID();
				
				// getSelectedUDID returns -1 (after its own dialog) when no backup row is
				// selected, and the short-circuit keeps getUDID from being called with it.
				if (selectedDid<0 || Registration.isTrialForUDID(getUDID(selectedDid))) {
					Main.dialogIt("You cannot save files in the trial. Please upgrade to the full version of "+Util.getProductName()+"!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
					saveButton.setEnabled(false);
					return;
				}

				TableItem[] selection = mySummaryList.getSelection();
				// Two save paths follow: a rendered HTML summary when one is shown and selected,
				// otherwise the records selected in the tree.
				if (browserFile!=null && selection.length>0 && selection[0].getData() instanceof ScavengerHTMLSummary) {
					//this is for saving an HTML summary shown in the browser

					final ScavengerHTMLSummary summary = (ScavengerHTMLSummary)selection[0].getData();

					final Long did = getSelectedUDID();
					if (did==null || did <0) return;
					// The save dialog runs here on the UI thread before the worker starts; a null
					// result means the user cancelled.
					final String newLocation = getSavePath(summary.getDefaultSaveName());

					if (newLocation==null) return;

					// This loading shell is closed by the asyncExec posted at the end of the
					// worker.
					final Shell loading=Main.dialogIt(summary.getLoadingMessage(),summary.getLoadingTitle(),null, null, myWindow, true, true);
					// These values are captured now so the worker uses the backup that was
					// selected when Save was pressed.
					final File backupFolder = new File(fileFilter.getBackupPath(did));
					final String actualUDID = getUDID(did);
					final boolean isTrial = Registration.isTrialForUDID(actualUDID);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (!summary.isEnabled) {
									System.out.println("Disabled");//do nothing, it's disabled
								} else {
									System.out.println("parsing keybag");
									// A null pair is logged as a failure; a true flag with no
									// keybag means the password prompt was cancelled; any other
									// result proceeds, even with a null keybag.
									Pair<Keybag,Boolean> pair = fileFilter.parseKeybag(did, true);
									Keybag keybag = pair==null ? null : pair.left;
									if (pair==null) {
										new Exception("aah").printStackTrace();
									} else if (pair.right && keybag==null)  {
										System.out.println("Canceled"); //user canceled
									} else {
										try {
											// If the summary does not handle its own save
											// (doCustomSave returns false), the rendered HTML file
											// is copied to the chosen location unchanged.
											if (!summary.doCustomSave(newLocation, keybag, isTrial, backupFolder, actualUDID))
												PDB.copyFile(browserFile.getAbsolutePath(), newLocation);
										} catch(IOException e)
										{
											System.out.println("ioe exception"+e);
											throw new RuntimeException(e);
										}

										myWindow.getDisplay().asyncExec(new Runnable() {
											@Override
											public void run() {
												try{
													Main.dialogIt(summary.getCustomSaveMessage(newLocation), "Success!", myWindow.getDisplay(), myWindow);
													// On systems other than Mac a .vcf result is not
													// opened; every other result opens the location the
													// summary reports.
													if( !(newLocation.endsWith(".vcf") && !Util.isMac() ) )
														Util.openFile(summary.getCustomSaveOpenLocation(newLocation));
												}catch (Exception e) {
													throw new RuntimeException(e);
												}
											}
										});
									}

								}
								
								// Reached after the disabled, failed, cancelled and successful
								// branches alike, so the loading shell closes unless an exception
								// was thrown first.
								myWindow.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										try {
											loading.close();
											loading.dispose();
										} catch (Exception e) {
											throw new RuntimeException(e);
										}
									}
								});

							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					}).start();

					return;
				}
				//this is for saving a file in the tree itself

				// get the backup that is actually selected
				final TableItem[] backupSelection = myBackupsList.getSelection();

				// The tree save needs exactly one backup row, because records are resolved against
				// that backup.
				if (backupSelection.length!=1) return;

				final Long backupDid = (Long) backupSelection[0].getData();

				boolean needsKeybag = false;
				TreeItem[] treeSelection = myFileTree.getSelection();

				// get a list of the final results 
				final Object[] itemPairs = new Object[treeSelection.length];

				// collect the data about the ones we are saving
				for (int i=0;i<treeSelection.length;i++) {
					// Tree item data is the MBDB.Record stored by the SetData handler.
					MBDB.Record record = (MBDB.Record) treeSelection[i].getData();
					// a folder's own record may carry no key while its files do
					if(record.hasEncryptionKey() || treeSelection[i].getItemCount() > 0)
						needsKeybag = true;
					// One save dialog per selected item, all shown on the UI thread before the
					// worker starts; a cancelled dialog leaves a null location, and the loop below
					// skips that item.
					final String location = getSavePath(treeSelection[i].getText());

					itemPairs[i] = new Pair<MBDB.Record, String>(record, location);
				}

				// save off copies of things for the thread
				final boolean needsKeybagFinal = needsKeybag;

				new Thread(new Runnable() {
					@Override
					public void run() {
						Pair<Keybag,Boolean> pair;
						Keybag keybag;
						// parse the keybag, if needed
						if (needsKeybagFinal) {
							// The keybag is parsed once and shared by every selected item.
							pair = fileFilter.parseKeybag(backupDid, true);
							if (pair==null) throw new RuntimeException("Null keybag pair");
							keybag = pair.left;
						} else {
							keybag = null;
							// When no item needs decryption, a (null, false) pair makes the cancel
							// check below fall through.
							pair = new Pair<Keybag, Boolean>(null, new Boolean(false));
						}
						
						if (pair.right && keybag==null) {
							// user canceled
							System.out.println("Canceled");
							inMainThreadAsync(new Runnable() {
								@Override
								public void run() {
									Main.dialogIt("Canceled copying files.", "No Backup Password Provided", myWindow.getDisplay(), myWindow);
								}			
							}, new Composite[]{});
							return; 
						}

						// copy each individual file (recursively, if needed)
						long totalFiles = 0;
						for (int i=0;i<itemPairs.length;i++) {
							Pair<MBDB.Record, String> item = (Pair<MBDB.Record, String>)itemPairs[i];
							MBDB.Record record = item.left;
							String location = item.right;

							if (location !=null)
								totalFiles += fileFilter.saveFile(record, location, backupDid, keybag);
						}

						final long totalCopy = totalFiles;
						// An empty composite array means the completion dialog is always posted.
						inMainThreadAsync(new Runnable() {
							@Override
							public void run() {
								Main.dialogIt("Completing copying " + totalCopy + " files and folders.", "File Save Complete", myWindow.getDisplay(), myWindow);
							}			
						}, new Composite[]{});
					}
				}).start();
			}
		};

		// Save starts disabled; the tree and summary selection handlers enable it.
		saveButton = new ToolItem(bar, SWT.PUSH);
		saveButton.setText("Save...");
		saveButton.setImage(Util.loadImage(bar.getDisplay(), "res/"+res.getString("TOOLBAR_SAVE_IMAGE")));
		saveButton.addListener(SWT.Selection, saveIt);
		saveButton.setEnabled(false);

		addToolbarSpace(bar, 5);

		addToolbarHelpButton("TOOLBAR_HELP_TEXT","TOOLBAR_HELP_IMAGE", bar, res);
		addToolbarUpdateButton(bar, res);

		// Lets the user pick a folder, remembers it as the next starting folder, and appends it to
		// the cbLocations list; the same path chosen twice is stored twice.
		final Listener preferenceListener =  new Listener() {
			public void handleEvent(Event event) {
				String start = (String) Preferences.getPreferenceItem("cbchoicestart", System.getProperty("user.home"));

				DirectoryDialog fd = new DirectoryDialog(myWindow);
				fd.setFilterPath(start);
				fd.setMessage(res.getString("CHOOSE_BACKUP_LOCATION"));
				String path = fd.open();
				if (path==null) return;

				Preferences.setPreferenceItem("cbchoicestart",fd.getFilterPath());
				@SuppressWarnings("unchecked")
				ArrayList<String> list = (ArrayList<String>)  Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());
				list.add(path);
				Preferences.setPreferenceItem("cbLocations",list );
				Main.dialogIt(res.getString("BACKUP_LOCATION_CHOSEN"), res.getString("BACKUP_LOCATION_CHOSEN_TITLE"), myWindow.getDisplay(), myWindow);
			}
		};

		final ToolItem preferenceButton = new ToolItem(bar, SWT.PUSH);
		preferenceButton.setText("Custom Backup Location");
		preferenceButton.setImage(Util.loadImage(bar.getDisplay(), "res/"+res.getString("TOOLBAR_PREFERENCES_IMAGE")));
		preferenceButton.addListener(SWT.Selection, preferenceListener);
		preferenceButton.setEnabled(true);
		
	}
	
	/**
	 * Deferred with asyncExec so it runs after the current UI event; the welcome URL varies with
	 * the number of known devices.
	 */
	protected void showStartScreen() {
		//show the first screen
		myWindow.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				mySpecialBrowser.setUrl(Util.getWelcomeURL(deviceInfoTable.size()));
			}
		});
		
	}

	/**
	 * Panes are created in the order backups, summaries, tree, browser, which is the order the
	 * four-element weight arrays refer to.
	 */
	protected void setupForm(SashForm theForm) {
		// The SetData listener fills each virtual backup row from its index through the inherited
		// mapBackupToTableItem.
		myBackupsList = addColumn(theForm, res.getString("DEVICE_COLUMN_HEADER"), new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem)event.item; 
				int index = myBackupsList.indexOf(item);
				mapBackupToTableItem(item, index);
			}
		}, false);
		myBackupsList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A selection event with no item clears the views and closes the open backup.
				if (e.item!=null) {
					updateWithChosenDevice((Long)e.item.getData());
				} else updateWithChosenDevice(null);
			}
		});
		version7BackupsList();
		
		// Summary table with no header text.
		mySummaryList = addColumn(theForm, null , new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem)event.item; 
				int index = mySummaryList.indexOf(item);
				// Clearing the list can ask for a row being removed, which has no index, and a newly
				// selected backup is opened later, in a thread: rows are mapped for the backup the filter holds.
				if (index >= 0)
					mapSummaryToTableItem(item, index, fileFilter.currentDid);
			}
		}, false);
		mySummaryList.addSelectionListener(new SummaryListener());
		
		
		myFileTree = addTree(theForm);
		
		mySpecialBrowser = getBrowser(theForm);
		mySpecialBrowser.setJavascriptEnabled(true);
		// Dispatches on the link prefix; setting doit to false stops the browser from navigating,
		// and prefixes not listed here keep their default doit.
		mySpecialBrowser.addLocationListener(new LocationAdapter() {
			public void changing(LocationEvent event) {
				System.out.println(event);
				if (event.location.startsWith("upgrade")) {
					event.doit=false;

					if (Registration.isPerDeviceTrial()) { //their license is per device and they don't have a license
						Registration.dialogForLicenseCode(mySpecialBrowser.getShell(), true, ScavengerUI.this);
					} else {
						String udid = event.location.substring(event.location.lastIndexOf('/')+1);
						System.out.println("udid is: "+udid);
						HashMap<String,String> info = getInfoByUDID(udid);
						String deviceName = (String)info.get("name");
						if (deviceName==null) deviceName = "No Device Name";
						// A successful registration reloads so trial limits are recomputed for the
						// device.
						if (Registration.registerUDID(udid, deviceName+" "+info.get("type"), mySpecialBrowser.getShell(), ScavengerUI.this)) {
							reload();
						}
						
					}
				} else if (event.location.startsWith("export")) {
					// Export links in the footer just trigger the same handler as the Save button.
					saveIt.handleEvent(null);
				} else if (event.location.startsWith("vmemo") || event.location.startsWith("galry")) {
					event.doit=false;
					try {
						TableItem[] selection = myBackupsList.getSelection();
						if (selection.length==1) {
							final Long did =(Long)selection[0].getData();
							String loc2 = event.location.substring("vmemo://".length());
							int u = loc2.indexOf("/"); 
							// A link without a slash carries no record and only shows the trial
							// message that applies.
							if (u<0 || loc2.length()==u) { //its an upgrade link
								if (Registration.isPerDeviceTrial()) {
									Main.dialogIt("You cannot open files in the trial. Please upgrade to the full version of "+Util.getProductName()+"!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
								} else if (Registration.isTrialForUDID(getUDID(did))) {
									Main.dialogIt("You cannot open files for non-activated devices. Please right-click and activate "+fileFilter.getDeviceName((Long)selection[0].getData())+" from the left column!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
								}
								return;
							}
							// Domain and path are decoded separately after the split, so an
							// encoded slash inside either part cannot move the split point.
							String domain = URLDecoder.decode(loc2.substring(0,u));
							String path = URLDecoder.decode(loc2.substring(u+1));
							final MBDB.Record record = fileFilter.findRecordInBackup(did, domain, path);
							if (record!=null) {
								// Interpreting goes to a worker because getKeybagAndInterpretFile
								// may prompt for a password and must not run on the UI thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										getKeybagAndInterpretFile(did, record);
									}
								}).start();
							}
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				} else if (event.location.startsWith("display")) {
					event.doit=false;
					// "display:..." becomes "file:...", and the check below only accepts links
					// whose prefix was followed by a colon; the file is then handed to the OS
					// opener (open on Mac, the url.dll FileProtocolHandler elsewhere).
					event.location = event.location.replaceFirst("display", "file");
					System.out.println("open "+event.location);
					if (!event.location.startsWith("file:")) return;
					try {
						if (Util.isMac()) {
							Runtime.getRuntime().exec(new String[] {"open", event.location});
						} else {
							Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", event.location});
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				} else if (event.location.startsWith("http")) {
					//to enable the Tweet button
					if (event.location.startsWith(Util.getWelcomeURLPrefix()) || event.location.startsWith("http://platform.twitter.com/widgets/tweet_button")) {
						event.doit=true;
					} else if (event.location.contains("doubleclick")) { //advertising links
						event.doit=false;
					} else if (event.location.endsWith("dbb_filetree_error.html")) {	
						event.doit=true;
					} else {
						//otherwise its a real url they intend to open, so go ahead
						event.doit=false;
						Util.openURLInBrowser(event.location, true);
					}
				}
			}
			
		});
		
		// The footer written by writeFloatingFooter is hidden in CSS and is shown by this after
		// each page finishes loading.
		mySpecialBrowser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				System.out.println("showing");
				showFloatingFooter();
			}
		});

		// Exposes bbGenerateThumbnail to page JavaScript; see GenerateThumbnailFunction.
		new GenerateThumbnailFunction(mySpecialBrowser, "bbGenerateThumbnail");
		
		// Tree weight 0 starts with the browser visible and the tree hidden.
		theForm.setWeights(new int[] {30,30,0,40});
		this.theForm = theForm;
	}

	
	/**
	 * Virtual tree with a name column and a right-aligned size column; one FileTreeListener fills
	 * items on SetData and handles selection.
	 */
	private Tree addTree(Composite cmp) {

		Tree myTree = new Tree(cmp, SWT.BORDER | SWT.VIRTUAL | SWT.MULTI);
		TreeColumn leftColumn = new TreeColumn(myTree,SWT.LEFT);
		TreeColumn rightColumn = new TreeColumn(myTree,SWT.RIGHT);
		
		FileTreeListener listener = new FileTreeListener();
		myTree.addListener (SWT.SetData, listener);
		myTree.addSelectionListener(listener);
		
		myTree.setItemCount(0);
		leftColumn.pack();
		rightColumn.pack();

		return myTree;
	}

	/**
	 * Resetting the count makes the virtual backups table ask for its rows again.
	 */
	public void refreshAllFromPDB() {
		myBackupsList.setItemCount(sortedDevices.size());
	}

	/**
	 * Clears summaries and views first, then opens the backup on a worker; the summary count is
	 * set on the UI thread only after opening finishes, and it is skipped if the table or the
	 * loading shell was disposed. A null did closes the backup synchronously.
	 */
	private void updateWithChosenDevice(final Long did) {
		mySummaryList.setItemCount(0);
		nothingSelected();
		
		if (did!=null) {
			final Shell loading = Main.dialogIt("Reading and formatting backup contents...", "Loading Backup", null, null, myWindow, true, true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					fileFilter.openBackupDID(did);
					inMainThreadAsync(new Runnable() {
						public void run() {
							mySummaryList.setItemCount(fileFilter.getSummaryItemsForDid(did).size());
							loading.close();
							loading.dispose();
						}
					}, new Composite[] {mySummaryList, loading});
				}
			}).start();

		} else
			fileFilter.openBackupDID(null);
	}
	
	/**
	 * Fills tree items lazily, keeps the Save button in step with the tree selection, and opens
	 * files on double-click.
	 */
	private class FileTreeListener implements Listener, TreeListener, SelectionListener {
		//called by tree
		@Override
		public void handleEvent(Event event) {  //set data 
			// SetData handler: the item's index under its parent selects its pair, taken from the
			// tree's root list for top-level items or recomputed from the parent's record for
			// nested items.
			TreeItem item = (TreeItem) event.item;
			TreeItem parent = item.getParentItem();

			// Reads the backup from the first selected row of the backups table.
			final Long backupDid = (Long) (myBackupsList.getSelection())[0].getData();

			ArrayList<Pair<MBDB.Record,String>> pairs;
			int index = 0;
			if (parent==null) {
				index = item.getParent().indexOf(item);
				pairs = (ArrayList<Pair<MBDB.Record,String>>)myFileTree.getData();
			} else {
				index = parent.indexOf(item);
				MBDB.Record record = (MBDB.Record)parent.getData();
				pairs = fileFilter.computeChildrenFor(record, backupDid);
			}
			MBDB.Record record = pairs.get(index).getFirst();
			String name = pairs.get(index).getSecond();
			
			item.setText(0, name);
			item.setData(record);

			// Children are counted now so the item shows an expander, but they are filled only
			// when SetData fires for them.
			ArrayList<Pair<MBDB.Record,String>> deeperChildren = fileFilter.computeChildrenFor((MBDB.Record)item.getData(), backupDid);

			int count = deeperChildren.size();
			item.setItemCount(count); //tells it how many children to expect for this item (will be lazy loaded)

			File realFile = fileFilter.getRealFile(backupDid, record);
			// Only leaves with a real file get a size.
			if (count==0 && realFile!=null) { 
				String size = Util.formatAsSize(realFile.length());
				// On Mac a leading tab pushes the size so the right column lines up.
				if (Util.isMac()) size = "\t"+size; //getting the right column to line up right
				item.setText(1, size); //the file size
			}
			if (realFile!=null) {
				// Locale.US keeps the extension checks below from depending on the default
				// locale's case rules.
				String lowername = name.toLowerCase(Locale.US);

				// The first matching rule picks the icon: tool names, the notes folder,
				// recordings, any item with children, a missing file, then plist, sqlite, image,
				// and generic file. For example, a leaf "data.db" whose real file is absent gets
				// the missing icon and an empty size, not the database icon.
				if (name.indexOf("Decipher TextMessage") >= 0) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/icon16.png")); //text message tool image
				} else if (name.indexOf("Decipher VoiceMail") >= 0) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/vm_icon16.png")); //voicemail tool image
				} else if(record.domain.equals("HomeDomain") && record.path.equals("Library/Notes")) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/notes16.png")); //notes image
				} else if(record.domain.equals("MediaDomain") && record.path.equals("Recordings")) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/mic16.png")); //microphone image
				} else if (deeperChildren.size()>0) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/appdata16.png")); //application data image 
				} else if (realFile!=null && !realFile.exists()) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/filemissing16.png")); //missing file image
					item.setText(1, "");
				} else if (lowername.endsWith(".plist")) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/plist16.png")); //plist file image
				} else if (lowername.endsWith(".sqlite") || lowername.endsWith(".db") || lowername.endsWith(".sqlitedb")) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/db16.png")); //sqlite file image
				} else if (Util.isImage(lowername)) {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/img16.png")); //image file image
				} else {
					item.setImage(Util.loadImage(myWindow.getDisplay(), "res/file16.png")); //file image
				}
			}

			//pack the columns later, outside of the set data handler
			myWindow.getDisplay().asyncExec(new Runnable() {
				public void run() {
					TreeColumn[] columns = item.getParent().getColumns();
					for(TreeColumn col:columns) {
						col.pack();
					}
				}
			});

		}

		@Override
		public void treeCollapsed(TreeEvent event) {
			System.out.println("Tree collapse");
			
		}

		@Override
		public void treeExpanded(TreeEvent event) {
			System.out.println("Tree expand");
			//because we change the sizes of columns
			final TreeItem treeItem = (TreeItem)event.item;
			myWindow.getDisplay().asyncExec(new Runnable() {
				public void run() {
					TreeColumn[] columns = treeItem.getParent().getColumns();
					for(TreeColumn col:columns) {
						col.pack();
					}
				}
			});
			
		}

		//we are a selection listener so we do the double click
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			System.out.println("widget default selected");
			if (e.item==null) return;
			
			String toolURL = null;
			MBDB.Record record = null;
			
			TableItem[] backupSelection = myBackupsList.getSelection();
			if(backupSelection.length<=0) return;
			final Long did = (Long)backupSelection[0].getData();
			
			if (!(e.item instanceof Item)) return;
			String text = ((Item)e.item).getText();
			// Tool rows are matched by exact text here, while the icon logic in handleEvent
			// matches by substring.
			if (text != null && (text.equals("Decipher TextMessage") || text.equals("Decipher VoiceMail"))) {
				toolURL = "http://tools.example";
			} else {
				record = (MBDB.Record)e.item.getData();
				if (!record.isBackedUpFile()) return;
				if (fileFilter.getRealFile(((Long)backupSelection[0].getData()), record) == null) return; //don't interpret or open a nonexistant file 
			}
			
			if (Registration.isPerDeviceTrial()) {
				Main.dialogIt("You cannot open files in the trial. Please upgrade to the full version of "+Util.getProductName()+"!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
				return;
			} else if (Registration.isTrialForUDID(getUDID(did))) {
				Main.dialogIt("You cannot open files for non-activated devices. Please right-click and activate "+fileFilter.getDeviceName((Long)backupSelection[0].getData())+"!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
				return;
			}
			
			if (record!=null) {
				final MBDB.Record record1 = record;
				new Thread(new Runnable() {
					@Override
					public void run() {
						getKeybagAndInterpretFile(did, record1);
					}
				}).start();
			} else if (toolURL!=null) { //for tools that are provided in the item name itself
				// Tool items are handled on the UI thread directly; record items go through a
				// worker.
				ScavengerFileFilter.interpretFile(text, toolURL, myWindow);
				return;
			}
		}

		//we are also a selection listener so we do the single click
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			//no backup is selected, then the file information files should be disabled
			TableItem[] backupSelection = myBackupsList.getSelection();
			if(backupSelection == null || backupSelection.length > 0) {
				if(e.item == null || e.item.getData()==null) //don't save it
				{
					saveButton.setEnabled(false);
				}
				else if (((TreeItem)e.item).getItemCount()>0) //the root of a tree
				{
					saveButton.setEnabled(true);
				}
				else //we have a backup selected and a file within it it is, so save this file
				{
					Long selBkupItem = (Long)backupSelection[0].getData();
					MBDB.Record rec = (MBDB.Record) e.item.getData();
					File file = fileFilter.getRealFile(selBkupItem, rec);
					if(file != null)
						saveButton.setEnabled(file.exists());
					else
						saveButton.setEnabled(false);
				}
			}
			else
			{
				saveButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Parses the keybag only for records that carry an encryption key, then interprets the file.
	 * Result 0 shows nothing, -500 means no file in the backup, a positive result means launching
	 * failed, and any other negative means the file was opened as text. For example, -500 hits the
	 * first branch rather than the generic negative one.
	 */
	public void getKeybagAndInterpretFile(Long did, final MBDB.Record record) {
		//must be called in own thread, not GUI thread

		System.out.println("parsing keybag");
		Pair<Keybag,Boolean> pair;
		Keybag keybag;
		if (record.hasEncryptionKey()) {
			pair = fileFilter.parseKeybag(did, true);
			if (pair==null) throw new RuntimeException("null keybag");
			keybag = pair.left;
			if (pair.right && keybag==null) { 
				System.out.println("Canceled");
				return; //user canceled
			}
		} else {
			keybag = null;
			// Same (null, false) default as in saveIt, so no cancel is detected when no key is
			// needed.
			pair = new Pair<Keybag, Boolean>(null, new Boolean(false));
		}

		final int result = fileFilter.interpretFile(record, did, keybag, myWindow);

		if (result !=0 ) {
			// if there was a failure
			inMainThreadAsync(new Runnable() {
				public void run() {
					Shell s = myWindow;
					if (result==-500)
						Main.dialogIt("There is no actual file in the backup!", "Oh no!", s.getDisplay(), s);
					else if (result > 0)
						Main.dialogIt("Unable to open the file. Try using Save to save the file and then open it manually.", "Unable to launch file", s.getDisplay(), s);
					else if (result < 0) { // if the file opened as a text file 
						Main.dialogIt(Util.getProductName()+" could not find a program to open this file. You can Save it to use the program of your choice.\n", "Opened as Text File", s.getDisplay(), s);
					}
				}
			}, new Composite[]{myWindow});
		}
	}

	/**
	 * Accepts only a ScavengerFileFilter; it installs the device tables and the filter, then shows
	 * the start screen.
	 */
	public void updateWithDeviceInfo(BackupFileFilter backupFilter) 
	{
		if (backupFilter instanceof ScavengerFileFilter) {
			ScavengerFileFilter filter = (ScavengerFileFilter)backupFilter;
			deviceInfoTable = filter.getDeviceInfoMap();
			sortedDevices = filter.getDevices();
			fileFilter = filter;

			//and show the start screen for devices
			showStartScreen();
		} else {
			throw new RuntimeException("Scavenger run without file filter");
		}
	}

	/**
	 * Fills a summary row from its index in the summary list for did; the icon comes from the
	 * resources folder unless the summary supplies a file path. Disabled summaries get a "Disabled
	 * " prefix.
	 */
	private void mapSummaryToTableItem(TableItem item, int index, Long did) {
		ScavengerSummary summary = fileFilter.getSummaryItemsForDid(did).get(index);

		item.setText(summary.getTitle());
		item.setData(summary);

		String nonResource = summary.getNonResourceImage();
		Image img;
		if (nonResource==null)
			img = Util.loadImage(item.getDisplay(), "res/"+summary.getImageName());
		else {
			img = Util.loadImageFromFile(item.getDisplay(), nonResource);
		}

		item.setImage(img);

		if (!summary.isEnabled) {
			item.setText("Disabled "+summary.getTitle());
		}
	}

	protected void unselectEverything()
	{
		nothingSelected();
	}

	/**
	 * Blanks the browser and empties the tree (data null, count 0) so the virtual tree has nothing
	 * to request, and disables Save.
	 */
	private void nothingSelected() {
		mySpecialBrowser.setUrl("about:blank");
		myFileTree.setData(null);
		myFileTree.deselectAll();
		myFileTree.setItemCount(0);
		saveButton.setEnabled(false);
	}

	/**
	 * Returns the selected backup's id, or -1 after showing a dialog when no row is selected;
	 * callers test for a negative value.
	 */
	private Long getSelectedUDID() {
		TableItem[] selection = myBackupsList.getSelection();
		if (selection.length<=0) {
			Main.dialogIt("Please ensure that you have a backup selected in the left-hand column.", "No Backup Selected!", myBackupsList.getDisplay(), null);
			return new Long(-1);
		}
		return (Long) selection[0].getData();
	}

	/**
	 * Handles clicks on the summary table: enabled summaries load into the browser or the tree,
	 * and disabled ones are refused.
	 */
	private class SummaryListener extends SelectionAdapter {
		//called by summary browser
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			try {
				if (e.item == null) return; //table size changed
				final ScavengerSummary selectedSummary = (ScavengerSummary) e.item.getData();
				System.out.println("Selected summary"+selectedSummary);
				if (selectedSummary == null) {
					nothingSelected();
				}else if(selectedSummary.isEnabled())
				{
					nothingSelected();
					fileTreeSelectedWithRoot(selectedSummary);
				}
				else {
					// Setting doit to false refuses selection of disabled summaries.
					e.doit = false; //we won't select disabled items
				}
			} catch (Exception ex) {
				System.out.println("Caught at widget selected");
				// Errors in selection handling go to the crash reporter with the flag false, where
				// the uncaught handler passes true.
				Main.runCrashReporter(myWindow.getDisplay(), ex, false);
			}
		}
		
		/**
		 * Converts the file to a file URL and records it in browserFile so a later Save can copy
		 * it.
		 */
		private void displayFileInBrowser(File file) throws MalformedURLException {
			if (file==null) return;
			String path = file.toURI().toURL().toString();
			browserFile = file;
			displayUrlInBrowser(path, true);
		}
		
		/**
		 * Restores the weights that show the browser and hide the tree.
		 */
		private void displayUrlInBrowser(final String path, boolean shouldSave) {
			mySpecialBrowser.setUrl(path);
			theForm.setWeights(new int[] {30,30,0,40});
			saveButton.setEnabled(shouldSave);		
		}
		private void displayLoadingInBrowser() throws MalformedURLException {
			mySpecialBrowser.setUrl("about:blank");
		}

		/**
		 * HTML summaries parse the keybag and render a temp HTML file on a worker; file-tree
		 * summaries compute their root children on a worker. Each path closes its own loading
		 * shell from the UI thread.
		 */
		private void fileTreeSelectedWithRoot(final ScavengerSummary selectedSummary) {
			nothingSelected();

			final Long did = getSelectedUDID();
			if (did == null || did < 0) return;

			try {
				displayLoadingInBrowser();	
				
				final String actualUDID = getUDID(did);
				final boolean isTrial = Registration.isTrialForUDID(actualUDID);
				
				if (selectedSummary instanceof ScavengerHTMLSummary) {
					final ScavengerHTMLSummary summary = (ScavengerHTMLSummary) selectedSummary;

					final Shell loading = Main.dialogIt(summary.getLoadingMessage(),summary.getLoadingTitle(),null, null, myWindow, true, true);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								File backupFile = new File(fileFilter.getBackupPath(did));

								if (!summary.isEnabled) {
									System.out.println("Disabled");//do nothing, it's disabled
								} else {
									System.out.println("parsing keybag");
									Pair<Keybag,Boolean> pair = fileFilter.parseKeybag(did, true);
									Keybag keybag = pair==null ? null : pair.left;
									if (pair==null) {
										new Exception("aah").printStackTrace();
									} else if (pair.right && keybag==null)  {
										System.out.println("Canceled"); //user canceled
									} else {
										// The rendered file is shown from the UI thread, and Save
										// is enabled only for non-trial devices.
										final File htmlTempFile = summary.getHTMLForSummary(keybag, isTrial, backupFile, actualUDID);
										myWindow.getDisplay().asyncExec(new Runnable() {
											@Override
											public void run() {
												try {
													displayFileInBrowser(htmlTempFile);
													saveButton.setEnabled(!isTrial);
												}catch (Exception ex) {
													throw new RuntimeException(ex);
												}
											}
										});
									}

								}
								
								myWindow.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										try {
											loading.close();
											loading.dispose();
										} catch (Exception e) {
											throw new RuntimeException(e);
										}
									}
								});

							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					}).start();

					
				} else if(selectedSummary instanceof ScavengerFileTreeSummary) {
					final ScavengerFileTreeSummary summary = (ScavengerFileTreeSummary) selectedSummary;

					final Shell loading = Main.dialogIt(summary.getLoadingMessage(),summary.getLoadingTitle(),null, null, myWindow, true, true);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Top-level rows are the children of the summary's root record in
								// this backup.
								final ArrayList<Pair<MBDB.Record,String>> roots = fileFilter.computeChildrenFor(summary.getRoot(), did);

								myWindow.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										try {
											if(roots != null)
											{
												// Storing the roots on the tree is what the SetData
												// handler reads for top-level items; setting the
												// count starts lazy filling.
												myFileTree.setData(roots);
												myFileTree.setItemCount(roots.size());
												myFileTree.layout(true);
												theForm.layout(true);
												// These weights show the tree and hide the browser;
												// browserFile is cleared so Save uses the tree path.
												theForm.setWeights(new int[] {30,30,40,0});
												browserFile = null;

												saveButton.setEnabled(!isTrial);
											} else {
												// The error page ends with dbb_filetree_error.html,
												// which the location listener allows to load in
												// place.
												displayUrlInBrowser("http://tools.example/dbb_filetree_error.html",false);
											}
											
											loading.close();
											loading.dispose();
										}catch (Exception ex) {
											throw new RuntimeException(ex);
										}
									}
								});
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					}).start();
				}
			} catch (Exception ex) {
				System.out.println("Caught at file tree selected");
				throw new RuntimeException(ex);
			}
		}
	}

	///////Various helpful helpers

	protected String getSavePath(String nameToSet) {

		String path = (String) Preferences.getPreferenceItem("saveLocation", System.getProperty("user.home"));

		FileDialog fd = new FileDialog(myWindow, SWT.NULL | SWT.SAVE);
		fd.setOverwrite(true);
		fd.setFilterPath(path);
		fd.setFileName(nameToSet);
		String open = fd.open();
		Preferences.setPreferenceItem("saveLocation",fd.getFilterPath());
		return open;
	}

	/**
	 * Writes the document start, optional jQuery Mobile CSS, jQuery, then jQuery Mobile (which
	 * needs jQuery loaded first), footer CSS and a script, then closes the head and opens two
	 * divs. Callers must close those divs and the body, as getTrialOnly does.
	 */
	private void writeHTMLHeaders(BufferedWriter writer, boolean jqueryMobile) throws Exception {
		writeHTMLDocHeader(writer);

		if (jqueryMobile)
			writer.write("<link rel=\"stylesheet\" href=\"https://ajax.aspnetcdn.com/ajax/jquery.mobile/1.1.0/jquery.mobile-1.1.0.min.css\" />");

		//jquery
		writer.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7.1/jquery.min.js\"></script>\n");
		if (jqueryMobile)
			writer.write("<script src=\"https://ajax.aspnetcdn.com/ajax/jquery.mobile/1.1.0/jquery.mobile-1.1.0.min.js\"></script>");

		writeFloatingFooterHeader(writer);

		// After the DOM is ready, each delayedsrc value is copied into src, so those images load
		// only after the page has been parsed.
		writer.write("<script>$(document).ready(function() { $('img[delayedsrc]').each(function(){$(this).attr('src', $(this).attr('delayedsrc')); }); })</script>");
		writer.write("<style type=\"text/css\">  <!-- /* Credits: BitRepository.com */   /* Pagination DIV */ #pg { margin:0;  background-color: #FFFFFF;  text-align: center; font-size: 10px;  margin-bottom: 5px; border-radius:0; -webkit-border-radius:0; -moz-border-radius:0; padding: 10px; }  /* Pagination Link */  #pg a { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #dddddd; padding: 3px; -webkit-border-radius: 3px; display:inline;  width:auto;  }  #pg a:hover { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #A7A7A7; background-color: white; padding: 3px; -webkit-border-radius: 3px; }  /* Pagination Current Page */  #pg a.current { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #336699; background-color: #F5F7FA; padding: 3px; -webkit-border-radius: 3px; }  /* Pagination Disabled Page */  #pg span.disabled { font-size: 10px; text-decoration: none; color: #C6C7C7; border: 1px solid #C6C7C7; background-color: white; padding: 3px; -webkit-border-radius: 3px; // Rounds the corners; Works for Mozilla only } --> </style>");
		writer.write("<style type=\"text/css\"> body {font-family:arial, sans-serif;} </style>");
		writer.write("</head><body>");
		writer.write("<div data-role=\"page\" data-theme=\"d\" data-ajax=\"false\">"+
				"<div data-role=\"content\" class=\"ui-content\" role=\"main\">");
	}

	/**
	 * Declares UTF-8, matching the writer encoding used in getTrialOnly.
	 */
	private void writeHTMLDocHeader(BufferedWriter writer) throws IOException {
		writer.write("<!DOCTYPE html><head>");
		writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
	}

	/**
	 * The footer is fixed to the bottom and starts hidden (display:none) until showFloatingFooter
	 * runs.
	 */
	private void writeFloatingFooterHeader(BufferedWriter writer) throws IOException {
		//		IE6 doesn't support fixed. also can't support transparency anyway.
		writer.write("<style type=\"text/css\">"+
				"#footer { position:fixed;"+
				"left:0px;"+
				"bottom:0px;"+
				"width:100%;"+
				"background:#ededed;"+
				"border-top-style: solid;"+
				"border-top-color: darkgray;"+
				"border-top-width: 1px;"+
				"font-size: small;"+
				" display:none;"+
				"}"+
				"/* IE 6 */"+
				"* html #footer {"+
				"position:absolute;"+
				"top:expression((0-(footer.offsetHeight)+(document.documentElement.clientHeight ? document.documentElement.clientHeight : document.body.clientHeight)+(ignoreMe = document.documentElement.scrollTop ? document.documentElement.scrollTop : document.body.scrollTop))+'px');"+
				"}"+
		"</style>");
	}

	/**
	 * Relies on the loaded page having jQuery and a #footer element.
	 */
	private void showFloatingFooter() {
		mySpecialBrowser.execute("$('#footer').show();");
	}

	/**
	 * Path of a temp copy of the export button image, created on the first footer write and reused
	 * afterwards; the file is deleted when the JVM exits.
	 */
	String exportButtonLoc = null;
	private void writeFloatingFooter(BufferedWriter writer,
			String itemDescription, String showCount, int totalCount, String udid, String name) throws IOException {
		if (exportButtonLoc==null) {
			InputStream exportbutt = Util.class.getResourceAsStream("res/exportButton.png");
			File f = File.createTempFile("export", ".png");
			f.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(f);
			PDB.copyFileStreams(exportbutt, fos);
			exportbutt.close();
			fos.close();
			exportButtonLoc = f.getAbsolutePath();
		}
		writer.write("<div id=\"footer\">" +
				" <div style=\"margin:15px;\">"+
				"<table style=\"border:0px; font-weight:bold; \">"+
				"<tr>"+
				"<td>");
		
		boolean trialLimited = false;
		if (Registration.isPerDeviceTrial()) {
			writer.write("This free trial enables you to see only your first "+showCount+" "+
					itemDescription+". Please upgrade to the full version "+
					"to view and export all "+totalCount+" of your "+itemDescription+".");
			trialLimited = true;
		} else if (Registration.isTrialForUDID(udid)) {
			// The UDID is written as the last path segment so the location listener can take the
			// text after the last slash.
			writer.write("<a href=\"upgrade://"); 
			writer.write(udid);
			writer.write("\">");
			writer.write("This free trial enables you to see only your first "+showCount+" "+
					itemDescription+". Click here to activate "+name +" to view and export all "
					+ totalCount+" of your "+itemDescription+".");
			writer.write("</a>");
			trialLimited = true;
		} else {
			writer.write("Press export to save your "+totalCount+" "+
					itemDescription+" to your computer.");
		}
		writer.write("</td>"+
				"<td style=\"vertical-align:middle; align:right;\">");
		if (trialLimited) {
			writer.write("<img style=\"margin-left:50px; opacity:0.4; filter:alpha(opacity=40);\" src=\"");
			writer.write(Util.imgSrcUrl(exportButtonLoc));
			writer.write("\"/>");
		} else {
			writer.write("<a href=\"export://footer\">");
			writer.write("<img style=\"margin-left:50px;\" src=\"");
			writer.write(Util.imgSrcUrl(exportButtonLoc));
			writer.write("\"/></a>");
		}
		writer.write( 
				"</td>"+
				"</tr>"+
				"</table>"+
				"</div>"+
		"</div>");
		// The spacer keeps the fixed footer from covering the end of the content.
		writer.write("<div style=\"height:100px\">&nbsp;</div>");
	}
	/**
	 * Builds a one-message page with the mobile headers, closes the divs that writeHTMLHeaders
	 * opened, and writes it as a UTF-8 temp file deleted at JVM exit.
	 */
	private File getTrialOnly() throws Exception {
		File f = File.createTempFile("trial", ".html");
		f.deleteOnExit();
		BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(f), Charset.forName("UTF-8")));
		writeHTMLHeaders(writer, true);
		writer.write("This feature is available in the full version of Sample Phone Explorer only. Please register by pressing Register the button above!");
		writer.write("</div></div></body></html>");
		writer.close();
		return f;
	}

	/////HTML-SPECIFIC helpers

	public static String getPhoneSuffix(String phone) {
		// Returns "" for null and returns addresses containing '@' unchanged. Otherwise it
		// collects digits from the end; once six are collected and another character remains, it
		// prefixes "%" and stops. For example, "+1 (555) 123-4567" gives "%234567", while "234567"
		// runs out of characters first and gives "234567".
		if (phone==null) return "";
		if (phone.indexOf('@')>=0) return phone;
		String result = "";
		for (int i=phone.length()-1;i>=0;i--) {
			if (result.length()==6) {
				result="%"+result;
				break;
			}
			char c = phone.charAt(i);
			if (Character.isDigit(c))
				result = c + result; 
		}
		return result;
	}

	/**
	 * True only for a non-null, non-empty string; whitespace counts as useful.
	 */
	public static boolean isUsefulString(String string) {
		return string!=null && string.length()>0;
	}

	/**
	 * Joins first and last with a space and puts the company in parentheses when a name part came
	 * before. For example, ("A", "B", "C", x) gives "A B (C)", ("", "", "C", x) gives "C", and all
	 * empty gives x.
	 */
	private String formatDisplayName(String first, String last, String company,
			String name) {
		boolean prior = false;
		String result = "";
		if (isUsefulString(first)) {
			result = first;
			prior = true;
		}
		if (isUsefulString(last)) {
			result += (prior?" ":"")+last;
			prior = true;
		}
		if (isUsefulString(company)) {
			result += (prior?" (":"")+company+(prior?")":"");
			prior = true;
		}
		if (!prior) return name;
		return result;
	}
	/**
	 * Page JavaScript calls bbGenerateThumbnail(domain, path), and the thumbnail is looked up in
	 * the backup selected at that moment; with no selection, getSelectedUDID shows its dialog and
	 * -1 is passed on.
	 */
	class GenerateThumbnailFunction extends BrowserFunction {
		GenerateThumbnailFunction(Browser browser, String name) {
			super(browser, name);
		}
		public Object function (Object [] arguments) {
			String domain = (String)arguments[0];
			String path = (String)arguments[1];
			Long curDID = getSelectedUDID();
			return fileFilter.getThumbnailImage(curDID, domain, path);
		}
	}
	/**
	 * Assigned in setupToolbar; the location listener calls it for export links, so the toolbar
	 * has to be set up first.
	 */
	Listener saveIt;
	
}
