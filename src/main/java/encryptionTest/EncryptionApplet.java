/*
 * Hosts a plug-in and runs its file transfers and key jobs for a page, either inside a browser or
 * from main through startFromPage, which feeds parameters from a properties file. init reads the
 * page's parameters, loads the plug-in class named by Plugin and restores its preferences from a
 * file in the user's home folder. Each job then calls the plug-in's onBeforeTransfers, does its
 * work and saves the preferences again. Uploads and downloads are handed to ProgressDialog, which
 * calls back runProgressTask. Each item passes through temp files under java.io.tmpdir while the
 * plug-in's stream filters transform it, and it travels to the page's URLs as HttpPost forms.
 */
package encryptionTest;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The applet that hosts the encryption plug-in: it reads the page's parameters, creates the
 * plug-in named by the "Plugin" parameter and runs the jobs of AppletDialog's buttons.
 */
public class EncryptionApplet extends JApplet implements ProgressDialog.TaskRunner {

	/**
	 * A plug-in that the applet hands its transfers and key jobs to.
	 */
	public static abstract class AutowebPlugin {
		/**
		 * Set by init(EncryptionApplet) before any other call, so subclasses can read page
		 * parameters and show errors through it.
		 */
		protected EncryptionApplet applet;

		/**
		 * Called once from the applet's init, right after the class is instantiated and before
		 * loadPreferences hands it any saved preferences.
		 */
		public void init(EncryptionApplet applet) throws Exception {
			this.applet = applet;
		}

		/**
		 * Called at the start of every job; upload is false only for downloads, and buttonPressed
		 * is "upload", "download", "registerkeys", "backup" or "restore". An exception here ends
		 * the job before any file is chosen.
		 */
		public abstract void onBeforeTransfers(Component parent, boolean upload, String buttonPressed, ParameterSpecBean bean)
				throws Exception;

		/**
		 * Wraps the stream that reads the fetched temp file; whatever it returns is copied to the
		 * plain temp file, so it must yield the decrypted bytes.
		 */
		public abstract InputStream getDownloadFilter(InputStream in, int transNum, int fileNum, EncryptionApplet applet)
				throws Exception;

		/**
		 * Wraps the stream that writes the upload temp file; closing the returned stream must also
		 * close the file stream it was given.
		 */
		public abstract OutputStream getUploadFilter(OutputStream out, int transNum, int fileNum, EncryptionApplet applet)
				throws Exception;

		/**
		 * Answering true reuses an upload temp file left by an earlier attempt instead of
		 * rebuilding it through getUploadFilter.
		 */
		public abstract boolean canResumeUpload(File tempFile, int transNum, int fileNum) throws Exception;

		/**
		 * Returns {message, detail}, or null to fall back to the generic error text in
		 * displayException.
		 */
		public abstract String[] getErrorMessage(Exception e);

		/**
		 * The result becomes the progress dialog caption for the item.
		 */
		public abstract String getUploadCaption(UploadItem item, String inputFile);

		/**
		 * The result becomes the progress dialog caption for the item.
		 */
		public abstract String getDownloadCaption(DownloadItem item, String inputFile);

		/**
		 * The result is stored under the name "pluginPrefs" in the preferences file, so it may
		 * hold any characters.
		 */
		public abstract String getPreferences() throws UnsupportedEncodingException;

		/**
		 * Receives exactly the string getPreferences last returned and was saved; called only
		 * while loading the preferences file.
		 */
		public abstract void setPreferences(String prefList) throws UnsupportedEncodingException;

		/**
		 * Supplies the confirmation table row for items that have a forwarded session key; other
		 * items show name and parent folder.
		 */
		public abstract Object[] getUploadConfirmationRow(UploadItem item) throws InvalidAppletParamException;
	}

	/**
	 * The message always names the parameter, e.g. "Invalid applet parameter Long: not a number",
	 * which the tests match on.
	 */
	public static class InvalidAppletParamException extends Exception {
		public InvalidAppletParamException(String param, String message) {
			super("Invalid applet parameter " + param + ": " + message);
		}
	}

	/**
	 * Static, so it is shared by every applet in the JVM and overwritten by each init, even with
	 * null.
	 */
	public static String fontName;

