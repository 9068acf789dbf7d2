package encryptionTest;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JProgressBar;

/**
 * ProgressDialog shows a dialog while a task runs in a SwingWorker,
 * so that the user can cancel, pause or resume the task before it is finished.
 */
/*
   This dialog shows an "Overall progress" message, a progress bar for the overall progress
   and, when there is more than one transaction, a message with the transaction counts.
   Below that is a message saying what is being processed, a second progress bar and a
   status message.
      In both progress bars: 0 means 0% done, and 16384 means 100% done.
*/
public class ProgressDialog extends MyDialog implements MyDialog.Callback
{
   private JProgressBar overallProgressBar;
   private JProgressBar progressBar;
   private MyLabel overallBottomMessage;
   private MyLabel progressTopMessage;
   private MyLabel progressBottomMessage;

   /**
    * Set to <code>true</code> when the user clicks the Cancel button,
    * <code>false</code> otherwise (e.g., when <code>ProgressDialog</code> is
    * created).
    */
   private volatile boolean userCanceled;

   /**
    * Fractions between 0 and 1 of the overall bar that the current task covers.
    */
   private double overallStart;
   private double overallEnd;
   private int numTransactions;
   private int numTransactionsSucceeded;
   private int numTransactionsFailed;

   /**
    * The number of calls to shouldUpdate() between checks of the elapsed time.
    */
   private int totalCountdown;

   /**
    * The remaining number of calls to shouldUpdate() before the elapsed time is checked.
    */
   private int countdown;

   /**
    * The minimum time between bar updates, and also the pause before the dialog closes.
    */
   private static final int delayInMillis = 100;

   /**
    * The time in milliseconds of the last update of the bars.
    */
   private long lastUpdateTime;

   private EncryptionApplet applet;
   private Component cancelBtn;
   private Component resumeBtn;
   private Component pauseBtn;

   /**
    * Initializes the <code>ProgressDialog</code> dialog.
    *
    * @param parent  The parent <code>Component</code> of the dialog.
    */
   public ProgressDialog(Component parent, EncryptionApplet applet, String title, int numTransactions) {
      super(parent, title, applet);
      this.applet = applet;
      this.numTransactions = numTransactions;
      numTransactionsSucceeded = 0;
      numTransactionsFailed = 0;
      userCanceled = false;
      MyLabel overallMessage = new MyLabel(Messages.getString("overall.progress"));
      // Both bars run from 0 to 16384, which is 100%.
      overallProgressBar = new JProgressBar(0, 16384);
      // The transaction line exists only when numTransactions > 1;
      // transactionCompletedSuccessfully checks the same condition before using it.
      if (numTransactions > 1)
         overallBottomMessage = new MyLabel("  " + getTransactionsString());
      // The long placeholder texts size the dialog during pack() and are blanked afterwards.
      progressTopMessage = new MyLabel(getUploadingString("XXXXXXXXXXXXXXXXXXXXXXXX"));
      progressBar = new JProgressBar(0, 16384);
      progressBottomMessage = new MyLabel("          " + getByteString(10000,10000));
      cancelBtn = createButton(Messages.getString("button.cancel", "Cancel"), "cancel");
      resumeBtn = createButton(Messages.getString("button.resume", "Resume"), "resume");
      pauseBtn = createButton(Messages.getString("button.pause", "Pause"), "pause");

      Box contentsPane = new Box(BoxLayout.Y_AXIS);
      contentsPane.add(overallMessage);
      contentsPane.add(overallProgressBar);
      if (numTransactions > 1) {
         contentsPane.add(overallBottomMessage);
         contentsPane.add(Util.createVerticalSponge(5));
      }
      contentsPane.add(progressTopMessage);
      contentsPane.add(progressBar);
      contentsPane.add(progressBottomMessage);
      Box buttonsPane = new Box(BoxLayout.X_AXIS);
      buttonsPane.add(Box.createHorizontalGlue());
      // Pause and resume are only offered for this title, compared ignoring case; resume stays
      // disabled until a pause.
      if (title.equalsIgnoreCase("Downloading files")) {
      	resumeBtn.setEnabled(false);
         buttonsPane.add(resumeBtn);
         buttonsPane.add(Util.createHorizontalSponge(5));
         buttonsPane.add(pauseBtn);
         buttonsPane.add(Util.createHorizontalSponge(5));
      }
      buttonsPane.add(cancelBtn);
      buttonsPane.add(Box.createHorizontalGlue());
      contentsPane.add(buttonsPane);
      getContentPane().add(contentsPane);
      pack();

      // The placeholder texts were only used to size the dialog when packing.
      progressTopMessage.setText(" ");
      progressBottomMessage.setText(" ");
   }

