/*
 * Builds a standalone crash window that shows a localized intro and a read-only report, with two
 * buttons: one hands the report to the operating system as a mailto link, and the other copies it
 * to the clipboard. The constructor creates every widget first and then calls setupWithError,
 * which fills the report with system properties, version and licence state, memory figures and
 * each throwable in the cause chain. Closing the window ends the whole process. Callers open it
 * with show() and can poll isDisposed().
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CrashReporter
{
	public CrashReporter(Display d, Throwable e)
	{
		// This is the parent shell.
		myWindow = new Shell(d, SWT.CLOSE | SWT.TITLE | SWT.RESIZE);

		// The returned Rectangle supplies both the size and the position applied to the shell
		// below.
		Rectangle bounds = Util.calculateWindowLocation(null,
				d, 600, 400);
		res = Resources.getLocalizedStringsBundle();
		myWindow.setText(res.getString("CRASH_REPORTER_TITLE"));
		myWindow.setImages(Main.icons);
		myWindow.setSize(bounds.width, bounds.height);
		myWindow.setLocation(bounds.x, bounds.y);

		myWindow.setLayout(new GridLayout());

		// Closing this window terminates the JVM with status 0, rather than only disposing the
		// shell.
		myWindow.addListener(SWT.Close, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				System.exit(0);
			}
		});
		
		final Text introText = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP);
		// The read-only intro field gets the widget background colour, so it blends with the
		// window.
		introText.setBackground(d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		introText.append(res.getString("CRASH_REPORTER_INTRO"));
		
		myTextArea = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP
				| SWT.H_SCROLL | SWT.V_SCROLL);
		// Filling and grabbing in both directions gives the report area all the space the intro
		// and buttons leave over, including after a resize.
		GridData data = new GridData();
		data.verticalAlignment = SWT.FILL;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		myTextArea.setLayoutData(data);
		
		final Button send = new Button(myWindow, SWT.PUSH);
		send.setText(res.getString("CRASH_REPORTER_SUBMIT_BUTTON"));
		send.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Subject and text prefix come from keys already URL-encoded; only the report
					// text is encoded here, its spaces as %20 (a mailto body shows a '+' as is).
					String mailto = "mailto:"
							+ res.getString("CRASH_REPORTER_EMAIL_DEST")
							+ "?subject=" + res.getString("CRASH_REPORTER_EMAIL_SUBJECT_ENCODED") + "&body="
							+ res.getString("CRASH_REPORTER_EMAIL_TEXT_ENCODED")
							+ Util.encodeURIComponent(myTextArea.getText());

					String os = System.getProperty("os.name");
					// An os.name containing "Mac" or "mac" uses the open command; any other OS
					// name falls through to the rundll32 command.
					if(os.contains("Mac") || os.contains("mac"))
						Runtime.getRuntime().exec("open " + mailto);
					else
						Runtime.getRuntime().exec(
							"rundll32 url.dll,FileProtocolHandler " + mailto);
				} catch (Exception e)
				{
					// If building or launching the link throws, the submit button is disabled and
					// the exception is dropped, which leaves Copy as the way to get the report
					// out.
					send.setEnabled(false);
				}
			}
		});
		
		final Button copy = new Button(myWindow, SWT.PUSH);
		copy.setText(res.getString("CRASH_REPORTER_COPY_BUTTON"));
		copy.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// A new Clipboard is made on each click and disposed right after setContents, so
				// no clipboard handle is kept between clicks.
				Clipboard cb = new Clipboard(myWindow.getDisplay());
				String textData = myTextArea.getText();
				TextTransfer textTransfer = TextTransfer.getInstance();
				Transfer[] transfers = new Transfer[]{ textTransfer };
				Object[] data = new Object[]{ textData };
				cb.setContents(data, transfers);
				cb.dispose();
			}
		});
		
		// This call must come last, because it appends into myTextArea, which is created above.
		setupWithError(e);
	}

	/**
	 * Appends the intro and destination address, then OS, Java, version, licence, renderer and
	 * memory details, then one block per throwable in the cause chain, with blocks separated by
	 * blank lines.
	 */
	private void setupWithError(Throwable e)
	{
		myTextArea.append(res.getString("CRASH_REPORTER_EMAIL_INTRO")
				+ " " + res.getString("CRASH_REPORTER_EMAIL_DEST") + "\n\n");

		// Any Throwable raised while gathering environment details is swallowed, so the error
		// traces below are still written.
		try
		{
			myTextArea.append(System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch") + " -- "
				+ System.getProperty("java.home") + " -- "
				+ System.getProperty("java.version") + "\n\n");

			myTextArea.append(Util.getVersionString());
			myTextArea.append(Registration.isPerDeviceTrial() ? " Trial version\n\n"
					: " Full version " + Registration.getLicenseCode() + "\n\n");
			myTextArea.append(Main.USE_WEBKIT ? "Using webkit\n\n"
					: "Using IE\n\n");

			myTextArea.append("Free memory (bytes): " +
					Runtime.getRuntime().freeMemory() + "\n");
			long maxMemory = Runtime.getRuntime().maxMemory();
			// maxMemory returns Long.MAX_VALUE when the JVM has no limit, and that value is shown
			// as "no limit".
			myTextArea.append("Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory) + "\n");
			myTextArea.append("Total memory (bytes): " +
					Runtime.getRuntime().totalMemory() + "\n");
		}
		catch (Throwable t2) {}

		// For example, a RuntimeException wrapping an IOException gives two blocks;
		// printStackTrace already prints "Caused by" sections, so the inner trace appears twice.
		while (e != null)
		{
			String msg = e.getMessage();
			myTextArea.append(msg == null ? "No message from Java VM" : msg);
			myTextArea.append("\n\n");

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			myTextArea.append(sw.toString());

			e = e.getCause();
			if (e != null)
				myTextArea.append("\n\n");
		}
	}

	/**
	 * Checks if the window is disposed.
	 * 
	 * @return true if this window is disposed
	 */
	public boolean isDisposed()
	{
		return myWindow.isDisposed();
	}

	/**
	 * Brings up this window on the display.
	 */
	public void show()
	{
		myWindow.open();
	}

	/**
	 * Returns this window's shell. This should be used to bring up dialogs
	 * and alerts.
	 * 
	 * @return this window's shell
	 */
	public Shell getShell()
	{
		return myWindow;
	}
	
	private Shell myWindow;
	/**
	 * Assigned once in the constructor, and read by both button listeners and by setupWithError.
	 */
	private final Text myTextArea;
	/**
	 * Loaded in the constructor before any string lookup, and later used by the submit listener.
	 */
	private ResourceBundle res;
}
