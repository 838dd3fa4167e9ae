/*
 * Builds an SWT window that reports loading progress through a progress bar, two status labels and
 * a read-only log area. The constructor records the newest instance in a static field, so the
 * static updaters change whichever dialog was built last while the instance methods change their
 * own. Every update is queued with asyncExec so it runs on the UI thread, and disposal is checked
 * both before queuing and again inside the runnable, since the window can close in between. Window
 * position and size are restored from and saved to the same two keys through Util.
 */
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoadingDialog 
{
   public Shell myWindow;
   private Text myTextArea;
   private ProgressBar myProgressBar;
   private Label myLabel;
   private Label myDeviceLabel;
   
   /**
    * Last dialog constructed; static updaters do nothing while it is null.
    */
   private static LoadingDialog theLoadingDialog;
   
   // progress steps per loaded dir
   public static final int PROGRESS_PER_DIR = 3;
   
   public LoadingDialog(Display display)
   {
      // Close button, title bar and resizable border.
      myWindow = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
      theLoadingDialog = this;
      ResourceBundle stringsBundle = Resources.getLocalizedStringsBundle();
      
      myWindow.setText(stringsBundle.getString("BACKUPS_LOADED_TITLE"));
      myWindow.setImages(Main.icons);
      
      // Restores the saved location and size, falling back to 600 by 500; the listener added at
      // the end saves under the same keys.
      Rectangle windowRect = Util.calculateWindowLocation(null, display, 600, 500, "blWindowLocation", "blWindowSize");
      myWindow.setSize(windowRect.width, windowRect.height);
      myWindow.setLocation(windowRect.x, windowRect.y);
      
      GridLayout myLayout = new GridLayout();
      // Two columns: the image spans two rows, so the device and status labels stack to its right,
      // while later widgets span both columns.
      myLayout.numColumns = 2;
      myWindow.setLayout(myLayout);
      
      Label myImageLabel = new Label(myWindow, SWT.NONE);
      myImageLabel.setImage(Main.icons[1]);
      
      GridData myImageLabelGridData = new GridData();
      myImageLabelGridData.verticalSpan = 2;
      myImageLabel.setLayoutData(myImageLabelGridData);
      
      myDeviceLabel = new Label(myWindow, SWT.LEFT);
      
      GridData myDeviceLabelGridData = new GridData();
      myDeviceLabelGridData.horizontalAlignment = SWT.FILL;
      myDeviceLabel.setLayoutData(myDeviceLabelGridData);
      
      myDeviceLabel.setText(stringsBundle.getString("LOADING_STATUS_WELCOME") + Util.getProductName() + "!");
      
      myLabel = new Label(myWindow, SWT.LEFT);
      
      GridData myLabelGridData = new GridData();
      myLabelGridData.horizontalAlignment = SWT.FILL;
      myLabel.setLayoutData(myLabelGridData);
      
      myLabel.setText(stringsBundle.getString("LOADING_STATUS_SEARCHING"));
      
	  myProgressBar = new ProgressBar(myWindow, SWT.SMOOTH | SWT.HORIZONTAL);
	  myProgressBar.setMinimum(0);
	  // Starts at 100 until setMaxProgress or appendMaxProgress changes it.
	  myProgressBar.setMaximum(100);
	  myProgressBar.setSelection(0);
      
      GridData myPBGridData = new GridData();
      myPBGridData.horizontalAlignment = SWT.FILL;
      myPBGridData.horizontalSpan = 2;
      myProgressBar.setLayoutData(myPBGridData);
      
      Label myOutputLabel = new Label(myWindow, SWT.LEFT | SWT.WRAP);
      
      GridData myOutputLabelGridData = new GridData();
      myOutputLabelGridData.horizontalAlignment = SWT.FILL;
      myOutputLabelGridData.horizontalSpan = 2;
      myOutputLabel.setLayoutData(myOutputLabelGridData);
      myOutputLabel.setText(stringsBundle.getString("LOADING_LOG_LABEL"));
      
      
      myTextArea = new Text(myWindow, SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
      GridData myTextAreaGridData = new GridData();
      myTextAreaGridData.horizontalSpan = 2;
      myTextAreaGridData.verticalAlignment = SWT.FILL;
      // The log area takes all extra space, so resizing the window grows only the log.
      myTextAreaGridData.grabExcessVerticalSpace = true;
      myTextAreaGridData.horizontalAlignment = SWT.FILL;
      myTextAreaGridData.grabExcessHorizontalSpace = true;
      myTextArea.setLayoutData(myTextAreaGridData);
      myTextArea.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
      
      // The bottom message exists only while this flag is set.
      if (Util.WILL_UPDATE_TO_5)
      {
       // read-only bottom message
       Text myBottomText = new Text(myWindow, SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
       GridData myBottomLabelGridData = new GridData();
       myBottomLabelGridData.horizontalAlignment = SWT.FILL;
       myBottomLabelGridData.horizontalSpan = 2;
       myBottomText.setLayoutData(myBottomLabelGridData);
       
       // The trial text shows only below version 7.0.0 for a trial registration; every other case
       // gets the full text.
       if (!Util.isAtLeastVersion("7.0.0") && Registration.isTrial())
       {
    	   myBottomText.setText(stringsBundle.getString("LOADING_BOTTOM_TRIAL"));
       }
       else
       {
    	   myBottomText.setText(stringsBundle.getString("LOADING_BOTTOM_FULL"));
       }
       
       myBottomText.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
      }
      
      
      Util.addListenerToSaveLoc(myWindow, "blWindowLocation", "blWindowSize");
   }
   
   public boolean isDisposed()
   {
      return myWindow.isDisposed();
   }
   
   public void show()
   {
      myWindow.open();
   }
   
   public void appendText(final String text)
   {
      // Checking first avoids asking a disposed widget for its display; the inner check covers
      // disposal before the runnable runs.
      if (!myTextArea.isDisposed())
      {
         myTextArea.getDisplay().asyncExec(new Runnable() {
				public void run()
				{
					 if (!myTextArea.isDisposed())
					 {
						 // Each call adds one line, ending it with a newline.
						 myTextArea.append(text);
					     myTextArea.append("\n");
					 }
				}
   		 });
      }
   }
   
   public static void appendProgress(final int by)
   {
	  // Updates the last-built dialog, not this instance.
	  if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed())
	  {
		  theLoadingDialog.myProgressBar.getDisplay().asyncExec(new Runnable() {
				public void run()
				{
					if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed())
					{
						// Reads the selection when the runnable runs, so queued increments
						// accumulate in order.
						theLoadingDialog.myProgressBar.setSelection(theLoadingDialog.myProgressBar.getSelection() + by);
					}
				}
		  });
	  }
   }

   public static void setStatusLabel(final String newText)
   {
      if (theLoadingDialog != null && !theLoadingDialog.myLabel.isDisposed())
      {
         theLoadingDialog.myLabel.getDisplay().asyncExec(new Runnable() {
 				public void run()
 				{
 					if (theLoadingDialog != null && !theLoadingDialog.myLabel.isDisposed())
                    {
 				      theLoadingDialog.myLabel.setText(newText);
                    }
 				}
    		 });
      }
   }
   
   public static void setDeviceLabel(final String newText)
   {
      if (theLoadingDialog != null && !theLoadingDialog.myDeviceLabel.isDisposed())
      {
         theLoadingDialog.myDeviceLabel.getDisplay().asyncExec(new Runnable() {
 				public void run()
 				{
 					if (theLoadingDialog != null && !theLoadingDialog.myDeviceLabel.isDisposed())
 					{
 				      theLoadingDialog.myDeviceLabel.setText(newText);
 					}
 				}
    		 });
      }
   }
   
   public void setMaxProgress(final int max)
   {
	   if (!myProgressBar.isDisposed())
	   {
		   myProgressBar.getDisplay().asyncExec(new Runnable() {
				public void run()
				{
					if (!myProgressBar.isDisposed())
					{
						// Scales a directory count into steps: 10 directories give a maximum of
						// 30.
						myProgressBar.setMaximum(max * PROGRESS_PER_DIR);
					}
				}
			});
	   }
   }
   
   public static void appendMaxProgress(final int moreMax)
   {
	  if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed())
	  {
		  theLoadingDialog.myProgressBar.getDisplay().asyncExec(new Runnable() {
				public void run()
				{
					if (theLoadingDialog != null && !theLoadingDialog.myProgressBar.isDisposed())
					{
					  // Adds to the maximum current when the runnable runs, unlike setMaxProgress,
					  // which replaces it.
					  int max = theLoadingDialog.myProgressBar.getMaximum();
				      theLoadingDialog.myProgressBar.setMaximum(max + moreMax);
					}
				}
			});
	  }
   }
   
   public void jumpToDone()
   {
      if (!myProgressBar.isDisposed())
      {
         myProgressBar.getDisplay().asyncExec(new Runnable() {
         public void run()
         {
            if (!myProgressBar.isDisposed())
            {
               // Fills the bar to whatever maximum is current when the runnable runs.
               myProgressBar.setSelection(myProgressBar.getMaximum());
            }
         }
         });
      }
   }
}
