import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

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

/**
 * Text search UI: a search field whose results can be limited to the backup selected in the
 * backups list.
 */
class Splitter$97 implements Splitter.SearchUIDef {
   private boolean textSearchNeedsRefresh;
   Text text;
   private Browser resultsTable;
   final String val$warningLabel;
   final Display val$parent;
   final String val$initialSearch;
   final boolean val$filterByThisDevice;
   final Splitter this$0;

   Splitter$97(Splitter splitter, String warningLabel, Display parent, String initialSearch, boolean filterByThisDevice) {
      this.this$0 = splitter;
      this.val$warningLabel = warningLabel;
      this.val$parent = parent;
      this.val$initialSearch = initialSearch;
      this.val$filterByThisDevice = filterByThisDevice;
      this.textSearchNeedsRefresh = false;
   }

   /**
    * The idea button appears only when a warning label was given.
    */
   public boolean shouldAddIdeaButton() {
      return this.val$warningLabel != null;
   }

   public boolean getNeedsRefresh() {
      return this.textSearchNeedsRefresh;
   }

   public void setNeedsRefresh(boolean bNeedsRefresh) {
      this.textSearchNeedsRefresh = bNeedsRefresh;
   }

   public Widget makeSearchControl(Shell shell) {
      if (this.val$warningLabel != null) {
         Label notAvailable = new Label(shell, 16448);
         notAvailable.setText(this.val$warningLabel);
         GridData textLayout = new GridData();
         textLayout.grabExcessHorizontalSpace = true;
         textLayout.horizontalAlignment = 4;
         notAvailable.setLayoutData(textLayout);
      }

      this.text = new Text(shell, 384);
      // Platforms without a native cancel icon get a separate clear button
      if ((this.text.getStyle() & 256) == 0) {
         Image cancelImage = this.val$parent.getSystemImage(1);
         ToolBar toolBar = new ToolBar(shell, 8388608);
         ToolItem toolItem = new ToolItem(toolBar, 8);
         toolItem.setImage(cancelImage);
         toolItem.addSelectionListener(new Splitter$97$1(this));
      }

      this.text.setLayoutData(new GridData(768));
      // A null initial search leaves a prompt sentence as the field's text.
      if (this.val$initialSearch == null) {
         this.text.setText("Type your search text and press enter");
      } else {
         this.text.setText(this.val$initialSearch);
      }

      // This layout replaces the one set above, so the field spans the free width.
      GridData textLayout = new GridData();
      textLayout.grabExcessHorizontalSpace = true;
      textLayout.horizontalAlignment = 4;
      this.text.setLayoutData(textLayout);
      return this.text;
   }

   /**
    * Stores the results view that doSearch needs. Until this has run after makeSearchControl,
    * searches return without effect.
    */
   public void addSearchControlSelectionListener(Widget text, Browser resultsTable) {
      Text txtControl = (Text)text;
      this.resultsTable = resultsTable;
      txtControl.addSelectionListener(new Splitter$97$2(this));
   }

   public void triggerSearch() {
      try {
         this.doSearch();
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Returns silently while the field or results view is unset. With filtering on, only results
    * whose message device equals the data of the first selected backup are kept. With no backup
    * selected, all results stay.
    */
   final void doSearch() throws IOException {
      if (this.text == null) {
         return;
      }

      if (this.resultsTable == null) {
         return;
      }

      String search = this.text.getText();
      if (search == null) {
         return;
      }

      ArrayList<MessagesDict.SearchResult> results = this.this$0.pdb.Search(search);
      if (this.val$filterByThisDevice) {
         TableItem[] ti = this.this$0.myBackupsList.getSelection();
         if (ti.length > 0) {
            String backupDeviceFilter = (String)ti[0].getData();
            ArrayList<MessagesDict.SearchResult> filteredResults = new ArrayList();
            Iterator iterator = results.iterator();

            while(iterator.hasNext()) {
               MessagesDict.SearchResult result = (MessagesDict.SearchResult)iterator.next();
               // Messages without a device never pass the filter.
               if (result.m.device != null && result.m.device.equals(backupDeviceFilter)) {
                  filteredResults.add(result);
               }
            }

            results = filteredResults;
         }
      }

      this.this$0.populateSearchResultsWithTextMessages(results, this, this.resultsTable);
   }
}