   public ProgressDialog(Component parent, EncryptionApplet applet, String title) {
      // With 0 transactions, no transaction count line is shown.
      this(parent, applet, title, 0);
   }

   public interface TaskRunner {
      void runProgressTask(ProgressDialog progressDialog, String taskName, Object parameter) throws Exception;
   }

   /**
    * Runs a task in a worker thread while a progress dialog is shown, and rethrows
    * any exception thrown by the task.
    */
   public static void runTaskWithProgress(Component parent, EncryptionApplet applet,
         String dialogTitle, int numTransactions,
         final TaskRunner runner, final String taskName, final Object parameter) throws Exception
   {
      final ProgressDialog progressDialog = new ProgressDialog(parent, applet, dialogTitle, numTransactions);
      SwingWorker worker = new SwingWorker() {
         // Runs on the worker thread; an exception is returned as the result so the calling thread
         // can rethrow it.
         public Object construct() {
            try {
               runner.runProgressTask(progressDialog, taskName, parameter);
            } catch (Exception e) {
               return e;
            }
            return null;
         }
         public void finished() {
            // Wait briefly before closing the dialog.
            try { Thread.sleep(delayInMillis); } catch (InterruptedException e) {}
            progressDialog.dispose();
         }
      };
      // The task only starts once the dialog window has opened.
      progressDialog.addWindowListener(new WindowAdapter() { public void windowOpened(WindowEvent e) { worker.start(); } });
      progressDialog.show();
      
      // get() waits for construct to finish and returns the exception it caught, or null.
      Exception e = (Exception) worker.get(); // get any error thrown by the task
      if (e != null) throw e;
   }

   /**
    * Tells what number of transactions have been successful.
    *
    * @param  success  <code>true</code> if this latest transaction
    *                  succeeded, <code>false</code> if not.
    */
   public void transactionCompletedSuccessfully(boolean success)
   {
      if (success)
         numTransactionsSucceeded++;
      else
         numTransactionsFailed++;
      if (numTransactions > 1)
         overallBottomMessage.setText("  " + getTransactionsString());
   }

   /**
    * Sets the part of the overall progress bar that the current task covers,
    * and resets the task progress bar.
    *
    * @param   overallStart    The fraction of the overall progress bar at which this task starts.
    * @param   overallEnd      The fraction of the overall progress bar at which this task ends.
    * @throws UserCanceledException  If the user has clicked the "Cancel" button.
    */
   public void setTaskWindow(double overallStart, double overallEnd)
      throws UserCanceledException
   {
      if (userCanceled) throw new UserCanceledException();
      this.overallStart = overallStart;
      this.overallEnd = overallEnd;
      lastUpdateTime = System.currentTimeMillis();
      // A countdown of 1 makes the next shouldUpdate check the clock.
      totalCountdown = 1;
      countdown = totalCountdown;
      progressBar.setValue(0);
      overallProgressBar.setValue((int) Math.round(overallStart * 16384));
      progressBottomMessage.setText(" ");
   }

   /**
    * Sets the intermediate progress caption to give a description of the task.
    *
    * @param   taskMessage  A description of the current task.
    * @throws UserCanceledException  If the user has clicked the "Cancel" button.
    */
   public void setTaskCaption(String taskMessage)
      throws UserCanceledException
   {
      if (userCanceled) throw new UserCanceledException();
      progressTopMessage.setText(taskMessage);
   }

   public void setTaskCaptionUploading(String fileName)
   throws UserCanceledException {
      setTaskCaption(getUploadingString(fileName));
   }

