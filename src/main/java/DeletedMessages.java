/*
 * Shows recovered text messages in a resizable window with two checkable tables: complete messages
 * sorted newest first, and fragments in the order given. It can also write both lists into a
 * temporary HTML page. The constructor lays out banners and explanatory text, then calls
 * createMessageTable once per list. Each call adds a table and a row of buttons to the shared
 * window and reads the shared localized bundle and gray color, so both must exist before the first
 * call. Each row stores its RecoveredMessage as item data, which the header sorters and the Select
 * All button read back.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Window listing recovered deleted messages and recovered message fragments.
 */
public class DeletedMessages {

    public static final String NO_CONTACT = "Deleted Contact";

    /**
     * Owns every widget created here; disposing it also releases grayColor through the dispose
     * listener.
     */
    private Shell myWindow;

    /**
     * Must be set before createMessageTable runs, because that method reads the column headers and
     * the sent/received labels from it.
     */
    private ResourceBundle res;

    PDB myPDB;

    Table confidentTable;
    Table fragmentTable;

    /**
     * Foreground for rows whose message is flagged inMainLog. It is allocated on the parent's
     * display and is not freed by widget disposal, so it is disposed explicitly when the window
     * closes.
     */
    Color grayColor;

    /**
     * Width of the window's grid. Full-width widgets span all five cells, while the four controls
     * added after each table share one row. The next full-width widget therefore wraps below them.
     */
    private static final int NUM_COLUMNS = 5;

    /**
     * Widgets appear top to bottom in creation order because the grid fills cells in sequence, so
     * moving a creation call moves that widget on screen. deviceId goes to contact name lookup and
     * udid to the trial check.
     */
    public DeletedMessages(Shell parentWindow, ArrayList<PDB.RecoveredMessage> messagesFound, ArrayList<PDB.RecoveredMessage> fragmentsFound, PDB db,String deviceId, String udid) {

        this.myPDB = db;

        grayColor = new Color(parentWindow.getDisplay(),200,200,200);
        
        Display display = parentWindow.getDisplay();
        /*
         * Create a new Window, good default features are provided by the Shell
         */

        myWindow = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
        myWindow.addDisposeListener(e -> grayColor.dispose());

        // localized strings for the window title and table headers

        res = Resources.getLocalizedStringsBundle();

        myWindow.setText(res.getString("RECOVER_DELETED_TITLE"));

        myWindow.setImages(Main.icons);

        /// this is where we calculate our startup locations

        Rectangle preferredSizeAndLocation = Util.calculateWindowLocation(parentWindow, display, 725, 715);
        // Size and position come from a helper given the parent window and a preferred size of 725
        // by 715.
        myWindow.setSize(preferredSizeAndLocation.width, preferredSizeAndLocation.height);
        myWindow.setLocation(preferredSizeAndLocation.x, preferredSizeAndLocation.y);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = NUM_COLUMNS;
        myWindow.setLayout(gridLayout);

        GridData iconLabelData = new GridData(SWT.FILL, SWT.FILL, true, false);
        iconLabelData.grabExcessVerticalSpace = false;
        iconLabelData.horizontalAlignment = SWT.BEGINNING;
        iconLabelData.grabExcessHorizontalSpace = true;
        iconLabelData.horizontalSpan = NUM_COLUMNS;


        // For looks
        Label iconLabel = new Label(myWindow,  SWT.LEFT);
        iconLabel.setImage(Util.loadImage(myWindow.getDisplay(), "res/recoverimage.png"));
        iconLabel.setLayoutData(iconLabelData);

        GridData textLabelData = new GridData(SWT.FILL, SWT.FILL, false, false);
        textLabelData.horizontalSpan = NUM_COLUMNS;
        textLabelData.horizontalAlignment = SWT.BEGINNING;

        // title for recovered messages
        Label textLabel = new Label(myWindow, SWT.WRAP | SWT.LEFT);
        textLabel.setImage(Util.loadImage(myWindow.getDisplay(), "res/recovered.png"));
        textLabel.setLayoutData(iconLabelData);

        GridData textData = new GridData(SWT.FILL, SWT.FILL, true, false);
        textData.grabExcessVerticalSpace = false;
        textData.horizontalAlignment = SWT.FILL;
        textData.grabExcessHorizontalSpace = true;
        textData.horizontalSpan = NUM_COLUMNS;

        Text msg = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP);
        msg.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        msg.append("The box below contains recovered iPhone text messages. With iOS6, the contact name is often unavailable while the while the messages and dates are fairly accurate. We recommend that you scroll to the bottom of the list since some messages may have incorrect dates. Also, check the Recovered Fragments section below. If you don't see your deleted messages we recommend that your \"force\" a new backup and try running recover again. See our F.A.Q. for how to \"force\" a backup.");
        msg.setLayoutData(textData);