	/**
	 * Stays null when the page has no Plugin parameter; the jobs then fail on their first plug-in
	 * call and report it through displayException.
	 */
	public AutowebPlugin plugin;
	public String userID;
	/**
	 * Starts empty and becomes "UPLOADED" or "DOWNLOADED" only after a transfer task returns
	 * without an exception.
	 */
	public String status = "";
	/**
	 * Volatile because another thread sets it while fetch polls it between chunk requests; while
	 * true, downloading pauses.
	 */
	public volatile boolean pleaseWait;
	/**
	 * Built from the hex value of SendersPublicKey; null when the parameter is absent.
	 */
	public AWPublicKey currentUserPublicKey;
	public String sendersPublicKey;
	public URL exceptionUrl;
	public String exceptionAction;
	/**
	 * Empty rather than null when the page gives no value, so callers can use it without a null
	 * check.
	 */
	public String UserBrowser = "";
	public String UserBrowserVersion = "";

	/**
	 * Resolved against getUserHomeDirectory, so each OS user has one shared file for all pages.
	 */
	private static final String PREFERENCES_FILE = "NgpPreferences.txt";

	/**
	 * Replaces {0}, {1}, ... in the pattern with the values.
	 */
	public static String substitute(String pattern, Object... values) {
		// Worked example: "{0} of {1} {2}, {0}" with "1", "2", "KB" gives "1 of 2 KB, 1"; a null
		// value is written as "null".
		StringBuffer result = new StringBuffer(pattern);
		for (int i = 0; i < values.length; i++) {
			String mark = "{" + i + "}";
			String value = String.valueOf(values[i]);
			// The next search starts after the inserted value, so a value that contains its own
			// mark is not replaced again and the loop ends.
			for (int pos = result.indexOf(mark); pos >= 0; pos = result.indexOf(mark, pos + value.length()))
				result.replace(pos, pos + mark.length(), value);
		}
		return result.toString();
	}

	/**
	 * Appends "name=value&amp;" to the list, both URL-encoded, so a value may hold a list of its own.
	 */
	public static void addPreference(StringBuffer list, String name, String value) throws UnsupportedEncodingException {
		// Encoding both parts turns '=' and '&' into %3D and %26, so a whole list can nest as a
		// value; e.g. "x y" becomes "x+y".
		list.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
	}

	/**
	 * Takes the first preference off the list and returns {name, value}.
	 * Throws IllegalArgumentException when the list is malformed.
	 */
	public static String[] getNextPreference(StringBuffer list) throws UnsupportedEncodingException {
		// Both positions are searched from the start of the whole buffer, so an '=' found beyond
		// the first '&' means the first entry has none.
		int end = list.indexOf("&");
		int equals = list.indexOf("=");
		// An empty list, or a last entry without its trailing '&', is refused here as well.
		if (end < 0 || equals < 0 || equals > end)
			throw new IllegalArgumentException("Invalid preference list: " + list);
		String[] nameValue = new String[] { URLDecoder.decode(list.substring(0, equals), "UTF-8"),
				URLDecoder.decode(list.substring(equals + 1, end), "UTF-8") };
		// Removes the entry and its '&' so repeated calls walk the list; the caller's buffer is
		// changed.
		list.delete(0, end + 1);
		return nameValue;
	}

	/**
	 * Returns the parameter, or null when the page gives no value.
	 */
	public String getStringParameter(String name) throws InvalidAppletParamException {
		String value = getParameter(name);
		// An empty value counts as absent, so every typed getter below returns null for it too.
		if (value == null || value.length() == 0)
			return null;
		return value;
	}

	public byte[] getHexParameter(String name) throws InvalidAppletParamException {
		String value = getStringParameter(name);
		if (value == null)
			return null;
		// Checked first so that an odd length like "abc" is refused before the per-character scan.
		if (value.length() % 2 != 0)
			throw new InvalidAppletParamException(name, "Length not even");
		// Character.digit accepts both letter cases, so "00fF7a" passes and the first bad
		// character's index is reported, e.g. 1 for "0g".
		for (int i = 0; i < value.length(); i++) {
			if (Character.digit(value.charAt(i), 16) < 0)
				throw new InvalidAppletParamException(name, "Invalid hex data at position " + i);
		}
		return Util.hexStringToByteArray(value);
	}

	public URL getURLParameter(String name) throws InvalidAppletParamException {
		String value = getStringParameter(name);
		if (value == null)
			return null;
		try {
			// A MalformedURLException becomes an InvalidAppletParamException that names the
			// parameter.
			return new URL(value);
		} catch (MalformedURLException e) {
			throw new InvalidAppletParamException(name, e.getMessage());
		}
	}

