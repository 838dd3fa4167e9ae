import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Only default selection is handled; plain selection events fall to SelectionAdapter's empty
 * widgetSelected.
 */
class TextSearchEnterListener extends SelectionAdapter {
   final TextSearchUI searchUI;

   TextSearchEnterListener(TextSearchUI searchUI) {
      this.searchUI = searchUI;
   }

   /**
    * Enter in the search field runs the search. Checked exceptions from it are rethrown unchecked.
    */
   public void widgetDefaultSelected(SelectionEvent e) {
      try {
         // only search on a real enter, not on the search field's cancel icon
         if (e.detail != SWT.ICON_CANCEL) {
            this.searchUI.doSearch();
         }

      } catch (Throwable ex) {
         throw new RuntimeException(ex);
      }
   }
}