        // Complete messages get the four-column layout. This call also reorders messagesFound in
        // place, newest first.
        confidentTable = createMessageTable(messagesFound, deviceId, true,false,udid);

        //.... now fragment stuff
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        layoutData.horizontalSpan = NUM_COLUMNS;
        layoutData.horizontalAlignment = SWT.BEGINNING;

        // title for fragments
        Label textLabel2 = new Label(myWindow, SWT.WRAP | SWT.LEFT);
        textLabel2.setImage(Util.loadImage(myWindow.getDisplay(), "res/fragments.png"));
        textLabel2.setLayoutData(layoutData);

        GridData textData2 = new GridData(SWT.FILL, SWT.FILL, true, false);
        textData2.grabExcessVerticalSpace = false;
        textData2.horizontalAlignment = SWT.FILL;
        textData2.grabExcessHorizontalSpace = true;
        textData2.horizontalSpan = NUM_COLUMNS;

        Text msg2 = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP);
        msg2.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        msg2.append("This box contains recovered fragments of deleted iPhone text messages. When complete messages are unable to be recovered, there are often still fragments of the deleted messages remaining and that is what you see below.");
        msg2.setLayoutData(textData2);

        // Fragments get a single message column and keep the caller's order.
        fragmentTable = createMessageTable(fragmentsFound, deviceId, false,true,udid);
        // This is the same GridData object that createMessageTable attached. Lowering its minimum
        // height from 200 to 150 here shrinks only the fragment table.
        GridData contentData2 = (GridData) fragmentTable.getLayoutData();
        contentData2.minimumHeight = 150;


        /// finish up the layout of this window and show it
        myWindow.layout();
        myWindow.open();

        // Queued on the UI thread. Once it runs, it keeps reading and dispatching events, sleeping
        // when idle, until this window is disposed.
        display.asyncExec(new Runnable() {
            public void run() {
                while (!myWindow.isDisposed()) {
                    if (!display.readAndDispatch())
                        display.sleep();
                }
            }
        });

    }

    /**
     * Adds a table filled from messages to the window, followed by Select All, copy, label and FAQ
     * widgets in that order, and returns the table. showContacts is not read. fragments selects
     * the one-column layout and skips the initial sort.
     */
    private Table createMessageTable(ArrayList<PDB.RecoveredMessage> messages, String deviceId,boolean showContacts,boolean fragments,String udid) {

        if (!fragments) {
            // sort list newest message first

            Collections.sort(messages, new Comparator<PDB.RecoveredMessage>() {
                public int compare(PDB.RecoveredMessage message1, PDB.RecoveredMessage message2) {
                    // The compareTo result is negated so later dates sort first; for example,
                    // dates 1 and 3 end up ordered 3, then 1.
                    return -1*message1.date.compareTo(message2.date);
                }
                @Override
                public boolean equals(Object obj) {
                    // Equality is identity only, so this comparator equals no other comparator.
                    return obj == this;
                }
            });
        }

        // maximize window area, no need to leave blank space

        GridData contentData = new GridData(SWT.FILL, SWT.FILL, true, false);
        contentData.grabExcessVerticalSpace = true;
        contentData.horizontalAlignment = SWT.FILL;
        contentData.grabExcessHorizontalSpace = true;
        contentData.horizontalSpan = NUM_COLUMNS;
        // Both tables grab spare vertical space, so extra window height is shared between them.
        // Neither drops below this minimum unless the caller lowers it.
        contentData.minimumHeight = 200;

        // set up table properly
        Table messageTable = new Table(myWindow, SWT.CHECK | SWT.BORDER | SWT.MULTI);
        messageTable.setLinesVisible(true);
        messageTable.setHeaderVisible(true);
        messageTable.setLayoutData(contentData);

        // proper number of columns

        String columnNames[] = null;
        if (fragments)
            columnNames = new String[] {  res.getString("RECOVER_DELETED_MSG")};
        else
            columnNames = new String[] { res.getString("RECOVER_DELETED_CONTACT"), res.getString("RECOVER_DELETED_SR"), res.getString("RECOVER_DELETED_DATE"), res.getString("RECOVER_DELETED_MSG") };

        for (int i = 0; i < columnNames.length; i++) {
            TableColumn column = new TableColumn(messageTable, SWT.NONE);
            column.setText(columnNames[i]);

            // The date column sorts on the stored Date, because the displayed text may be "???" or
            // depend on the locale. Every other column compares its displayed text.
            if (i==2) {
                column.addListener(SWT.Selection, getSorter(i,messageTable,true));
                if (!fragments) {
                    ((SortListener)column.getListeners(SWT.Selection)[0]).asc=false;
                    messageTable.setSortColumn(column);
                    messageTable.setSortDirection(SWT.DOWN);
                }
            } else
                column.addListener(SWT.Selection, getSorter(i,messageTable,false));
        }
        int numMessages = messages.size();
        DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (int i = 0; i < numMessages; i++) {
            TableItem item = new TableItem(messageTable, SWT.NONE);

            PDB.RecoveredMessage message = messages.get(i);

            // Gray marks messages flagged inMainLog. Select All never checks these rows.
            if (message.inMainLog)
                item.setForeground(grayColor);

            // Message text goes in column 0 for fragments and in column 3 for complete messages,
            // after contact, direction and date.
            int column = 0;
            if (!fragments) {
               item.setText(column, nameLookup(deviceId, message.name));

               item.setText(column + 1, message.incoming ? res.getString("RECOVER_DELETED_RECV") : res.getString("RECOVER_DELETED_SENT"));
               // Dates that PDB rejects as absurd show "???". The sorter still orders these rows
               // by the raw Date.
               item.setText(column + 2, PDB.isAbsurdDate(message.date) ? "???":  dateTimeFormatter.format(message.date));
               column+=3;
            }

            // In trial mode only the first five characters are kept and a notice is appended. For
            // example, "Hello world" becomes "Hello" plus the notice, and a three-character
            // message stays whole.
            if (Registration.isTrialForUDID(udid))  {
          		int numChars = Math.min(message.message.length(), 5);
          		String msg = message.message.substring(0, numChars);
          		msg += " ... To see the rest of this message, upgrade to the full version of Decipher TextMessage.";
          		item.setText(column, msg);
            } else {                                
                item.setText(column, message.message);
            }
            // The sorter and the Select All handler cast this data back to RecoveredMessage, so
            // every row must carry one.
            item.setData(message);
        }

        // pack after everything has been entered

        for (int i = 0; i < columnNames.length; i++) {
            TableColumn column = messageTable.getColumn(i);
            // Packing sizes each column to its content. Every column except the last is then
            // capped at 200 pixels so the date stays in view. The message column keeps its full
            // width and the table scrolls horizontally.
            column.pack();
            // limit table size in case we have a really long message to get timestamps into view
            // table will scroll for really long messages
            if (i!=columnNames.length-1 && column.getWidth() > 200)
                column.setWidth(200);
        }

        messageTable.layout();

        final Button selectButton = new Button(myWindow, SWT.PUSH);
        selectButton.setText("Select All");

        selectButton.addSelectionListener(new SelectionAdapter() {
            // Holds what the next click applies: true checks rows, false unchecks them. It flips
            // after each click, and the button label follows it.
            boolean all = true;

            public void widgetSelected(SelectionEvent e) {
                int total = messageTable.getItemCount();
                for (int i=0;i<total;i++) {
                    TableItem item = messageTable.getItem(i);
                    if (((PDB.RecoveredMessage)item.getData()).inMainLog)
                        item.setChecked(false);
                    else
                        item.setChecked(all);
                }
                all = !all;
                selectButton.setText(all?"Select All":"Deselect");

            }
        });
        // With an empty list there is nothing to select, so the button starts disabled.
        selectButton.setEnabled(numMessages>0);


        final Button button = new Button(myWindow, SWT.PUSH);
        button.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        button.setText("Copy Checked to Clipboard");
        Label copyLabel = new Label(myWindow,SWT.NONE);
        copyLabel.setText("");

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                final TableItem[] baseArray = messageTable.getItems();


                StringBuilder builder = new StringBuilder();
                // The copied text is a header line followed by one line per checked row. Fields
                // are joined with commas exactly as displayed, and fragments contribute only their
                // single column.
                if (fragments)
                    builder.append("Message\n");
                else
                    builder.append("Contact,Sent/Recieved,Date,Message\n");
                for (int i=0;i<baseArray.length;i++) {
                   if (baseArray[i].getChecked()) {
                       builder.append(baseArray[i].getText(0));
                       if (!fragments) {
                           builder.append(",");
                           builder.append(baseArray[i].getText(1));
                           builder.append(",");
                           builder.append(baseArray[i].getText(2));
                           builder.append(",");
                           builder.append(baseArray[i].getText(3));
                       }
                       builder.append("\n");
                   }
                }

                // A clipboard is created for each click and disposed right after its contents are
                // set.
                Clipboard cb = new Clipboard(myWindow.getDisplay());
                TextTransfer textTransfer = TextTransfer.getInstance();
                Transfer[] transfers = new Transfer[] { textTransfer, };
                cb.setContents(new Object[] { builder.toString(),}, transfers);
                cb.dispose();

                Main.dialogIt("Your recovered messages have now been copied, you can paste them into any text editor like Word or Notepad.",
                        "Recovered Messages Copied", myWindow.getDisplay(), myWindow);
            }
        });


        final Button faqPicker = new Button(myWindow, SWT.PUSH);
        faqPicker.setText("See our FAQ");
        faqPicker.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e) {
              try {
                  // Opens the FAQ page in the system browser, using the open command on macOS and
                  // the rundll32 URL handler elsewhere.
                  if (Util.isMac())
                      Runtime.getRuntime().exec("open http://faq.vendor.example/solution/categories/10098/folders/16503");
                  else
                      Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://faq.vendor.example/solution/categories/10098/folders/16503");
              } catch (IOException ex) {
                  // A failure to launch the browser is rethrown unchecked from inside the event
                  // handler.
                  throw new RuntimeException(ex);
              }
          }
        });
        
        return messageTable;
    }

    /**
     * The base handleEvent always throws. Its subclass, returned by getSorter, overrides it. The
     * public asc field lets the constructor code reach the direction through a cast.
     */
    public class SortListener implements Listener {
      public boolean asc = true;

      @Override
      public void handleEvent(Event event) {
          throw new UnsupportedOperationException(event.toString());
      }
    }
    /**
     * Builds a header-click handler that re-sorts the table by column index and then flips
     * direction. numeric compares each row's Date. Otherwise, text is compared with a collator for
     * the default locale.
     */
    private Listener getSorter(int index,final Table table,final boolean numeric) {
        return new SortListener() {
            public void handleEvent(Event event) {

                    // insertion sort by recreating items at their new position
                    TableItem[] items = table.getItems();
                    // Created once per click and reused for every comparison in that sort.
                    final Collator collator = numeric?null:Collator.getInstance(Locale.getDefault());
                    TableColumn column = (TableColumn) event.widget;
                    for (int i = 1; i < items.length; i++) {
                        String currentString = numeric?null:items[i].getText(index);
                        Date currentDate = numeric?((PDB.RecoveredMessage)items[i].getData()).date:null;
                        for (int j = 0; j < i; j++) {
                            String otherString = numeric?null:items[j].getText(index);
                            Date otherDate = numeric?((PDB.RecoveredMessage)items[j].getData()).date:null;
                            // When asc is true, the current row moves before the first earlier row
                            // it compares greater than, which yields descending order. For
                            // example, dates 1,3,2 become 3,1,2 and then 3,2,1. When asc is false,
                            // the rule is mirrored, giving ascending order.
                            int comp =numeric?currentDate.compareTo(otherDate): collator.compare(currentString, otherString);
                            if ((asc && comp <= 0)||(!asc && comp >=0))
                                continue;
                            String[] values = {items[i].getText(0), items[i].getText(1), items[i].getText(2),items[i].getText(3)};
                            // Items cannot be moved, so a copy is inserted at position j carrying
                            // the texts of four columns, the data and the foreground color. The
                            // old item is then disposed.
                            TableItem item = new TableItem(table, SWT.NONE, j);
                            item.setText(values);
                            item.setData(items[i].getData());
                            item.setForeground(items[i].getForeground());
                            items[i].dispose();
                            // Inserting and disposing shift indices, so the array is fetched again
                            // before the outer loop continues at i+1.
                            items = table.getItems();
                            break;
                        }
                    }
                    table.setSortColumn(column);
                    // The indicator reflects the order just produced: DOWN after a pass with asc
                    // true. The next click reverses the order.
                    table.setSortDirection(asc?SWT.DOWN:SWT.UP);
                    asc= !asc;


            }
        };
    }
    /**
     * Names that are null or "Deleted" are shown unchanged. Any other name is resolved through the
     * contact lookup for this device.
     */
    private static String nameLookup(String deviceId, String name) {
        if ((name == null) || name.equals("Deleted"))
            return name;
        
        return MessagesDict.lookupNameForContact(deviceId, name, true);
    }

    /**
     * Writes the complete messages, then the fragments, into a new temporary HTML page and returns
     * the file. The page sections are emitted in a fixed order: start, message entries,
     * after-messages, fragments, after-fragments.
     */
    public static File getHTMLForRecovery(ArrayList<PDB.RecoveredMessage> messagesFound, ArrayList<PDB.RecoveredMessage> fragmentsFound,String deviceId, String udid) {
        try {
            File result = File.createTempFile("recover", ".html");
            // The page is temporary and is removed when the JVM exits.
            result.deleteOnExit();
          
            boolean perDeviceTrial = Registration.isPerDeviceTrial();
            boolean isFullVersion = !Registration.isTrialForUDID(udid);
            // The page is encoded as UTF-16, so anything that reads it back must use the same
            // charset.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(result), Charset.forName("UTF-16")));

            DeletedMessagePage.writePageStart(writer, perDeviceTrial, isFullVersion);

            ResourceBundle localizedStrings = Resources.getLocalizedStringsBundle();
            DateFormat dateFormat = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT);

            Date lastDate = new Date(0);
            boolean first = true;
            for (PDB.RecoveredMessage msg : messagesFound) {
                // first is true only for the first entry of each list, so the page writer can
                // treat that entry differently. Contact names are resolved here, as in the table.
                DeletedMessagePage.writeMessageEntry(writer, msg , dateFormat, localizedStrings, lastDate, first,nameLookup(deviceId, msg.name), perDeviceTrial, isFullVersion);
                first = false;
            }

            DeletedMessagePage.writeAfterMessages(writer);

            first = true;
            for (PDB.RecoveredMessage msg : fragmentsFound) {
                DeletedMessagePage.writeFragment(writer, msg , first);
                first = false;
            }

            DeletedMessagePage.writeAfterFragments(writer);

            writer.close();

            return result;
        } catch (IOException ex) {
            // An IOException is wrapped unchecked, with its message appended to the context text.
            throw new RuntimeException("While writing the recovery page: " + ex, ex);
        }
    }
}
