/*
 * Clears the search text of the given TextSearchUI when its fallback clear button is pressed; it
 * does not run a search.
 */
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TextSearchClearListener extends SelectionAdapter {
   final TextSearchUI searchUI;

   TextSearchClearListener(TextSearchUI searchUI) {
      this.searchUI = searchUI;
   }

   public void widgetSelected(SelectionEvent e) {
      this.searchUI.text.setText("");
   }
}
