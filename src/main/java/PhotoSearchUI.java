/*
 * Supplies a date-based photo search control for Splitter. makeSearchControl builds an optional
 * warning label and a calendar preset one week back. addSearchControlSelectionListener remembers
 * the results browser and attaches a PhotoSearchDateListener, so each date change, like
 * triggerSearch, runs doSearch. doSearch takes the device ID stored on the first selected row of
 * the splitter's backups list, asks MessagesDict for photo results from the chosen date, and hands
 * them to the splitter to render. Searches do nothing until both setup methods have run, since the
 * calendar and browser fields start null.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.vafada.swtcalendar.SWTCalendar;

class PhotoSearchUI implements Splitter.SearchUIDef {
   /**
    * Starts false and changes only through setNeedsRefresh; the splitter reads and resets it
    * through the two accessors.
    */
   private boolean imageSearchNeedsRefresh;
   private SWTCalendar calStart;
   private Browser resultsView;
   final String warningLabel;
   final Splitter splitter;

   PhotoSearchUI(Splitter splitter, String warningLabel) {
      this.splitter = splitter;
      this.warningLabel = warningLabel;
      this.imageSearchNeedsRefresh = false;
   }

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
      if (this.warningLabel != null) {
         Label notAvailable = new Label(shell, SWT.LEFT | SWT.WRAP);
         notAvailable.setText(this.warningLabel);
         GridData labelLayout = new GridData();
         labelLayout.grabExcessHorizontalSpace = true;
         labelLayout.horizontalAlignment = GridData.CENTER;
         notAvailable.setLayoutData(labelLayout);
      }

      this.calStart = new SWTCalendar(shell);
      Calendar startDate = Calendar.getInstance();
      // Start one week back
      startDate.add(Calendar.DAY_OF_MONTH, -7);
      this.calStart.setCalendar(startDate);
      GridData calendarLayout = new GridData();
      calendarLayout.grabExcessHorizontalSpace = true;
      calendarLayout.horizontalAlignment = GridData.CENTER;
      this.calStart.setLayoutData(calendarLayout);
      return this.calStart;
   }

   public void addSearchControlSelectionListener(Widget control, Browser resultsView) {
      SWTCalendar startCal = (SWTCalendar)control;
      this.resultsView = resultsView;
      startCal.addSWTCalendarListener(new PhotoSearchDateListener(this));
   }

   public void triggerSearch() {
      try {
         this.doSearch();
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   final void doSearch() throws IOException {
      // Only the first selected backup is used; with no selection the method returns without
      // touching the results view.
      TableItem[] selectedDevice = this.splitter.myBackupsList.getSelection();
      if (selectedDevice.length > 0) {
         String deviceID = (String)selectedDevice[0].getData();
         if (deviceID == null) {
            return;
         }

         if (this.calStart == null) {
            return;
         }

         if (this.resultsView == null) {
            return;
         }

         // The calendar's current selection is the date handed to the photo search.
         Calendar date = this.calStart.getCalendar();
         if (date == null) {
            return;
         }

         ArrayList<MessagesDict.SearchResult> results = MessagesDict.getPhotoSearch(deviceID, date);
         this.splitter.populateSearchResultsWithTextMessages(results, this, this.resultsView);
      }

   }
}
