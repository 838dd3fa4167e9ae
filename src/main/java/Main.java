/*
 * Runs the desktop application: it chooses a backup file filter, an optional database (PDB) and a
 * main window from Kind.softwareKind, then shows a loading dialog. Backups load on a worker thread
 * while the constructor pumps SWT events on the UI thread. The worker hands its UI work back with
 * asyncExec, in order: refresh from the database, show the window, then a final suggestion once
 * loading has succeeded. After the main shell is disposed, preferences are saved and the display
 * is disposed. Static helpers build modal message dialogs, run the crash reporter, hook the macOS
 * application menu and load per-product icons.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Constructing an instance runs the whole application lifecycle, and the constructor returns only
 * after the UI has shut down.
 */
public class Main
{
	/**
	 * Obtained at the start of the constructor and disposed at its end; the worker thread uses it
	 * only to post work to the UI thread.
	 */
	Display display;

	/**
	 * Assigned on the UI thread but read and updated from the loader thread; the loader sets it to
	 * null after an OutOfMemoryError.
	 */
	Splitter mainWindow;
	
	/**
	 * Filled in the constructor before any dialog can appear, because dialogIt passes it to every
	 * dialog shell.
	 */
	static Image[] icons;
	
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_FILE = false;
	
	public static final boolean REMOVALS_FOR_EL_CAP = true;
	/**
	 * Cleared by check_webkit whenever any command-line argument is present.
	 */
	public static boolean USE_WEBKIT = true;
	
	public static final boolean CLEAR_DATA = false;

	public static final boolean SYNC_MOTION = false;
	
	/**
	 * Opens a standalone window holding a WebKit browser and runs its own event loop until the
	 * window closes; if the browser cannot be created, it prints the SWTError and disposes the
	 * display.
	 */
	public static void webkitBrowserCheck(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setText("WebKit");
	    Browser browser;
		try {
			browser = new Browser(shell, SWT.WEBKIT);
		} catch (SWTError e) {
			System.out.println("Could not instantiate Browser: " + e.getMessage());
			display.dispose();
			return;
		}
		shell.open();
		browser.setUrl("http://webkit.org");
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose();
	}
	
	/**
	 * Only the argument count matters, not the values: with one argument it prints "Not using
	 * webkit: 1" and turns USE_WEBKIT off.
	 */
	public static void check_webkit(String[] args)
	{
		if ((args.length > 0))
		{
			
			System.out.println("Not using webkit: " + args.length);
			USE_WEBKIT = false;
		}
	}
	
	public static void setup_logfiles()
	{	
	}

	/**
	 * Writes runtime, memory, class path, library path and SWT platform details to standard
	 * output, followed by each argument on its own line.
	 */
	public static void print_system_information(String[] args)
	{
		System.out.println("Running on " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + " -- Java version " + System.getProperty("java.version"));
		System.out.println(System.getProperty("java.home"));
		System.out.print("Class path: ");
		System.out.println(System.getProperty("java.class.path"));

		final Thread t = Thread.currentThread();

		System.out.println("mainthread: " + t.getName() + " " + t.getId() + " " + t);
		
		System.out.println("Using webkit: " + USE_WEBKIT);

		for (String arg : args) System.out.println(arg);

		System.out.println("Total JVM memory upon launch: " + Runtime.getRuntime().totalMemory() + "\nMaximum JVM memory: " + Runtime.getRuntime().maxMemory());
		
		System.out.println(Util.getVersionString());
		
		System.out.println("java.library.path: " + System.getProperty("java.library.path"));
		System.out.println("sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));
		
		System.out.println("swt platform: " + SWT.getPlatform());
		System.out.println("swt version: " + SWT.getVersion());
	}

	/**
	 * A JVM shutdown hook also runs on System.exit, which this class calls from several paths, so
	 * standard output and PDB output are flushed on those exits as well.
	 */
	public static void flush_log_on_shutdown()
	{
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run() {
				System.out.println("Shut down hook");
				System.out.flush();

				PDB.flushOut();
			}
		}
		);

