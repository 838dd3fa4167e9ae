import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Stand-in for the macOS application-menu hook: attaches the listeners to the system menu's
 * Quit, About and Preferences items where SWT has one (macOS); elsewhere it does nothing.
 */
public class CocoaUIEnhancer {
	public CocoaUIEnhancer(String appName) {
	}

	public void hookApplicationMenu(Display display, Listener quit, Listener about, Listener preferences) {
		Menu menu = display.getSystemMenu();
		if (menu == null)
			return;
		for (MenuItem item : menu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_QUIT: item.addListener(SWT.Selection, quit); break;
			case SWT.ID_ABOUT: item.addListener(SWT.Selection, about); break;
			case SWT.ID_PREFERENCES: item.addListener(SWT.Selection, preferences); break;
			}
		}
	}
}