	public Long getLongParameter(String name, long minValue) throws InvalidAppletParamException {
		String value = getStringParameter(name);
		if (value == null)
			return null;
		long number;
		try {
			// Surrounding spaces are trimmed, but any other non-digit such as "4x" is refused.
			number = Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new InvalidAppletParamException(name, "not a number");
		}
		// minValue is inclusive: with 1, "1" passes and "0" is refused.
		if (number < minValue)
			throw new InvalidAppletParamException(name, "number less than " + minValue);
		return Long.valueOf(number);
	}

	/**
	 * The folder that holds the private key file, ending with a separator.
	 */
	public String getUserHomeDirectory() {
		// The separator is appended so callers can concatenate a file name directly.
		return System.getProperty("user.home") + File.separator;
	}

	/**
	 * The folder that the page proposes for key backups, or null.
	 */
	public String getBackupKeysDirectory() {
		// An empty value is treated like a missing one.
		String directory = getParameter("BackupKeysDirectory");
		if (directory == null || directory.length() == 0)
			return null;
		return directory;
	}

	public String ngettext(String key, String plural, int quantity) {
		// Only exactly 1 picks the singular; 0 and negatives take the plural.
		return quantity == 1 ? key : plural;
	}

	public void displayError(String message, String detail) {
		JOptionPane.showMessageDialog(this, message + "\n" + detail, Messages.getString("error"), JOptionPane.ERROR_MESSAGE);
	}

	public void displayException(Exception e) {
		e.printStackTrace();
		// Without a plug-in, or when it returns null, the generic error title and the exception's
		// toString are shown.
		String[] messages = plugin == null ? null : plugin.getErrorMessage(e);
		if (messages != null)
			displayError(messages[0], messages[1]);
		else
			displayError(Messages.getString("error"), "" + e);
	}

	/**
	 * Posts the exception and the action that raised it to exceptionUrl.
	 */
	public void reportExceptionInternal(Exception e) {
		// Reporting is off unless something set exceptionUrl.
		if (exceptionUrl == null)
			return;
		try {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			HttpPost post = new HttpPost(exceptionUrl, this);
			post.startForm();
			post.addFormElement("Command", "ReportException");
			post.addFormElement("UserID", userID == null ? "" : userID);
			post.addFormElement("Action", exceptionAction == null ? "" : exceptionAction);
			post.addFormElement("Exception", trace.toString());
			post.endForm();
			// The reply is fetched and closed unread; only a failure to get it matters.
			post.getInputStream().close();
		} catch (Exception ex) {
			// Failures are printed and swallowed so reporting never replaces the error being
			// reported.
			System.out.println("Could not report the exception: " + ex);
		}
	}

	public void init() {
		try {
			// Every failure below, including a bad hex key, is shown in a dialog rather than
			// thrown, so the applet still starts.
			userID = getStringParameter("UserID");
			if (getStringParameter("UserBrowser") != null)
				UserBrowser = getStringParameter("UserBrowser");
			if (getStringParameter("UserBrowserVersion") != null)
				UserBrowserVersion = getStringParameter("UserBrowserVersion");
			fontName = getStringParameter("FontName");
			String language = getStringParameter("Language");
			String region = getStringParameter("Region");
			// The language is switched only when both parts are given.
			if (language != null && region != null)
				Messages.setResourceBundle(language, region);

			String p = getStringParameter("Plugin");
			if (p != null) {
				try {
					// Any other reflection failure, such as IllegalAccessException or a
					// ClassCastException for a wrong class, reaches the outer catch.
					plugin = (AutowebPlugin) Class.forName(p).newInstance();
				} catch (ClassNotFoundException e) {
					throw new InvalidAppletParamException("Plugin", "Class not found (" + p + ")");
				} catch (InstantiationException e) {
					throw new InvalidAppletParamException("Plugin", "Could not instantiate class (" + p + ")");
				}
				// The plug-in must be initialised before loadPreferences calls its setPreferences.
				plugin.init(this);
				loadPreferences();
			}

			// Kept as the raw string as well; it is set even when the hex parsing on the next line
			// then refuses the value.
			sendersPublicKey = getStringParameter("SendersPublicKey");
			byte[] key = getHexParameter("SendersPublicKey");
			if (key != null)
				currentUserPublicKey = new AWPublicKey(key);
		} catch (Exception e) {
			displayException(e);
		}
	}

