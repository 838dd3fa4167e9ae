/*
 * Specializes Splitter for voicemail backups: it reads the incoming bubble image from preferences,
 * chooses the toolbar buttons, adds a menu toggle for MP3 conversion and renders each voicemail as
 * an HTML block with its date, an audio link and its length. When exporting, the audio is copied
 * into the attachments folder under a name built from the conversation key and date; otherwise the
 * link points at the file where it already is. Loading text and progress size follow the MP3
 * preference and trial status.
 */
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

public class SplitterVM extends Splitter {
   public SplitterVM(Display display) {
      super(display);
      // Defaults to blue_v.png, the first image offered by getBubbleOptions.
      IN_BUBBLE = (String)Preferences.getPreferenceItem("IN_BUBBLE", "blue_v.png");
   }

   protected void setupToolbar(Shell parent, ToolBar toolbar) {
      this.setupExportButton(toolbar, false);
      this.addToolbarSortButton(toolbar);
      this.setupDeleteButton(toolbar);
      this.setupPreferencesButton(toolbar);
      this.addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", toolbar, res);
      this.addToolbarSpace(toolbar, 8);
      this.addToolbarUpdateButton(toolbar, res);
   }

   protected ArrayList<Splitter.MenuItemDesc> programSpecificPrefs() {
      Splitter.MenuItemDesc vmFormat = this.getVMFormatMenu();
      ArrayList<Splitter.MenuItemDesc> pgmPrefs = new ArrayList<>();
      pgmPrefs.add(vmFormat);
      return pgmPrefs;
   }

   protected Splitter.MenuItemDesc[] getBubbleOptions() {
      // The arrays are parallel: each image name pairs with the colour label at the same index.
      Splitter.MenuItemDesc bubbleColor = this.adjustBubbleColor("Change Bubble Color", new String[]{"blue_v.png", "gray_v.png", "green_v.png", "orange_v.png", "red_v.png", "purple_v.png", "yellow_v.png"}, new String[]{"Blue", "Gray", "Green", "Orange", "Red", "Purple", "Yellow"}, true);
      return new Splitter.MenuItemDesc[]{bubbleColor};
   }

   public Splitter.MenuItemDesc getVMFormatMenu() {
      SelectionListener mp3ConvertListener = new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            // Flips the value PDBVM reports, saves it, then mirrors it in the menu item's check
            // mark.
            boolean currentVal = PDBVM.willConvertToMP3();
            boolean desiredVal = !currentVal;
            Preferences.setPreferenceItem("mp3Convert", new Boolean(desiredVal));
            MenuItem im = (MenuItem)event.getSource();
            if (im != null) {
               im.setSelection(desiredVal);
            }

         }
      };
      // Starts checked when conversion is already on and stays enabled whatever is selected.
      Splitter.MenuItemDesc vmToMp3ConvertMenu = new Splitter.MenuItemDesc("Convert audio to MP3", mp3ConvertListener, null, PDBVM.willConvertToMP3()) {
         public boolean shouldBeEnabled(TableItem[] conversationsSelected, TableItem[] backupsSelected) {
            return true;
         }
      };
      return vmToMp3ConvertMenu;
   }

   protected String getExportContentsString() {
      return "Audio Files";
   }

   protected String getExportAttachmentFolder() {
      return "AudioFiles";
   }

   protected int trialMessageCount() {
      return 1;
   }

   /**
    * Used only to build export file names, apart from the display format df passed in.
    */
   private DateFormat shortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

   protected void writeHTMLMessage(PDB.Message m, Writer w, String attachmentsFolder, String attachmentsFolderBase, DateFormat df, String convoKey, HashMap<String, String> conversationSenderMap) throws IOException {
      PDBVM.VMMessage vm = (PDBVM.VMMessage)m;
      w.write("<div class=\'vm\'>");
      w.write(StringEscapeUtils.escapeHtml4(df.format(m.date)) + "<br/>");
      String audioPath = vm.getAudio(convoKey);
      if (audioPath != null && new File(audioPath).exists()) {
         if (attachmentsFolder != null) {
            File source = new File(audioPath);
            // Key plus short timestamp keeps names distinct per voicemail; sanitizing is needed
            // since a short date may hold slashes or colons, and the source file's extension is
            // appended.
            String destName = convoKey + this.shortFormatter.format(m.date);
            String destNameSafe = sanitizeForFileName(destName);
            destNameSafe = destNameSafe + BackupLoader.getExtension(source);
            PDB.copyFile(source, new File(attachmentsFolder + File.separator + destNameSafe));
            // The copy goes under attachmentsFolder but the link uses attachmentsFolderBase, so
            // both must name the same folder, seen from disk and from the HTML.
            String destLink = attachmentsFolderBase + File.separator + destNameSafe;
            w.write("<a href=\"" + destLink + "\" style=\"text-decoration:underline\">");
         } else {
            String link = Util.internalUrl(audioPath);
            w.write("<a href=\"" + link + "\" style=\"text-decoration:underline\">");
         }

         w.write("Click to Open</a><br/>");
         // Splits seconds into minutes and leftover seconds: 125 gives 2 minutes, which is 120
         // seconds, leaving 5, printed as 2 Minutes, 05 Seconds.
         w.write(String.format("%d Minutes, %02d Seconds", TimeUnit.SECONDS.toMinutes(vm.duration), vm.duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(vm.duration))));
      } else {
         // The length is still shown when the audio is missing.
         w.write("Voicemail File Not Found");
         w.write(String.format("%d Minutes, %02d Seconds", TimeUnit.SECONDS.toMinutes(vm.duration), vm.duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(vm.duration))));
      }

      w.write("</div>");
      w.write("<div style=\"clear:both;\"></div>");
   }

   protected void writeHTMLConvoHeader(Writer w, String convoKey, String contactNameKey, String contactImageFile) throws IOException {
      w.write("<div class=\'header\'> Voicemails from ");
      w.write(StringEscapeUtils.escapeHtml4(contactNameKey));
      w.write(" ");
      w.write("</div>");
   }

   protected String getRecipientLoadingText() {
      return !PDBVM.willConvertToMP3() ? "Formatting voicemail log..." : "Converting new messages to MP3...";
   }

   protected int getRecipientLoadingMax(int total) {
      if (Registration.isTrial()) {
         return 1;
      } else {
         // Otherwise one bar per unit of total plus one per full 500: total 1200 gives 1200 + 2 =
         // 1202.
         int numRecipients = total;
         int tenthsMessages = total / 500;
         int numberOfBars = numRecipients + tenthsMessages;
         return numberOfBars;
      }
   }
}
