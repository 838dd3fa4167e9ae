import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class Splitter$97$2 extends SelectionAdapter {
   final Splitter$97 this$1;

   Splitter$97$2(Splitter$97 this$1) {
      this.this$1 = this$1;
   }

   /**
    * Enter in the search field runs the search. Checked exceptions from it are rethrown unchecked.
    */
   public void widgetDefaultSelected(SelectionEvent e) {
      try {
         // 256 is the cancel icon of the search field; only search on a real enter
         if (e.detail != 256) {
            this.this$1.doSearch();
         }

      } catch (Throwable ex) {
         throw new RuntimeException(ex);
      }
   }
}