   /**
    * Returns <tt>true</tt> if the task to be performed inside of the progress
    * bar should update the bar, or <tt>false</tt> if it should do nothing.
    * Its purpose is to minimize the amount of GUI slowdown that a frequently
    * updated <tt>ProgressDialog</tt> can cause, by dynamically calculating
    * a subset of updates that are actually accomplished.
    */
   public boolean shouldUpdate() throws UserCanceledException {
      if (userCanceled) throw new UserCanceledException();
      countdown--;
      if (countdown <= 0) {
         long now = System.currentTimeMillis();
         if (now - lastUpdateTime < delayInMillis) {
            // The check interval doubles each time, e.g. 1, 2, 4, 8 calls.
            totalCountdown *= 2; // updates come too fast; check less often.
            countdown = totalCountdown;
            return false;
         }
         // Updates come too slowly; check more often.
         if (now - lastUpdateTime > delayInMillis * 3 / 2) // reduce by at most a third
            totalCountdown = ((totalCountdown-1) * 2 / 3) + 1;
         countdown = totalCountdown;
         lastUpdateTime = now;
         return true;
      }
      return false;
   }

   /**
    * Sets the current completion point of the progress bars.
    *
    * The method also checks on whether the user has clicked the Cancel button or not.
    *
    * @param   taskTotalAmountDone   The fraction of the task completed, where 1 means done with the task.
    * @param   statusMessage  A description of the current status of the task.
    * @throws  UserCanceledException  If the user has clicked the "Cancel" button.
    */
   public void setTaskAmountDone(double taskTotalAmountDone, String statusMessage)
      throws UserCanceledException
   {
      if (userCanceled) throw new UserCanceledException();
      // Values outside 0 to 1 are clamped so neither bar leaves its range.
      if (taskTotalAmountDone > 1.0) taskTotalAmountDone = 1.0;
      else if (taskTotalAmountDone < 0.0) taskTotalAmountDone = 0.0;
      progressBar.setValue((int) Math.round(taskTotalAmountDone * 16384));
      // E.g. a window of 0.25 to 0.75 at half done gives 0.5 * 16384 = 8192.
      overallProgressBar.setValue((int) Math.round(
            (overallStart + (overallEnd-overallStart) * taskTotalAmountDone)
             * 16384));
      progressBottomMessage.setText(statusMessage);
   }

   public void setTaskAmountDone(double taskTotalAmountDone, long doneSoFar, long total)
      throws UserCanceledException
   {
      String secondPart = taskTotalAmountDone == 1.0 ? " (100%)" :
                " (" + Math.round(taskTotalAmountDone * 100) + "%)";
      setTaskAmountDone(taskTotalAmountDone,
            "  " + getByteString(doneSoFar, total) + secondPart);
   }

   /**
    * Sets a status message displayed below the progress bar.
    */
   public void setTaskStatus(String statusMessage) throws UserCanceledException {
      if (userCanceled) throw new UserCanceledException();
   	  totalCountdown = 1;
      countdown = totalCountdown;
      // Backdating lastUpdateTime by the delay makes the next shouldUpdate return true.
      lastUpdateTime = System.currentTimeMillis() - delayInMillis; // force a repaint
      progressBottomMessage.setText(statusMessage);
   }

   /**
    * Shows this <code>ProgressDialog</code>.
    */
   public void show() throws Exception {
      super.show(this, null);
   }

   /**
    * Only show() is supported; the dialog always acts as its own callback.
    */
   public void show(MyDialog.Callback callback, Object parameter) {
      throw new RuntimeException("Don't call this method!");
   }

   /**
    * sleeps for the specified amount of time, and also throws UserCanceledException when
    * the user clicks either of the Cancel or "pause and close" buttons.
    *
    * @exception InterruptedException  Same as Thread.sleep.
    */
   public void sleep(long millis) throws UserCanceledException, InterruptedException {
      while (millis > 0) {
         if (userCanceled) throw new UserCanceledException();
         // Sleeps in steps of at most 500 ms, so a cancel is seen within half a second.
         long delay = Math.min(millis, 500);
         Thread.sleep(delay);
         millis -= delay;
      }
   }