	private void loadPreferences() throws IOException {
		// A missing file is normal on first use and leaves the plug-in's defaults untouched.
		File file = new File(getUserHomeDirectory(), PREFERENCES_FILE);
		if (!file.exists())
			return;
		// readAll closes the file stream once the whole file is read.
		StringBuffer prefs = new StringBuffer(new String(readAll(new FileInputStream(file)), "UTF-8"));
		// Each entry is consumed in turn; a malformed one throws IllegalArgumentException, which
		// init shows in a dialog.
		while (prefs.length() > 0) {
			String[] nameValue = getNextPreference(prefs);
			// Names other than "pluginPrefs" are skipped.
			if (nameValue[0].equals("pluginPrefs"))
				plugin.setPreferences(nameValue[1]);
		}
	}

	private void savePreferences() {
		try {
			StringBuffer prefs = new StringBuffer();
			// The file is rewritten whole with a single entry, so entries of other names are
			// dropped.
			addPreference(prefs, "pluginPrefs", plugin.getPreferences());
			// Write failures are printed and ignored, so a job's result is not lost over
			// preferences.
			OutputStream out = new FileOutputStream(new File(getUserHomeDirectory(), PREFERENCES_FILE));
			out.write(prefs.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void registerRestore(String callback) {
		// The callback argument is not used; each key job maps to a button name passed to the
		// plug-in.
		runKeyJob("registerkeys");
	}

	public void backupKeys(String callback) {
		runKeyJob("backup");
	}

	public void restoreKeys(String callback) {
		runKeyJob("restore");
	}

	private void runKeyJob(String buttonPressed) {
		try {
			// The plug-in does the whole key job inside onBeforeTransfers.
			plugin.onBeforeTransfers(this, true, buttonPressed, new ParameterSpecBean());
		} catch (Exception e) {
			displayException(e);
		}
		// Runs even when the job failed, so preference changes made before the failure are kept.
		savePreferences();
	}

	/**
	 * Encrypts the files or folders that the user picks and posts them to the page's UploadURL.
	 */
	public void uploadFilesInternal(String callback) {
		try {
			// Called before the file chooser, so a plug-in failure ends the job without asking for
			// files.
			plugin.onBeforeTransfers(this, true, "upload", new ParameterSpecBean());
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			chooser.setMultiSelectionEnabled(true);
			chooser.setDialogTitle(Messages.getString("choose.files.to.upload"));
			// Cancelling returns at once, but the finally block still saves preferences.
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			File[] files = chooser.getSelectedFiles();
			Vector items = new Vector(files.length);
			MyTable table = new MyTable(new String[] { Messages.getString("name"), Messages.getString("location") }, null,
					new int[] { 1, 2 }, false);
			for (int i = 0; i < files.length; i++) {
				// Parameters are numbered from 1, so file i of the selection looks up
				// Plugin-ForwardedSessionKey(i+1).
				boolean forwarded = getStringParameter("Plugin-ForwardedSessionKey" + (i + 1)) != null;
				UploadItem item = new UploadItem(files[i], files[i].getName(), files[i].length(), -1, i, false,
						files[i].isDirectory(), forwarded, files[i].exists());
				items.add(item);
				// Forwarded items take their row from the plug-in; others show the file name and
				// its parent folder.
				table.addRow(forwarded ? plugin.getUploadConfirmationRow(item)
						: new Object[] { files[i].getName(), files[i].getParent() });
			}
			table.setMaximumPreferredHeight(200);
			int answer = JOptionPane.showConfirmDialog(this, new Object[] { Messages.getString("confirm.upload"), table },
					Messages.getString("uploading.files"), JOptionPane.OK_CANCEL_OPTION);
			if (answer != JOptionPane.OK_OPTION)
				return;
			// Blocks until runProgressTask has handled all items; an exception there skips the
			// status update below.
			ProgressDialog.runTaskWithProgress(this, this, Messages.getString("uploading.files"), 0, this, "upload", items);
			// Set only after every item uploaded and the server accepted each one.
			status = "UPLOADED";
		} catch (Exception e) {
			displayException(e);
		} finally {
			// In finally, so preferences are saved on success, cancel and error alike.
			savePreferences();
		}
	}

	/**
	 * Fetches the files that the page lists, decrypts and checks them and saves them in a folder
	 * that the user picks.
	 */
	public void downloadFiles(String callback) {
		try {
			// upload is false here, which tells the plug-in a download follows.
			plugin.onBeforeTransfers(this, false, "download", new ParameterSpecBean());
			URL url = getURLParameter("DownloadURL");
			Vector items = new Vector();
			// Reads DownloadFileID1, DownloadFileID2, … and stops at the first missing or empty
			// one, so a gap in the numbering hides later files.
			for (int i = 0; true; i++) {
				String fileID = getStringParameter("DownloadFileID" + (i + 1));
				if (fileID == null)
					break;
				// Only an exact "Y" sets a flag; any other value, or none, means false.
				boolean folder = "Y".equals(getStringParameter("DownloadFileIsFolder" + (i + 1)));
				boolean text = "Y".equals(getStringParameter("DownloadFileIsText" + (i + 1)));
				// A missing size becomes -1, which fetch takes as unknown and then shows no byte
				// progress.
				Long size = getLongParameter("DownloadFileSize" + (i + 1), 0);
				items.add(new DownloadItem(fileID, fileID, null, true, false, folder, text, folder, folder, url,
						size == null ? -1 : size.longValue(), -1, i, false, null));
			}
			// Both checks come after the loop, so a missing file list is reported before a missing
			// URL.
			if (items.size() == 0)
				throw new InvalidAppletParamException("DownloadFileID1", "missing required parameter");
			if (url == null)
				throw new InvalidAppletParamException("DownloadURL", "missing required parameter");
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle(Messages.getString("choose.download.folder"));
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			// The items and the chosen folder travel to runProgressTask as a two-element array.
			ProgressDialog.runTaskWithProgress(this, this, Messages.getString("downloading.files"), 0, this, "download",
					new Object[] { items, chooser.getSelectedFile() });
			status = "DOWNLOADED";
		} catch (Exception e) {
			displayException(e);
		} finally {
			savePreferences();
		}
	}

	public void runProgressTask(ProgressDialog progressDialog, String taskName, Object parameter) throws Exception {
		// The parameter's shape depends on the task: a Vector of UploadItem for "upload", {Vector
		// of DownloadItem, File} for "download".
		if (taskName.equals("upload")) {
			Vector items = (Vector) parameter;
			for (int i = 0; i < items.size(); i++) {
				// Each item gets an equal slice of the bar; with 4 items the second (i = 1) moves
				// it from 0.25 to 0.5.
				progressDialog.setTaskWindow((double) i / items.size(), (double) (i + 1) / items.size());
				uploadItem(progressDialog, (UploadItem) items.get(i));
			}
		} else if (taskName.equals("download")) {
			Vector items = (Vector) ((Object[]) parameter)[0];
			File folder = (File) ((Object[]) parameter)[1];
			for (int i = 0; i < items.size(); i++) {
				progressDialog.setTaskWindow((double) i / items.size(), (double) (i + 1) / items.size());
				downloadItem(progressDialog, (DownloadItem) items.get(i), folder);
			}
		} else {
			throw new IllegalArgumentException("task name unknown: " + taskName);
		}
	}

	private static File getTempDirectory() {
		// Fixed name under java.io.tmpdir, so leftover temp files from a failed run are found
		// again by the next one.
		File tempDir = new File(System.getProperty("java.io.tmpdir"), "NGPTransactions");
		// Called on every use; a folder that already exists is left alone.
		tempDir.mkdirs();
		return tempDir;
	}

	private void uploadItem(ProgressDialog progressDialog, UploadItem item) throws Exception {
		progressDialog.setTaskCaption(plugin.getUploadCaption(item, item.file.getPath()));
		// Named after the file only, so an existing temp file from an earlier attempt is found and
		// may be resumed.
		File temp = new File(getTempDirectory(), "upload-" + item.file.getName());
		// A temp file is reused only when it exists and the plug-in accepts it; otherwise it is
		// rebuilt through the upload filter.
		if (!temp.exists() || !plugin.canResumeUpload(temp, item.transNum, item.fileNum)) {
			OutputStream out = plugin.getUploadFilter(new FileOutputStream(temp), item.transNum, item.fileNum, this);
			try {
				// Folder items are written as a zip of the whole tree rooted at the folder's own
				// name; plain files are copied as they are.
				if (item.useZip) {
					ZipOutputStream zip = new ZipOutputStream(out);
					zipFolder(zip, item.file, item.file.getName() + "/");
					zip.close();
				} else {
					copyFrom(item.file, out, null, 0);
					out.close();
				}
			} catch (Exception e) {
				// A half-written temp file is deleted so a later attempt cannot resume from it.
				Util.forceClose(out);
				temp.delete();
				throw e;
			}
		}

		HttpPost post = new HttpPost(getURLParameter("UploadURL"), this);
		post.startForm();
		post.addFormElement("Command", "UploadFile");
		post.addFormElement("UserID", userID);
		post.addFormElement("FileID", item.file.getName());
		post.addFormElement("FileType", item.fileType);
		progressDialog.setTaskCaptionUploading(item.file.getName());
		// The progress bar here counts bytes of the filtered temp file, not of the original.
		copyFrom(temp, post.addFileElement("File", item.file.getName()), progressDialog, temp.length());
		post.endForm();
		String reply = new String(readAll(post.getInputStream()), "UTF-8");
		// The server must answer with the marker "##Y##"; otherwise the temp file is kept and the
		// task fails.
		if (reply.indexOf("##Y##") < 0)
			throw new IOException("The server did not accept " + item.file.getName() + ": " + reply);
		progressDialog.setTaskAmountDone(1.0, temp.length(), temp.length());
		// Deleted only after an accepted upload.
		temp.delete();
	}

	private void zipFolder(ZipOutputStream zip, File folder, String path) throws IOException {
		// A directory entry, named with a trailing '/', is written before the folder's contents.
		zip.putNextEntry(new ZipEntry(path));
		zip.closeEntry();
		File[] files = folder.listFiles();
		// Worked example: folder "docs" with "a.txt" and "img/b.png" gives "docs/", "docs/a.txt",
		// "docs/img/" and "docs/img/b.png".
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				// The recursion extends the path so each entry keeps its place below the top
				// folder.
				zipFolder(zip, files[i], path + files[i].getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(path + files[i].getName()));
				copyFrom(files[i], zip, null, 0);
				zip.closeEntry();
			}
		}
	}

	private void downloadItem(ProgressDialog progressDialog, DownloadItem item, File folder) throws Exception {
		progressDialog.setTaskCaption(plugin.getDownloadCaption(item, item.fileName));
		// Kept by file ID across attempts; fetch appends to whatever an earlier failed attempt
		// left.
		File temp = new File(getTempDirectory(), "download-" + item.fileID);
		// Called outside the try below, so a failed fetch leaves the partial download for a later
		// resume.
		fetch(progressDialog, item, temp);

		// Holds the decrypted bytes before they are unpacked or copied to the chosen folder.
		File plain = new File(getTempDirectory(), "plain-" + item.fileID);
		try {
			InputStream in = plugin.getDownloadFilter(new FileInputStream(temp), item.transNum, item.fileNum, this);
			// The text wrapper sits on top of the plug-in's filter, so it sees decrypted bytes.
			if (item.useNativeText)
				in = new NativeTextInputStream(in);
			try {
				// Closing in finally also closes the filtered temp file stream under it.
				copyTo(in, plain);
			} finally {
				in.close();
			}
			if (item.useZip) {
				ZipInputStream zip = new ZipInputStream(new FileInputStream(plain));
				try {
					// Each entry's path is resolved under the chosen folder, so the zipped tree is
					// rebuilt there.
					for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
						File file = new File(folder, entry.getName());
						if (entry.isDirectory()) {
							file.mkdirs();
						} else {
							// Parent folders are made in case an entry comes before its folder's
							// own entry.
							file.getParentFile().mkdirs();
							// ZipInputStream reports end of stream at the end of the current
							// entry, so copyTo writes only that entry.
							copyTo(zip, file);
						}
					}
				} finally {
					zip.close();
				}
			} else {
				OutputStream out = new FileOutputStream(new File(folder, item.fileName));
				try {
					copyFrom(plain, out, null, 0);
				} finally {
					out.close();
				}
			}
		} finally {
			// Both temp files are removed even when decryption or unpacking fails, so a download
			// that failed after fetching starts again from the first byte.
			temp.delete();
			plain.delete();
		}
	}

