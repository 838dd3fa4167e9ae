/*
 * Supplies the free-text search control for Splitter. makeSearchControl builds an optional warning
 * label, a search field and, where the platform lacks a native cancel icon, a clear button.
 * addSearchControlSelectionListener stores the results browser and makes pressing enter run
 * doSearch. doSearch searches the splitter's pdb for the field's text, optionally keeps only
 * results from the selected backup device, and passes them to the splitter to display. Searches
 * are ignored until both setup methods have run.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

class TextSearchUI implements Splitter.SearchUIDef {
   private boolean textSearchNeedsRefresh;
   Text text;
   private Browser resultsView;
   final String warningLabel;
   final Display display;
   final String initialSearch;
   final boolean filterByThisDevice;
   final Splitter splitter;

   TextSearchUI(Splitter splitter, String warningLabel, Display display, String initialSearch, boolean filterByThisDevice) {
      this.splitter = splitter;
      this.warningLabel = warningLabel;
      this.display = display;
      this.initialSearch = initialSearch;
      this.filterByThisDevice = filterByThisDevice;
      this.textSearchNeedsRefresh = false;
   }

   public boolean shouldAddIdeaButton() {
      // The idea button is wanted only when a warning label is shown.
      return this.warningLabel != null;
   }

   public boolean getNeedsRefresh() {
      return this.textSearchNeedsRefresh;
   }

   public void setNeedsRefresh(boolean bNeedsRefresh) {
      this.textSearchNeedsRefresh = bNeedsRefresh;
   }

   public Widget makeSearchControl(Shell shell) {
      if (this.warningLabel != null) {
         Label notAvailable = new Label(shell, SWT.LEFT | SWT.WRAP);
         notAvailable.setText(this.warningLabel);
         GridData labelLayout = new GridData();
         labelLayout.grabExcessHorizontalSpace = true;
         labelLayout.horizontalAlignment = SWT.FILL;
         notAvailable.setLayoutData(labelLayout);
      }

      this.text = new Text(shell, SWT.SEARCH | SWT.ICON_CANCEL);
      // Platforms without a native cancel icon get a separate clear button
      if ((this.text.getStyle() & SWT.ICON_CANCEL) == 0) {
         Image cancelImage = this.display.getSystemImage(SWT.ICON_ERROR);
         ToolBar toolBar = new ToolBar(shell, SWT.FLAT);
         ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
         toolItem.setImage(cancelImage);
         toolItem.addSelectionListener(new TextSearchClearListener(this));
      }

      this.text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Without an initial search the field holds a prompt as real text, so pressing enter before
      // editing searches for that prompt.
      if (this.initialSearch == null) {
         this.text.setText("Type your search text and press enter");
      } else {
         this.text.setText(this.initialSearch);
      }

      // This layout replaces the FILL_HORIZONTAL data set above, since setLayoutData keeps only
      // the last value.
      GridData textLayout = new GridData();
      textLayout.grabExcessHorizontalSpace = true;
      textLayout.horizontalAlignment = SWT.FILL;
      this.text.setLayoutData(textLayout);
      return this.text;
   }

   public void addSearchControlSelectionListener(Widget control, Browser resultsView) {
      Text txtControl = (Text)control;
      this.resultsView = resultsView;
      txtControl.addSelectionListener(new TextSearchEnterListener(this));
   }

   public void triggerSearch() {
      try {
         this.doSearch();
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   final void doSearch() throws IOException {
      if (this.text == null) {
         return;
      }

      if (this.resultsView == null) {
         return;
      }

      String search = this.text.getText();
      if (search == null) {
         return;
      }

      // The whole pdb is searched first; device filtering happens afterwards in memory.
      ArrayList<MessagesDict.SearchResult> results = this.splitter.pdb.Search(search);
      // Filtering needs a selected backup; with none, all results are kept. Each message's device
      // is compared with the data string stored on the first selected row, and results whose
      // device is null are dropped.
      if (this.filterByThisDevice) {
         TableItem[] ti = this.splitter.myBackupsList.getSelection();
         if (ti.length > 0) {
            String backupDeviceFilter = (String)ti[0].getData();
            ArrayList<MessagesDict.SearchResult> filteredResults = new ArrayList<>();
            Iterator<MessagesDict.SearchResult> iterator = results.iterator();

            while(iterator.hasNext()) {
               MessagesDict.SearchResult result = iterator.next();
               if (result.m.device != null && result.m.device.equals(backupDeviceFilter)) {
                  filteredResults.add(result);
               }
            }

            results = filteredResults;
         }
      }

      this.splitter.populateSearchResultsWithTextMessages(results, this, this.resultsView);
   }
}
