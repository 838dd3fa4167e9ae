import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.vafada.swtcalendar.SWTCalendar;

/**
 * Photo search UI: a calendar picks the date used for the selected backup's photo search.
 */
class Splitter$98 implements Splitter.SearchUIDef {
   private boolean imageSearchNeedsRefresh;
   private SWTCalendar calStart;
   private Browser resultsTable;
   final String val$warningLabel;
   final Splitter this$0;

   Splitter$98(Splitter splitter, String warningLabel) {
      this.this$0 = splitter;
      this.val$warningLabel = warningLabel;
      this.imageSearchNeedsRefresh = false;
   }

   /**
    * No idea button for this search, even when a warning label is given.
    */
   public boolean shouldAddIdeaButton() {
      return false;
   }

   public boolean getNeedsRefresh() {
      return this.imageSearchNeedsRefresh;
   }

   public void setNeedsRefresh(boolean bNeedsRefresh) {
      this.imageSearchNeedsRefresh = bNeedsRefresh;
   }

   public Widget makeSearchControl(Shell shell) {
      if (this.val$warningLabel != null) {
         Label notAvailable = new Label(shell, 16448);
         notAvailable.setText(this.val$warningLabel);
         GridData textLayout = new GridData();
         textLayout.grabExcessHorizontalSpace = true;
         textLayout.horizontalAlignment = 2;
         notAvailable.setLayoutData(textLayout);
      }

      this.calStart = new SWTCalendar(shell);
      Calendar today = Calendar.getInstance();
      // Start one week back
      today.add(5, -7);
      this.calStart.setCalendar(today);
      GridData textLayout = new GridData();
      textLayout.grabExcessHorizontalSpace = true;
      textLayout.horizontalAlignment = 2;
      this.calStart.setLayoutData(textLayout);
      return this.calStart;
   }

   /**
    * Stores the results view; doSearch does nothing until this has run.
    */
   public void addSearchControlSelectionListener(Widget dateSlider, Browser resultsTable) {
      SWTCalendar startCal = (SWTCalendar)dateSlider;
      this.resultsTable = resultsTable;
      startCal.addSWTCalendarListener(new Splitter$98$1(this));
   }

   public void triggerSearch() {
      try {
         this.doSearch();
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Searches only when a backup is selected and carries device data, the calendar and results
    * view exist, and a date is set; otherwise it returns silently. Only the first selected backup
    * is used.
    */
   final void doSearch() throws IOException {
      TableItem[] selectedDevice = this.this$0.myBackupsList.getSelection();
      if (selectedDevice.length > 0) {
         String deviceID = (String)selectedDevice[0].getData();
         if (deviceID == null) {
            return;
         }

         if (this.calStart == null) {
            return;
         }

         if (this.resultsTable == null) {
            return;
         }

         Calendar date = this.calStart.getCalendar();
         if (date == null) {
            return;
         }

         ArrayList results = MessagesDict.getPhotoSearch(deviceID, date);
         this.this$0.populateSearchResultsWithTextMessages(results, this, this.resultsTable);
      }

   }
}