		System.out.println("Shutdown hook attached");
	}

	/**
	 * The webkit flag must be set before Main is constructed; a Throwable that escapes the
	 * constructor is printed and main returns.
	 */
	public static void main(String[] args)
	{
		check_webkit(args);

		setup_logfiles();

		try
		{
			new Main();
		}
		catch (Throwable t)
		{
			System.out.println("crash during main construction "+t);
			t.printStackTrace();
		}
	}

	public Main()
	{
		try
		{
			// Loading the native SWT library fails here with UnsatisfiedLinkError, and the process
			// then exits with status 0.
			display = Display.getDefault();
		}catch (UnsatisfiedLinkError e)
		{
			System.out.println("unsatisfied link error: " +e);
			System.exit(0);
		}
		icons = getIcons(display);
		PDB lpdb = null;
		BackupFileFilter filter = null;

		try
		{
			// Only VOICEMAIL and the default case create a database object, and it also serves as
			// the file filter; every other kind leaves lpdb null, so later database steps are
			// skipped.
			switch (Kind.softwareKind)
			{
			case VOICEMAIL: filter = lpdb = new PDBVM(); break;
			case TMATTACH: filter = new ScavengerFileFilter(); break;
			case SCAVENGER: filter = new ScavengerFileFilter(); break;
			case ADDRESSBOOK: filter = new ScavengerFileFilter(); break;
			case WHATSAPP: filter = new WhatsAppFileFilter(); break;
			default: filter = lpdb = new PDB(); break;
			}
		}
		catch (Exception e)
		{
			// With doAsync false the crash reporter runs its own loop and then exits the process,
			// so construction does not continue after this failure.
			runCrashReporter(display, e, false);
		}

		// final copies for use by the loader thread
		final PDB pdb = lpdb;
		final BackupFileFilter fileFilter = filter;

		// A null filter ends the process in the same way, through the synchronous crash reporter.
		if (fileFilter == null)
			runCrashReporter(display, new Exception("Unexpected null file filter"), false);

		try
		{
			switch (Kind.softwareKind)
			{
			case VOICEMAIL:
				mainWindow = new SplitterVM(display);
				break;
			case TMATTACH:
			case ADDRESSBOOK:
			case SCAVENGER:
			case WHATSAPP:
				mainWindow = new ScavengerUI(display);
				break;
				case TEXTMESSAGE: mainWindow = new Splitter(display); break;
			}
			
			// The dialog is opened on the UI thread before the worker starts, so the worker can
			// report progress into it.
			final LoadingDialog loadingDialog = new LoadingDialog(display);
			loadingDialog.show();

			final BackupLoader loader = new BackupLoader(loadingDialog);

			final Shell shell = mainWindow.getShell();

			setup_osx_listeners(display, mainWindow);
			
			// The worker does the slow loading while the loop further down keeps the UI
			// responsive; changes to widgets go back to the UI thread through display.asyncExec.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean loaded = false;

					try
					{
						// The one-time cleanup runs only when a database exists and the marker
						// file is absent; nastyDBCleanup40Runner writes that same file name in the
						// same directory.
						if (pdb != null && !new File(PDB.decipherAppDir, "cleanupdtm.dat").exists())
							nastyDBCleanup40Runner(loadingDialog, pdb);
						loader.loadBackups(fileFilter);
						
						// Set immediately after loadBackups, so the finally block posts its
						// suggestion whenever loading succeeded, even if a later step throws.
						loaded = true;
						
						if (pdb != null)
							mainWindow.updateWithPDB(pdb);
						
						mainWindow.updateWithDeviceInfo(fileFilter);

						LoadingDialog.appendProgress(3);
						
						LoadingDialog.appendProgress(3);
						
						// The refresh touches widgets, so it runs on the UI thread; a checked
						// exception is wrapped so it can leave run() and surface from
						// readAndDispatch into the catch around the main loop.
						display.asyncExec(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									mainWindow.refreshAllFromPDB();

									
								}catch (Exception ex)
								{
									throw new RuntimeException(ex);
								}
							}
						});

						// This runs once the refresh is queued, without waiting for it to execute.
						loadingDialog.appendText("Done.");
						loadingDialog.jumpToDone();
						
						// asyncExec runnables execute in the order they are posted, so the window
						// is shown and the update check runs only after the refresh.
						display.asyncExec(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									mainWindow.show();
									
									Util.doUpdateCheck(false, false, mainWindow.getShell());
								}catch (Throwable t)
								{
									runCrashReporter(display, t);
								}
							}
						});
					}
					catch (Throwable t)
					{
						// Dropping the window reference makes the finally block see null and post
						// nothing.
						if (t instanceof OutOfMemoryError)
						{
							mainWindow = null;
						}

						runCrashReporter(display, t);
					}
					finally
					{
						// mainWindow is null here after an OutOfMemoryError, and no suggestion is posted
						if (loaded && mainWindow != null)
						{
							// The shell may already be disposed when this runnable executes, so it
							// checks before calling doLikeSuggest.
							mainWindow.getShell().getDisplay().asyncExec(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{	
										if (!mainWindow.getShell().isDisposed())
											Util.doLikeSuggest();
									}
									catch (Throwable t)
									{
										runCrashReporter(display, t);
									}
								}
							});
						}
					}
				}
			}
					).start();

			// Every runnable posted by the worker executes inside this loop; it ends when the main
			// shell is disposed.
			while(!shell.isDisposed())
			{
				if (!display.readAndDispatch())
					display.sleep();
			}

		}
		catch (Throwable t)
		{
			System.out.println("caught in main loop: "+t);
			t.printStackTrace();

			runCrashReporter(display, t);
		}

		// This is reached after the loop ends, whether it finished normally or a throwable was
		// caught.
		try
		{
			Preferences.savePreferencesInfo();
		}
		catch (Throwable t)
		{
			System.out.println("caught for main preference save: "+t);
			t.printStackTrace();

			runCrashReporter(display, t);
		}

		display.dispose();
	}

	public static void runCrashReporter(Display display, Throwable t)
	{
		runCrashReporter(display, t, true);
	}

	/**
	 * With doAsync true the report is posted to the UI thread, runs a nested event loop until the
	 * reporter closes, and then returns. With false it runs on the calling thread, which must be
	 * the display's thread, and exits the process with status 0.
	 */
	public static void runCrashReporter(final Display display, final Throwable t, boolean doAsync)
	{
		if (doAsync)
		{
			display.asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					CrashReporter cr = new CrashReporter(display, t);
					cr.show();
					Shell shell = cr.getShell();

					while(!shell.isDisposed())
					{
						if (!display.readAndDispatch())
							display.sleep();
					}
				}
			}
			);
		}
		else
		{
			CrashReporter cr = new CrashReporter(display, t);
			cr.show();
			Shell shell = cr.getShell();

			while(!shell.isDisposed())
			{
				if (!display.readAndDispatch())
					display.sleep();
			}

			System.exit(0);
		}
	}

	/**
	 * Does nothing unless running on a Mac. Quit saves preferences itself because System.exit
	 * skips the save the constructor performs after its loop.
	 */
	public static void setup_osx_listeners(final Display display, final Splitter mainWindow)
	{
		if (Util.isMac())
		{
			Listener listenerQuit = new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					// "Quit" menu item
					Preferences.savePreferencesInfo(); //for osx quits
					System.exit(0);
				}
			};

			Listener listenerAbout = new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					about(display);
				}
			};
			
			Listener listenerPrefs = new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					preferences(display, mainWindow);
				}
			};

			CocoaUIEnhancer enhancer;
			
			switch (Kind.softwareKind)
			{
				case VOICEMAIL:
					enhancer = new CocoaUIEnhancer("Acme VoiceMail");
					break;
				case SCAVENGER:
					enhancer = new CocoaUIEnhancer("Acme BackupBrowser");
				case ADDRESSBOOK:
					enhancer = new CocoaUIEnhancer(Util.getProductName());
				default:
					enhancer = new CocoaUIEnhancer(Util.getProductName());
			}

			enhancer.hookApplicationMenu(display, listenerQuit, listenerAbout, listenerPrefs);
		}
	}

	/**
	 * Callback for dialogIt buttons: for Ok it runs after the dialog closes, and for the help
	 * button it runs with the dialog still open.
	 */
	public static interface DialogResponder
	{
		public void okPressed();
	}

	public boolean quit()
	{
		System.exit(0);

		return true;
	}
	
	/**
	 * The main window handles the request first; if there is no window or triggerPreferences
	 * returns false, a plain message dialog is shown instead.
	 */
	public static void preferences(Display display, Splitter mainWindow)
	{
		boolean handled = false;
		
		if (mainWindow != null)
			handled = mainWindow.triggerPreferences();
		
		if (!handled)
			dialogIt("There are currently no preferences!", "Preferences", display, null);
	}

	/**
	 * Searches only the shell's direct children and returns the first ProgressBar, or null. A
	 * dialogIt shell created with showProgressBar has exactly one.
	 */
	public static ProgressBar fetchPBFromLoading(Shell shell)
	{
		Control[] cs = shell.getChildren();

		for (int i = 0; i < cs.length; i++)
		{
			if (cs[i] instanceof ProgressBar)
				return (ProgressBar)cs[i];
		}

		return null;
	}

	/**
	 * Returns the first direct Text child, or null; for a dialogIt shell this is the read-only
	 * body text.
	 */
	public static Text fetchTextFromLoading(Shell shell)
	{
		Control[] cs = shell.getChildren();

		for (int i = 0; i < cs.length; i++)
		{
			if (cs[i] instanceof Text)
				return (Text)cs[i];
		}

		return null;
	}
	
	/**
	 * Each shorter overload fills in defaults and delegates: no responder, no progress bar, width
	 * and height 0 (default size), and no help button.
	 */
	public static Shell dialogIt(String body, String title, Display display, Shell parent)
	{
		return dialogIt(body, title, display, null, parent);
	}
	
	public static Shell dialogIt(String body, String title, Display display, DialogResponder responder, Shell parent)
	{
		return dialogIt(body, title, display, responder, parent, false, false);
	}
	
	public static Shell dialogIt(String body, String title, Display display, DialogResponder responder, DialogResponder helpResponder, Shell parent)
	{
		return dialogIt(body, title, display, responder, parent, false, false, 0, 0, helpResponder);
	}
	
	public static Shell dialogIt(String body, String title, Display display, DialogResponder responder, Shell parent, boolean showProgressBar, boolean unknownProgress)
	{
		return dialogIt(body, title, display, responder, parent, showProgressBar, unknownProgress, 0, 0);
	}
	
	public static Shell dialogIt(String body, String title, Display display, DialogResponder responder, Shell parent, boolean showProgressBar, boolean unknownProgress, int width, int height)
	{
		return dialogIt(body, title, display, responder, parent, showProgressBar, unknownProgress, width, height, null);
	}
	
	/**
	 * Created once by the first dialog from that dialog's default font, then reused by every later
	 * dialog body.
	 */
	private static Font dialogBodyFont;

	/**
	 * Builds a primary-modal shell with a two-column grid: a blank spacer row, an icon on the left
	 * spanning two rows, and the body text on the right, followed by either a progress bar or the
	 * buttons. It returns the opened shell without running an event loop.
	 */
	public static Shell dialogIt(String body, String title, Display display, final DialogResponder responder, Shell parent, boolean showProgressBar, boolean unknownProgress, int width, int height, final DialogResponder helpResponder)
	{
		// At least one of display and parent must be non-null, because the fallback calls
		// parent.getDisplay().
		if (display == null)
			display = parent.getDisplay();
		
		if (display == null)
		{
			System.out.println("display is null! " + parent);
			throw new RuntimeException("theDisplay is still null! parent:" + parent);
		}

		// The default size is 450 wide by 200 high on a Mac and 250 high elsewhere; the same
		// rectangle also supplies the position used below.
		Rectangle size = Util.calculateWindowLocation(parent, display, 450, Util.isMac() ? 200 : 250);
		
		final Shell prefWindow;
		
		// When a parent is given, the dialog is created as its child shell and is modal to it.
		if (parent == null)
			prefWindow = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		else
			prefWindow = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);

		prefWindow.setText(title);
		prefWindow.setSize(size.width, size.height);
		GridLayout dbLayout = new GridLayout();
		
		dbLayout.numColumns = 2;

		prefWindow.setLayout(dbLayout);

		prefWindow.setImages(icons);

		int textAlign = SWT.LEFT;

		{

			Label blank = new Label(prefWindow, SWT.NONE);
			GridData bgd = new GridData();
			bgd.horizontalSpan = 2;
			blank.setLayoutData(bgd);

		}
		Label icon = new Label(prefWindow, SWT.NONE);
		{

			// Kinds with no case here, such as BATTERY, get an icon label with no image.
			switch (Kind.softwareKind)
			{
				case VOICEMAIL:
					icon.setImage(Util.loadImage(display, "res/dialog_icon_vm.png"));
					break;
				case TMATTACH:
				case TEXTMESSAGE:
					icon.setImage(Util.loadImage(display, "res/dialog_icon.png"));
					break;
				case SCAVENGER:
					icon.setImage(Util.loadImage(display, "res/dialog_icon_bb.png"));
					break;
				case ADDRESSBOOK:
					icon.setImage(Util.loadImage(display, "res/dialog_icon_cb.png"));
					break;
				case WHATSAPP:
					icon.setImage(Util.loadImage(display, "res/dialog_icon_wa.png"));
					break;
				case REPAIR:
					icon.setImage(Util.loadImage(display, "res/dialog_icon_br.png"));
					break;
				case CLEANER:
				case ACTIVITY:
					icon.setImage(Util.loadImage(display, "res/dialog_icon_pc.png"));
					break;
			}

			GridData gd = new GridData();
			gd.verticalAlignment = GridData.BEGINNING;
			gd.grabExcessVerticalSpace = true;
			gd.grabExcessHorizontalSpace = false;
			gd.horizontalAlignment = GridData.FILL;
			gd.horizontalSpan = 1;
			gd.verticalSpan = 2;
			gd.widthHint = 100;
			icon.setLayoutData(gd);

		}

		Text bodyText = new Text(prefWindow, SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | textAlign);

		bodyText.append(body);

		// The body font copies the text's default font with its height set to 14 on a Mac and 12
		// elsewhere.
		if (dialogBodyFont == null)
		{
			if (Util.isMac())
			{
				FontData[] fd = bodyText.getFont().getFontData();
				for (int i = 0; i < fd.length; i++)
				{
					fd[i].setHeight(14);
				}
				
				dialogBodyFont = new Font(display, fd);
			}
			else
			{
				FontData[] fd = bodyText.getFont().getFontData();
				for (int i = 0; i < fd.length; i++)
				{
					fd[i].setHeight(12);
				}
				
				dialogBodyFont = new Font(display, fd);
			}
		}
		
		bodyText.setFont(dialogBodyFont);

		GridData bodyTextData = new GridData();
		bodyTextData.verticalAlignment = GridData.FILL;
		bodyTextData.grabExcessVerticalSpace = true;
		bodyTextData.horizontalAlignment = GridData.FILL;
		bodyTextData.horizontalSpan = 1;
		bodyTextData.verticalSpan = 2;
		bodyTextData.grabExcessHorizontalSpace = true;
		bodyText.setLayoutData(bodyTextData);

		// A read-only text with the widget background looks like a label but still wraps and
		// scrolls.
		bodyText.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		bodyText.setEditable(false);
		
		if (showProgressBar)
		{
			// A determinate bar (style NONE) can be found later with fetchPBFromLoading and
			// updated. No Ok button is created in this branch, so the caller must close the shell.
			ProgressBar pb = new ProgressBar(prefWindow, (unknownProgress) ? SWT.INDETERMINATE : SWT.NONE);
			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			gd.horizontalSpan = 2;
			pb.setLayoutData(gd);
		}
		else
		{
			Button okButton = new Button(prefWindow, SWT.PUSH);

			okButton.setText("    Ok    ");

			okButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent ev)
				{
					// The window is closed first, so the responder runs after the dialog is gone.
					prefWindow.close();

					if (responder != null)
						responder.okPressed();
				}
			}
					);

			okButton.forceFocus();

			GridData okButtonData = new GridData();
			okButtonData.horizontalSpan = 1;
			// Without a help button, Ok spans both columns and is right-aligned; with one, Ok
			// fills the first column and the help button sits at the end of the second.
			if (helpResponder == null)
			{
				okButtonData.horizontalSpan = 2;
				okButtonData.horizontalAlignment = SWT.RIGHT;
			}
			else
			{
				okButtonData.horizontalAlignment = GridData.FILL;
			}
			okButton.setLayoutData(okButtonData);

			if (helpResponder != null)
			{
				Button helpButton = new Button(prefWindow, SWT.PUSH);

				helpButton.setText("  More about Activations  ");

				helpButton.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent ev)
					{
						helpResponder.okPressed();
					}
				}
						);

				GridData helpButtonData = new GridData();
				helpButtonData.horizontalAlignment = GridData.END;
				helpButtonData.horizontalSpan = 1;
				helpButton.setLayoutData(helpButtonData);
			}
		}

		// pack lays out the children, and the size is then overridden: a width of 0 selects the
		// default size whatever the height. For example, width 0 with height 300 on a Mac still
		// gives 450 by 200.
		prefWindow.pack();
		
		if (width == 0)
			prefWindow.setSize(size.width, size.height);
		else
			prefWindow.setSize(width, height);
		
		prefWindow.setLocation(size.x, size.y);

		// If open throws an SWTException, it is printed and the shell is still returned.
		try
		{
			prefWindow.open();
		}
		catch (SWTException e)
		{
			System.out.println(e);
			e.printStackTrace();
		}

		return prefWindow;
	}

	public static void about(Display display)
	{
		switch (Kind.softwareKind)
		{
		case VOICEMAIL:
			dialogIt("Acme VoiceMail\nCopyright 2015 Example Softworks, LLC.\nhttps://tools.example\ninfo@tools.example", "About", display, null);
			break;
			case SCAVENGER:
				dialogIt("Acme BackupBrowser\nCopyright 2015 Example Softworks, LLC.\nhttps://tools.example\ninfo@tools.example", "About", display, null);
				break;
			case ADDRESSBOOK:
				dialogIt("Acme Contact Browser\nCopyright 2015 Example Softworks, LLC.\nhttps://tools.example\ninfo@tools.example", "About", display, null);
				break;
			case WHATSAPP:
				dialogIt("Acme WhatsApp\nCopyright 2015 Example Softworks, LLC.\nhttps://tools.example\ninfo@tools.example", "About", display, null);
				break;
			case TEXTMESSAGE:
				dialogIt("Acme TextMessage\nCopyright 2015 Example Softworks, LLC.\nhttps://tools.example\ninfo@tools.example", "About", display, null);
				break;
			default:
				dialogIt("Copyright 2015 Example Softworks, LLC.\nhttps://tools.example\ninfo@tools.example", "About", display, null);
				break;
		}
	}

	/**
	 * Acts only for TEXTMESSAGE. It copies the database to db_backup.sqlite, writes the marker
	 * with the current time in milliseconds and then runs the cleanup. Because the marker is
	 * written first, the cleanup is not attempted again even if it fails. When no database file
	 * exists, no marker is written and the check repeats on the next launch.
	 */
	public void nastyDBCleanup40Runner(LoadingDialog loadingDialog, PDB pdb)
	{
		switch (Kind.softwareKind)
		{
		case TEXTMESSAGE:
			break;
		default:
			return;
		}
		
		try
		{
			File cleanupMarkerFile = new File(PDB.decipherAppDir + File.separator + "cleanupdtm" + ".dat");

			File dbFile = PDB.dbFile();

			if (dbFile.exists())
			{
				loadingDialog.appendText("Updating database... this will only happen once.");

				PDB.copyFile(dbFile, new File(PDB.decipherAppDir + File.separator + "db_backup.sqlite"));

				loadingDialog.appendText("Wrote db backup file.");

				PrintWriter pw = new PrintWriter(cleanupMarkerFile);
				
				pw.println(new Date().getTime());
				
				pw.close();
				
				pdb.nastyDBCleanup40();
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * Returns 16, 32 and 128 pixel icons for the kind; TMATTACH shares files with TEXTMESSAGE, and
	 * BATTERY shares them with REPAIR. It is called before the constructor's try blocks, so the
	 * exception for an unlisted kind reaches main's catch.
	 */
	public static Image[] getIcons(Display display)
	{
		switch (Kind.softwareKind)
		{
		case VOICEMAIL: {
			return new Image[]{
					Util.loadImage(display, "res/vm_icon16.png"),
					Util.loadImage(display, "res/vm_icon32.png"),
					Util.loadImage(display, "res/vm_icon128.png"),
			};
		}
		case TMATTACH:
		case TEXTMESSAGE: {
			return new Image[]{
					Util.loadImage(display, "res/icon16.png"),
					Util.loadImage(display, "res/icon32.png"),
					Util.loadImage(display, "res/icon128.png"),
			};
		}
		case SCAVENGER: {
			return new Image[]{
					Util.loadImage(display, "res/bb_icon16.png"),
					Util.loadImage(display, "res/bb_icon32.png"),
					Util.loadImage(display, "res/bb_icon128.png"),
			};
		}
		case ADDRESSBOOK: {
			return new Image[]{
					Util.loadImage(display, "res/cb_icon16.png"),
					Util.loadImage(display, "res/cb_icon32.png"),
					Util.loadImage(display, "res/cb_icon128.png"),
			};
		}
		case WHATSAPP: {
			return new Image[]{
					Util.loadImage(display, "res/wa_icon16.png"),
					Util.loadImage(display, "res/wa_icon32.png"),
					Util.loadImage(display, "res/wa_icon128.png"),
			};
		}
		case REPAIR: {
			return new Image[]{
					Util.loadImage(display, "res/br_icon16.png"),
					Util.loadImage(display, "res/br_icon32.png"),
					Util.loadImage(display, "res/br_icon128.png"),
			};
		}
		case CLEANER: {
			return new Image[]{
					Util.loadImage(display, "res/pc_icon16.png"),
					Util.loadImage(display, "res/pc_icon32.png"),
					Util.loadImage(display, "res/pc_icon128.png"),
			};
		}
		case ACTIVITY: {
			return new Image[]{
					Util.loadImage(display, "res/at_icon16.png"),
					Util.loadImage(display, "res/at_icon32.png"),
					Util.loadImage(display, "res/at_icon128.png"),
			};
		}
		case BATTERY: {
			return new Image[]{
					Util.loadImage(display, "res/br_icon16.png"),
					Util.loadImage(display, "res/br_icon32.png"),
					Util.loadImage(display, "res/br_icon128.png"),
			};
		}
		}
		
		throw new RuntimeException("No icons for program!");
	}
}