	/**
	 * Appends the encrypted file to temp chunk by chunk, starting at what temp already holds.
	 */
	private void fetch(ProgressDialog progressDialog, DownloadItem item, File temp) throws Exception {
		// Opened in append mode so bytes from an earlier attempt stay, and the offset below
		// continues after them.
		OutputStream out = new FileOutputStream(temp, true);
		try {
			// Taken after the stream is opened, so it counts the bytes already held; 0 for a fresh
			// file.
			long offset = temp.length();
			while (true) {
				// Checked before each request, so a pause takes effect between chunks rather than
				// in the middle of one.
				while (pleaseWait)
					progressDialog.sleep(200);
				HttpPost post = new HttpPost(item.url, this);
				post.startForm();
				post.addFormElement("Command", "DownloadFile");
				post.addFormElement("UserID", userID);
				post.addFormElement("FileID", item.fileID);
				post.addFormElement("Offset", Long.toString(offset));
				post.endForm();
				InputStream in = post.getInputStream();
				// Checked before reading, so an unknown file ID raises an IOException and no error
				// text is appended to the file.
				if (post.isErrorInFile()) {
					in.close();
					throw new IOException("The server has no file " + item.fileID);
				}
				try {
					// Each reply may be only part of the file; adding its length moves the next
					// request's offset past it.
					offset += copy(in, out, null, 0);
				} finally {
					in.close();
				}
				// Guarded because sizeHint is -1 when the size is unknown; e.g. 3000 of 12000
				// bytes shows 0.25.
				if (item.sizeHint > 0)
					progressDialog.setTaskAmountDone((double) offset / item.sizeHint, offset, item.sizeHint);
				// The server marks the last chunk; until then another request is sent from the new
				// offset.
				if (post.isEndOfFile())
					break;
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Copies in to out; with a progress dialog, shows the bytes done out of total.
	 * Returns the number of bytes copied.
	 */
	private static long copy(InputStream in, OutputStream out, ProgressDialog progressDialog, long total)
			throws IOException {
		// A long, so files over 2 GB are counted without overflow.
		long done = 0;
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
			done += n;
			// A null dialog skips progress, so total may then be 0 without dividing by it;
			// shouldUpdate limits how often the dialog is updated.
			if (progressDialog != null && progressDialog.shouldUpdate())
				progressDialog.setTaskAmountDone((double) done / total, done, total);
		}
		return done;
	}

	private static void copyFrom(File file, OutputStream out, ProgressDialog progressDialog, long total)
			throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// Only the input is closed; the caller still owns the output, which may be a zip entry
			// or a form field.
			copy(in, out, progressDialog, total);
		} finally {
			in.close();
		}
	}

