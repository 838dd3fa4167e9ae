import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Clears the search field. Used only where the platform draws no cancel icon of its own.
 */
class Splitter$97$1 extends SelectionAdapter {
   final Splitter$97 this$1;

   Splitter$97$1(Splitter$97 this$1) {
      this.this$1 = this$1;
   }

   public void widgetSelected(SelectionEvent e) {
      this.this$1.text.setText("");
   }
}
