import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

class Splitter$98$1 implements SWTCalendarListener {
   final Splitter$98 this$1;

   Splitter$98$1(Splitter$98 this$1) {
      this.this$1 = this$1;
   }

   /**
    * Every date pick reruns the photo search. Checked exceptions are rethrown unchecked.
    */
   public void dateChanged(SWTCalendarEvent calendarEvent) {
      try {
         this.this$1.doSearch();
      } catch (Throwable ex) {
         throw new RuntimeException(ex);
      }
   }
}