	private static void copyTo(InputStream in, File file) throws IOException {
		// The output file is created or truncated and always closed, but the input is left open
		// for the caller.
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out, null, 0);
		} finally {
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out, null, 0);
		} finally {
			// Unlike copyTo, this closes its input, so callers pass a fresh stream and need not
			// close it.
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * Does the browser's part: reads the page's parameters from a properties file or URL, gives
	 * them to a new applet and calls init() and start().
	 */
	static EncryptionApplet startFromPage(String pageName) throws IOException {
		// Any string with "://" after its first character is taken as a URL; anything else as a
		// local file path.
		final URL page = pageName.indexOf("://") > 0 ? new URL(pageName) : new File(pageName).toURI().toURL();
		final Properties parameters = new Properties();
		InputStream in = page.openStream();
		try {
			parameters.load(in);
		} finally {
			in.close();
		}
		EncryptionApplet applet = new EncryptionApplet();
		// The stub answers getParameter from the loaded properties, as a browser would from the
		// page.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return page; }
			// A name missing from the file yields null, which getStringParameter treats as absent.
			public String getParameter(String name) { return parameters.getProperty(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// Called in the order a browser uses, so init sees the parameters before start.
		applet.init();
		applet.start();
		return applet;
	}

	/**
	 * Starts the applet in AppletDialog; args[0] names a properties file or URL that holds the
	 * page's parameters.
	 */
	public static void main(String[] args) throws Exception {
		// Exactly one argument is required; otherwise the usage is printed and the JVM exits with
		// status 2.
		if (args.length != 1) {
			System.err.println("usage: java encryptionTest.EncryptionApplet <parameters file or URL>");
			System.exit(2);
		}
		// Failures inside init are shown in a dialog rather than thrown, so only unreadable
		// parameters end main here.
		EncryptionApplet applet = startFromPage(args[0]);
		new AppletDialog(null, "Security: " + applet.userID, applet);
		// Runs once the AppletDialog constructor has returned, then stop, destroy and exit with
		// status 0 follow.
		applet.stop();
		applet.destroy();
		System.exit(0);
	}
}
