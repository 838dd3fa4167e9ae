import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Splitter's base window under ScavengerUI (kind SCAVENGER, its own JVM): a backup's summaries are listed, the gallery
 *  loads its thumbnails, a gallery link keeps the page and another backup can be picked. */
public class SplitterScavengerTest
{
	static
	{
		// Set when the class loads, before the test builds any window; the property holds for the
		// whole JVM, which is why this test runs in a JVM of its own.
		System.setProperty("kind", "SCAVENGER");
	}

	@TempDir
	Path tmp;

	@Test
	void choosingABackupListsItsSummariesAndTheGalleryLoadsItsThumbnails() throws Exception
	{
		TestBackup.freshAppData();
		TestBackup b = new TestBackup(tmp.resolve("backup").toFile(), null);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", jpeg.toByteArray());
		b.write();
		TestBackup another = new TestBackup(tmp.resolve("backup2").toFile(), null);
		// A second UDID, so the two backups are separate entries in the backup list.
		another.udid = "fedcba9876543210fedcba9876543210fedcba98";
		another.write();
		Display display = TestBackup.display();
		ScavengerUI window = TestBackup.load(new ScavengerUI(display), new ScavengerFileFilter(), tmp.toString());
		// The row the load selected; with two backups, 1 - row below is the other one.
		int row = window.myBackupsList.getSelectionIndex();
		assertTrue(window.myBackupsList.getItem(row).getText().startsWith("Test iPhone\nBackup Date: "));
		assertTrue(window.myBackupsList.getItem(row).getData() instanceof Long);

		Table summaries = null;
		Browser browser = null;
		// The summary table and the browser are found as siblings of the backup list in its
		// SashForm; the summary table is the Table that is not the backup list.
		for (Control c : ((SashForm)window.myBackupsList.getParent()).getChildren())
			if (c instanceof Table && c != window.myBackupsList)
				summaries = (Table)c;
			else if (c instanceof Browser)
				browser = (Browser)c;
		// Effectively final copy, for use in the lambdas.
		Table list = summaries;
		TestBackup.until(display, () -> list.getItemCount() > 0);
		ArrayList<String> titles = new ArrayList<>();
		for (int i = 0; i < summaries.getItemCount(); i++)
			titles.add(summaries.getItem(i).getText());
		assertTrue(titles.contains("All Files"), titles.toString());

		// the gallery's thumbnail is made for the page once it has loaded
		TestBackup.select(summaries, titles.indexOf("Camera Roll Gallery"));
		Browser page = browser;
		// Gives an empty string when no thumbnail image is on the page yet, so the wait just keeps
		// polling.
		String thumbnail = "var i = document.querySelector('img[thmb-path]'); return i ? i.src : '';";
		TestBackup.until(display, () -> ((String)page.evaluate(thumbnail)).contains("thumb"));
		// a gallery link opens its file and leaves the page as it is
		page.execute("location.href = 'galry://CameraRollDomain/Media/DCIM/100APPLE/IMG_0009.JPG';");
		// There is nothing to wait for when the page is meant to stay as it is, so events run for
		// a fixed two seconds before the check.
		dispatch(display, 2000);
		assertTrue(((String)page.evaluate(thumbnail)).contains("thumb"));

		// the other backup, picked after another shell took focus from the summary list, lists its own summaries
		summaries.setFocus();
		Shell other = new Shell(display);
		other.open();
		TestBackup.until(display, () -> display.getActiveShell() == other);
		other.dispose();
		window.getShell().forceActive();
		TestBackup.until(display, () -> display.getActiveShell() == window.getShell());
		// GTK builds the list's accessibility object in an idle once the window has focus again; the
		// selection below comes after it, as a user's would
		dispatch(display, 1000);
		TestBackup.select(window.myBackupsList, 1 - row);
		TestBackup.until(display, () -> list.getItemCount() > 0);
		assertEquals("All Files", list.getItem(0).getText());
		window.getShell().dispose();
	}

	/** Runs the event loop for ms milliseconds. */
	static void dispatch(Display display, long ms) throws InterruptedException
	{
		// Sleeps 10 ms only when no event was pending; the loop may run past the deadline by one
		// dispatch.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
			if (!display.readAndDispatch())
				Thread.sleep(10);
	}
}
