/*
 * Reruns the photo search of the given PhotoSearchUI whenever its calendar date changes,
 * rethrowing any failure unchecked because the listener method cannot declare checked exceptions.
 */
import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

class PhotoSearchDateListener implements SWTCalendarListener {
   final PhotoSearchUI searchUI;

   PhotoSearchDateListener(PhotoSearchUI searchUI) {
      this.searchUI = searchUI;
   }

   public void dateChanged(SWTCalendarEvent calendarEvent) {
      try {
         this.searchUI.doSearch();
      } catch (Throwable ex) {
         throw new RuntimeException(ex);
      }
   }
}
