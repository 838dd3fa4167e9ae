import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Splitter's base window under ScavengerUI (kind SCAVENGER, its own JVM): a backup's summaries are listed. */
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
		window.getShell().dispose();
	}
}