   public void dispose() {
      // After dispose, any task update that touches these fields throws NullPointerException.
      progressBottomMessage = null;
      progressTopMessage = null;
      progressBar = null;
      super.dispose();
   }
   ////////////////////////////////////////// MyDialog.Callback /////////////////////
   public void dialogEvent(MyDialog dialog, String buttonPressed, Object parameter)
      throws UserCanceledException, InterruptedException
   {
      if (buttonPressed.equals("cancel")) {
         // Cancel also clears pleaseWait, as resume does, so cancelling while paused does not
         // leave it set.
         applet.status = "CANCELED";
         userCanceled = true;
         applet.pleaseWait = false;
      } else if (buttonPressed.equals("resume")) {
         applet.pleaseWait = false;
         resumeBtn.setEnabled(false);
         pauseBtn.setEnabled(true);
         System.out.println("Progress resumed.");
         applet.status = "RESUMED";
      } else if (buttonPressed.equals("pause")) {
         applet.pleaseWait = true;
         pauseBtn.setEnabled(false);
         resumeBtn.setEnabled(true);
         System.out.println("Progress paused.");
         applet.status = "PAUSED";
      } else if (buttonPressed.equals("pauseAndClose")) {
         System.out.println("Progress paused and closed.");
         userCanceled = true;
         applet.pleaseWait = false;
         applet.status = "PAUSED";
      }
   }
   /////////////////////////////////////////////// i18n methods //////////
   /**
    * Returns a string with the amount done so far and the total, in bytes, KB, MB or GB
    * depending on the size of the total.  The number of decimals depends on the magnitude.
    *
    * If total < 0, then the total is unknown and only the amount done so far is shown.
    */
   private String getByteString(long doneSoFar, long total)
   {
      long max;
      String units;
      int divisor;
      if (total < 0)
         max = doneSoFar;
      else
         max = total;

      // Bytes up to 9999, KB up to 10000*1024-1024 = 10238976 bytes (9999 KB), MB up to 1807 MB,
      // otherwise GB.
      if (max <= 9999)
      {
         // The cast is exact here, since max is at most 9999.
         units = ngettext("byte", "bytes", (int) max);
         divisor = 1;
      }
      else if (max <= 10000 * 1024 - 1024)
      {
         units = "KB";
         divisor = 1024;
      }
      else if (max <= 1807 * 1024 * 1024)
      {
         units = "MB";
         divisor = 1024 * 1024;
      }
      else
      {
         units = "GB";
         divisor = 1024 * 1024 * 1024;
      }

      int decimals;
      if (divisor == 1)
         decimals = 0; // e.g., "5 bytes"
      else
      {
         // Decimals depend on the whole units, e.g. 20000000 bytes is 19 MB and shows 2 decimals,
         // as in "19.07".
         max /= divisor;
         if (max <= 9) decimals = 3;
         else if (max <= 99) decimals = 2;
         else if (max <= 999) decimals = 1;
         else decimals = 0;
      }

      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMaximumFractionDigits(decimals);
      nf.setMinimumFractionDigits(decimals);
      nf.setGroupingUsed(false);
      if (total >= 0)
         return EncryptionApplet.substitute(Messages.getString("ProgressDialog.2"),
            nf.format((float) doneSoFar / divisor),
            nf.format((float) total / divisor), units);
      else
         return EncryptionApplet.substitute(Messages.getString("ProgressDialog.3"),
            nf.format((float)doneSoFar / divisor), units);
   }

   private String getTransactionsString()
   {
      return EncryptionApplet.substitute(Messages.getString("ProgressDialog.4"),
            Integer.toString(numTransactions),
            Integer.toString(numTransactionsSucceeded),
            Integer.toString(numTransactionsFailed));
   }

   private String getUploadingString(String fileName) {
      return EncryptionApplet.substitute(Messages.getString("uploading.file"), fileName);
   }

   /**
    * Plural forms come from the applet.
    */
   private String ngettext(String key, String plural, int quantity) {
      return applet.ngettext(key, plural, quantity);
   }
}
