import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Splitter's base window under ScavengerUI (kind SCAVENGER, its own JVM): a backup's summaries are listed, and a gallery link keeps the page. */
public class SplitterScavengerTest
{
	static
	{
		System.setProperty("kind", "SCAVENGER");
	}

	@TempDir
	Path tmp;

	@Test
	void choosingABackupListsItsSummaries() throws Exception
	{
		TestBackup.freshAppData();
		new TestBackup(tmp.resolve("backup").toFile(), null).write();
		Display display = TestBackup.display();
		ScavengerUI window = TestBackup.load(new ScavengerUI(display), new ScavengerFileFilter(), tmp.toString());
		int row = window.myBackupsList.getSelectionIndex();
		assertTrue(window.myBackupsList.getItem(row).getText().startsWith("Test iPhone\nBackup Date: "));
		assertTrue(window.myBackupsList.getItem(row).getData() instanceof Long);

		Table summaries = null;
		for (Control c : ((SashForm)window.myBackupsList.getParent()).getChildren())
			if (c instanceof Table && c != window.myBackupsList)
				summaries = (Table)c;
		Table list = summaries;
		TestBackup.until(display, () -> list.getItemCount() > 0);
		ArrayList<String> titles = new ArrayList<>();
		for (int i = 0; i < summaries.getItemCount(); i++)
			titles.add(summaries.getItem(i).getText());
		assertTrue(titles.contains("All Files"), titles.toString());

		// a gallery link opens its file and leaves the page as it is
		Browser browser = null;
		for (Control c : ((SashForm)window.myBackupsList.getParent()).getChildren())
			if (c instanceof Browser)
				browser = (Browser)c;
		Browser page = browser;
		page.setText("<p id='g'>gallery</p>");
		TestBackup.until(display, () -> "gallery".equals(page.evaluate("var g = document.getElementById('g'); return g ? g.textContent : null;")));
		page.execute("location.href = 'galry://CameraRollDomain/Media/DCIM/100APPLE/IMG_0001.JPG';");
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
		assertEquals("gallery", page.evaluate("var g = document.getElementById('g'); return g ? g.textContent : null;"));
		window.getShell().dispose();
	}
}
