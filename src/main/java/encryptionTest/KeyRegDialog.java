/*
 * Builds and runs a dialog that does one of three jobs, chosen by the button string given to the
 * long constructor: generate and register a new key pair, back up the locally stored private key
 * to a file the user picks, or restore it from such a file. The constructor puts a NewFilePane
 * (backup, restore) or a GeneratePane (registerkeys) into a static MyDialog. NewFilePane collects
 * a path and hands the work to its own GeneratePane by calling preShow and then processData.
 * GeneratePane works out which keys to drop or create and runs the chosen task under a
 * ProgressDialog. It reports the outcome as string codes in applet.status and
 * applet.exceptionAction, which the panes read back once processData returns. The testKeys methods
 * check that a private and a public key belong together by encrypting a small temp file and
 * decrypting it again.
 */
package encryptionTest;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.spec.IvParameterSpec;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;

/**
 * Acts as the MyDialog callback for the key dialog; its nested panes read the package-private
 * fields and the static dialog below.
 */
public class KeyRegDialog implements MyDialog.Callback {
	/**
	 * Host applet; the result codes status, exceptionAction and exceptionUrl are written into it
	 * rather than returned.
	 */
	private EncryptionApplet applet;
	/**
	 * Shared generator handed to both panes and to the encrypting stream; each dialog or button
	 * event reseeds it with the current time.
	 */
	private SecureRandom random;
	
	/**
	 * Static so the static nested NewFilePane can reach it as KeyRegDialog.dialog; every call to
	 * the long constructor replaces it, so it always refers to the most recently built dialog.
	 */
	private static MyDialog dialog;
	
	/**
	 * updateCard reads the card layout, the previous and next buttons and screenStack together;
	 * the last element of screenStack names the visible card.
	 */
	private MyCardLayout cardLayout;
		private Panel cardPane;
		public NewFilePane newFilePane;
		public GeneratePane generatePane;
		    
	private JButton prevButton;
	private JButton nextButton;
	private Vector screenStack;
	
	/**
	 * Left package-private because NewFilePane copies these three values into the GeneratePane it
	 * creates.
	 */
	AWPublicKey[] toVerify;
	KeyRef[] toGenerate;
	URL keyRegistrationURL;
	/**
	 * One of "backup", "registerkeys" or "restore"; it picks the pane and, inside the panes, the
	 * labels and the task to run.
	 */
	String buttonPressed;
	private IvParameterSpec ivspec;
	
	/**
	 * True only when the dialog was built for the backup path.
	 */
	boolean backup=false;
	/**
	 * Static copy of the fallback file name; it is overwritten each time the long constructor
	 * runs.
	 */
	static String defaultKeyFileName=null;
	/**
	 * Codes stored in applet.exceptionAction just before each operation, so a later exception can
	 * be matched to the step that raised it.
	 */
	private final String GENERATEKEYEXCEPTION="GenerateKey";
	private final String BACKUPKEYEXCEPTION="BackupKey";
	private final String RESTOREKEYEXCEPTION="RestoreKey";
	private final String PRIVATEKEYTESTEXCEPTION="PrivateKeyTest";
	/**
	 * Builds no dialog and no pane. It is enough for the testKeys methods, which need only applet
	 * and random.
	 */
	public KeyRegDialog(EncryptionApplet applet, SecureRandom random) {
		this.applet=applet;
		this.random=random;
	}
	
	/**
	 * @param buttonPressed 
	 *   Tells if the button pressed was Generate key and register,
	 *   Backup key or Restore key.
	 */
	public KeyRegDialog(EncryptionApplet applet, Component parent, URL keyRegistrationURL, SecureRandom random,
			File keyFile, File extraKeyFile, String defaultKeyFileName, KeyRef[] toGenerate, AWPublicKey[] toVerify, String buttonPressed,ParameterSpecBean bean) {
		// The registration URL is also given to the applet as exceptionUrl before any pane exists.
		KeyRegDialog.defaultKeyFileName=defaultKeyFileName;
		this.buttonPressed=buttonPressed;
		this.applet=applet;
		this.random=random;
		this.keyRegistrationURL=keyRegistrationURL;
		this.toGenerate=toGenerate;
		this.toVerify=toVerify;
		applet.exceptionUrl=keyRegistrationURL;
		// Must be created before the panes: NewFilePane's constructor calls
		// KeyRegDialog.dialog.getDialog() to build its inner GeneratePane.
		dialog=new MyDialog(parent, (Messages
				.getString("key.registration")),applet);
		Box contentPane=new Box(BoxLayout.Y_AXIS);
	    
		
		//Sponge.
		contentPane.add(Util.createVerticalSponge(5));
		
		//Card layout.
	    cardLayout = new MyCardLayout();
	    
	    cardPane = new Panel(cardLayout);
	        
	        // Exactly one pane is added for a recognised string, and any other string leaves the
	        // dialog empty. A null buttonPressed throws NullPointerException here. Backup and
	        // restore share NewFilePane and differ only through the buttonPressed value passed on.
	        if(buttonPressed.equals("backup")) { 
	    	  newFilePane= new NewFilePane(this, applet, dialog.getDialog(), random, keyFile, defaultKeyFileName, buttonPressed,bean);
	    	  dialog.getContentPane().add(newFilePane);
	    	  backup=true;
	    	}else if(buttonPressed.equals("registerkeys")){
	    		// Only this path stores a GeneratePane on the outer object, which is what
	    		// getPrivateKeyFile reads.
	    		generatePane = new GeneratePane(applet, this, dialog.getDialog(), random, toGenerate, toVerify, keyRegistrationURL, buttonPressed,bean);
	    		dialog.getContentPane().add(generatePane);
	    	}else if(buttonPressed.equals("restore")){
	    		  newFilePane = new NewFilePane(this, applet, dialog.getDialog(), random, keyFile, defaultKeyFileName, buttonPressed,bean);
	    		  dialog.getContentPane().add(newFilePane);
	    	}
	}
	
	/**
	 * Shows the card named by the top of screenStack and requires the stack to be non-empty.
	 * Previous is enabled only when there is a screen below the top. Next reads Finish on the
	 * generatePane card. Example: stack ["first","generatePane"] gives index 1, so Previous is
	 * enabled and the button reads Finish.
	 */
	private final void updateCard() {
		//Show the card for the next screen.
	
		int screenIndex=screenStack.size()-1;
		String thisScreen=(String) screenStack.elementAt(screenIndex);
		
		cardLayout.show(cardPane, thisScreen);
		
		//Interlock the next and previous buttons.
		prevButton.setEnabled(screenIndex>0);
		
		//Set the next button text.
		if(thisScreen.equals("generatePane")){
			nextButton.setText(Messages.getString("button.finish"));
		}else{
			nextButton.setText(Messages.getString("button.next"));
			
		}
		Util.fixButtonMnemonic(nextButton);
	}
	
	/**
	 * Show the dialog.
	 */
	public final void show() throws Exception {
		// Packs first so the size is computed from the pane added in the constructor, then
		// registers this object so its dialogEvent receives the dialog's button events.
		dialog.pack();
		dialog.show(this, null);
	}
	
	/**
	 * In backup and restore mode the outer generatePane stays null, so this returns null even
	 * though NewFilePane's own GeneratePane holds a file.
	 */
	public final File getPrivateKeyFile() {
		if(generatePane!=null){
			return generatePane.getPrivateKeyFile();
		}else{
			return null;
		}
	}
	
	/**
	 * Handle events passed from the dialog.
	 */
	public final void dialogEvent(MyDialog dialog, String buttonPressed, Object parameterObj) throws Exception {
		//Set the random seed.
		random.setSeed(System.currentTimeMillis());
		//If the user pressed the cancel button, dispose of the dialog.
		
		if (buttonPressed.equals("cancel")) {
			// Cancel only disposes the dialog; it does not touch applet.status.
			dialog.dispose();
		}
		else if (buttonPressed.equals("previous")) {
			//Goto the previous card.
			screenStack.remove(screenStack.size()-1);
			// Pops the current screen and redraws. Previous is disabled at the bottom of the
			// stack, which keeps at least one entry for updateCard to read.
			updateCard();
		}
		else if (buttonPressed.equals("next")) {
			String s=(String) screenStack.elementAt(screenStack.size()-1);
			}
	
		}
	/**
	 * Test the keys in the EncryptionPlugin to see if they match.
	 */
	public boolean testKeys() throws IOException, Exception {
		// The private key is read from the plugin before the public key is checked, so a failed
		// read throws even when there is nothing to compare.
		EncryptionPlugin plugin=(EncryptionPlugin) applet.plugin;
		AWPublicKey   publicKey  =applet.currentUserPublicKey;
		AWPrivateKey privateKey=plugin.readPrivateKeys();
		// With no current user public key there is nothing to test against, so the key is
		// accepted.
		if (publicKey == null){
			return true;
		}else{
		 return testKeys(privateKey, publicKey);
		}
	}
	
	/**
	 * Test the given private key to see if it matches the public key in the applet.
	 */
	public boolean testKeys(AWPrivateKey privateKey) throws IOException,Exception {
		//Get the sender's public key.
		AWPublicKey publicKey = applet.currentUserPublicKey;
		// Same rule as above: no current public key means the given private key is accepted
		// without a round trip.
		if (publicKey == null){
			return true;
		}
		else{
			return testKeys(privateKey, publicKey);
		}
	}

	/**
	 * Test the given private and public key against each other.
	 */

	public boolean testKeys(AWPrivateKey privateKey, AWPublicKey publicKey) throws BadKeyException,Exception{
		// Each file starts as null so the finally block deletes only the files that were actually
		// created before a failure.
		File objFile=null;
		File encryptedFile=null;
		File decryptedFile=null;
		// Plain text goes through the encrypting stream and back through the decrypting stream,
		// and then the plain and decrypted files are compared byte for byte.
		try {
			objFile=createTempFile();
			encryptedFile=encryptTempFile(objFile, privateKey, publicKey);
			decryptedFile=decryptTempFile(encryptedFile, privateKey, publicKey);

			//Compare the files.
			if (!matchFiles(objFile, decryptedFile)) {
				System.out.println("key test failed.");
				applet.exceptionAction=PRIVATEKEYTESTEXCEPTION;
				// This throw is caught by the handler just below, which sets the same code and
				// throws a fresh BadKeyException. Any failure, including I/O errors, therefore
				// leaves as BadKeyException, and the method never returns false.
				throw  new BadKeyException("bad or corrupted private key.");
			}
			System.out.println("key test succesful.");
		} catch (Exception e) {
				e.printStackTrace();
			applet.exceptionAction=PRIVATEKEYTESTEXCEPTION;
			throw  new BadKeyException("bad or corrupted private key.");
		} finally {
			//Delete our temporary files.
			if (objFile != null)
				objFile.delete();
			if (encryptedFile != null)
				encryptedFile.delete();
			if (decryptedFile != null)
				decryptedFile.delete();
		}
		return true;
	}

	/**
	 * Writes the 12 bytes of the text "testfile.txt" into a file of that name under
	 * java.io.tmpdir/NGPTransactions and returns it. The fixed name means every call overwrites
	 * the same file. The result of mkdirs is not checked; a missing directory shows up when the
	 * stream is opened.
	 */
	private File createTempFile() throws Exception{
		//Create the temporary object.
		FileOutputStream fout=null;
		try{
			String testFile = "testfile.txt";
			String tmpDir = System.getProperty("java.io.tmpdir");
			
			File tempDir = new File(tmpDir, "NGPTransactions");
			
			tempDir.mkdirs();
			
			Properties systemProperties=System.getProperties();
			String osName = systemProperties.getProperty("os.name");  
			File f=null;
			
			// On systems whose os.name starts with "W" a plain File is used; elsewhere
			// FileSystemView creates the file object.
			if(osName.startsWith("W")){
			f = new File(tempDir,testFile);
			}
			else{
			FileSystemView fs = FileSystemView.getFileSystemView();
			f= fs.createFileObject(tempDir, testFile);
			}
			
			fout = new FileOutputStream(f);
			fout.write("testfile.txt".getBytes());
			fout.close();
			return f;
		}
		catch (Exception  e) {
			// Closes the stream if it was opened, then rethrows so testKeys turns the failure into
			// BadKeyException.
			if(fout!=null){
				fout.close();
				}
			throw e;
		} 
	
	}
	
		
		/**
		 * Writes encryptedtestfile.txt beside the plain file. The output goes through
		 * FileEncryptingOutputStream, which gets the private key and a one-element recipient array
		 * holding the public key.
		 */
		private File encryptTempFile(File objFile,AWPrivateKey privateKey,AWPublicKey publicKey) throws Exception{
		File encryptedFile = new File(objFile.getParent(),"encryptedtestfile.txt");
		OutputStream fileOut=new FileOutputStream(encryptedFile);
		try {
				OutputStream out = fileOut; 
				out = new EncryptionPlugin.FileEncryptingOutputStream(out, privateKey, new AWPublicKey[] { publicKey }, random,applet);
				FileInputStream in = new FileInputStream(objFile);
				try {
					// Copies the input in 4096-byte chunks until read returns -1.
					byte[] buffer = new byte[4096];
					for (;;) {
						int result = in.read(buffer);
						if (result == -1)
							break;
						out.write(buffer, 0, result);
						
					}
				}catch (Exception e) {
					// On a copy failure only the input stream is closed before rethrowing.
					try { in.close(); } catch (Exception ignore) {}
					throw e;
				}
				// The input is closed before the encrypting stream; closing out happens only after
				// the whole input has been written.
				in.close();
				out.close();
			}catch (Exception e) {
							throw e;
					}				
		return encryptedFile;
		
		
		}
		
		/**
		 * objFile here is the encrypted file. It is read through FileDecryptingInputStream with
		 * the same key pair and a new ForwardingInfo, and the plain text goes to
		 * decryptedtestfile.txt in the same directory.
		 */
		private File decryptTempFile(File objFile,AWPrivateKey privateKey,AWPublicKey publicKey ) throws Exception{
			File decryptedFile=null;
			InputStream in=null;
			FileOutputStream out=null;
			//Decrypt temporary file.
					try{
						decryptedFile=new File(objFile.getParent(),"decryptedtestfile.txt");
						in = new FileInputStream(objFile);
						in = new EncryptionPlugin.FileDecryptingInputStream(in, new AWPublicKey[] { publicKey }, privateKey, new EncryptionPlugin.ForwardingInfo(), applet);
						out = new FileOutputStream(decryptedFile);
						//Read bytes and write them to the decrypted file.
						try {
							
							byte[] buf = new byte[4096];
							for (;;) {
								int len = in.read(buf);
								if (len == -1) break;
								
								out.write(buf, 0, len);
							}
							// out is set to null after a successful close so the stream is not
							// referenced again.
							out.close();
							out = null;
						} catch (Exception e) {
								throw e;
						}
						in.close();
						in = null;
						}
					catch (Exception e) {
								throw e;
							}
								return decryptedFile;
		}		
		/**
		 * Returns true only when both files have the same bytes and the same length. A shorter
		 * file returns -1 while the other still returns a byte, so the reads differ. Example:
		 * "abc" against "ab": the third reads are 99 and -1, giving false. Both streams returning
		 * -1 together ends the loop as a match.
		 */
		private boolean matchFiles(File objFile, File objFile2) throws Exception {
			InputStream inputStream  = null;
			InputStream inputStream2 = null;
			try{
				//Compare the files.
				inputStream=new FileInputStream(objFile);
				inputStream2=new FileInputStream(objFile2);
				for (;;) {
					int a = inputStream.read();
					int b = inputStream2.read();
					if (a != b) 
						return false;
					if (a == -1) 
						break;
				}
				return true;
			}catch (Exception e) {
				throw e;
				} finally {
					// Both streams are closed whatever the result, including the early return
					// false.
					Util.forceClose(inputStream);
					Util.forceClose(inputStream2);
				}
		}

	/**
	 * Pane for choosing the private key backup file.
	 */
	private static class NewFilePane extends Box implements ActionListener {
		/**
		 * The pane asks for the backup target or the restore source path; the real work is done by
		 * the hidden GeneratePane held in generatePane.
		 */
		private EncryptionApplet applet;
		private SecureRandom random;
		
		private JDialog dialog;
		
		private String defaultKeyFileName;
		private JTextField keyFileField;
		private JPasswordField passwordField1;
		private JPasswordField passwordField2;
		/**
		 * Never displayed; it runs the backup or restore task after preShow has given it the
		 * chosen file.
		 */
		private GeneratePane generatePane;
		private String buttonPressed;
		
		/**
		 * Create a instance with the given parameters.
		 */
		public NewFilePane(
				KeyRegDialog keyDialog,
				EncryptionApplet applet, 
				JDialog dialog,
				SecureRandom random,
				File keyFile,
				String defaultKeyFileName, 
				String buttonPressed,ParameterSpecBean bean) {

			// A vertical box with a 5-pixel empty border on every side.
			super(BoxLayout.Y_AXIS);
			this.applet = applet;
			this.dialog = dialog;
			this.random = random;
			this.defaultKeyFileName = defaultKeyFileName;
			this.buttonPressed=buttonPressed;
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// Built from KeyRegDialog.dialog, so the static dialog must already exist; it receives
			// the same JDialog as this pane.
			generatePane = new GeneratePane(applet,keyDialog, KeyRegDialog.dialog.getDialog(), random,
					keyDialog.toGenerate, keyDialog.toVerify, keyDialog.keyRegistrationURL,buttonPressed,bean);
			//Add the prompt to the window.
			MyLabel keyFileLabel=null;
			// Only "backup" and "restore" choose a label; with any other value keyFileLabel stays
			// null and the following add and setLabelFor calls fail.
			if(buttonPressed.equals("backup")){
				keyFileLabel = (new MyLabel(Messages
				    .getString	("choose.where.to.save.private.key.file")));
			}else if(buttonPressed.equals("restore")){
				 keyFileLabel = (new MyLabel(Messages
				    .getString("choose.bacup.file.location")));
			}
			add(keyFileLabel);
			
			// 36 columns wide; it is pre-filled with keyFile's path when a file was passed in, and
			// the backup-directory rule below may replace that text.
			keyFileField = new JTextField(36);
			if (keyFile != null){
				keyFileField.setText(keyFile.getPath());
			}
			keyFileLabel.setLabelFor(keyFileField);
			
			//Add the OK, and Cancel buttons.
			JButton okButton     = new JButton(Messages.getString("button.ok"));
			okButton.setActionCommand("ok");
			okButton.addActionListener(this);
			JButton cancelButton = new JButton(Messages.getString("button.cancel"));
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);
			
			//Sponge
			Box contentPane=new Box(BoxLayout.Y_AXIS);
			contentPane.add(Util.createVerticalSponge(5));
			
			Util.equalizeButtonSizes(new JButton[] {okButton, cancelButton});
			Box buttonsPane = new Box(BoxLayout.X_AXIS);
			int spacerWidth = 5;
			buttonsPane.add(Box.createHorizontalGlue());
			buttonsPane.add(okButton);
			buttonsPane.add(Util.createHorizontalSponge(spacerWidth));
			buttonsPane.add(cancelButton);
			//Sponge.
			buttonsPane.add(Util.createHorizontalSponge(165));
			contentPane.add(buttonsPane);
			contentPane.add(Util.createVerticalSponge(5));
			// When the applet has a backup directory, the field is set to directory + separator +
			// userID + ".key". Example: directory /home/u/bk and userID bob give
			// /home/u/bk/bob.key.
			if(applet.getBackupKeysDirectory()!=null){
					String backupFilePath=applet.getBackupKeysDirectory()
					+File.separator+applet.userID+".key";
					keyFileField.setText(backupFilePath);
					}
							
			JButton browse=null;
			// Browse opens a save chooser in backup mode and an open chooser in restore mode; the
			// command string picks the branch in actionPerformed.
			if(buttonPressed.equals("backup")){
				 browse = Util.createButton(Messages.getString("button.browse"),"browsesaveas",this);
			}else if(buttonPressed.equals("restore")){
				 browse = Util.createButton(Messages.getString("button.browse"),"browseopen",this);
			}
			
			add(Util.createTextAndButtonPane(keyFileField, browse));
			add(contentPane);
			}
		
		/**
		 * Handle browse events for the dialog box's save dialog button and the ok/cancel buttons
		 * in the bottom of the dialog box.
		 */
		public final void actionPerformed(ActionEvent e) {
			//Set the random seed.
			random.setSeed(System.currentTimeMillis());
			
			// Dispatches on the action command set on each button: browsesaveas, browseopen, ok or
			// cancel.
			String actionbuttonPressed=e.getActionCommand();
			//Handle the browse chooser button.
			if (actionbuttonPressed.equals("browsesaveas")) {
				JFileChooser fc = new JFileChooser();
				fc.setDialogTitle(Messages
						.getString("new.private.key.file"));
				//Set the selected file or the default key file name.
				try {
					// An empty field throws on purpose so the catch falls back to
					// defaultKeyFileName as the preselected file.
					String fileName=keyFileField.getText();
					if (fileName.length() == 0){
						throw new Exception();
					}
					fc.setSelectedFile(new File(fileName));
				}
				catch (Exception ex) { fc.setSelectedFile(new File(defaultKeyFileName)); }
				// The field changes only when the user approves a file; a cancelled chooser leaves
				// the text as it was.
				int returnVal = fc.showSaveDialog(dialog);
				if (returnVal == JFileChooser.APPROVE_OPTION)
					keyFileField.setText(fc.getSelectedFile().getPath());
				//Re-seed the random number generator.
				random.setSeed(System.currentTimeMillis());
			}
				//Handle the open chooser button.
			else if (actionbuttonPressed.equals("browseopen")) {
				JFileChooser fc = new JFileChooser();
				fc.setDialogTitle(Messages
						.getString("backup.private.key.file"));
				//Set the selected file or the default key file name.	
				
				try {
					// The open chooser uses the same fallback rule as the save chooser above.
					String fileName=keyFileField.getText();
					if (fileName.length() == 0){
						throw new Exception();
					}
					fc.setSelectedFile(new File(fileName));
				}
				catch (Exception ex) { fc.setSelectedFile(new File(defaultKeyFileName)); }
				int returnVal = fc.showOpenDialog(dialog);
				if (returnVal == JFileChooser.APPROVE_OPTION)
					keyFileField.setText(fc.getSelectedFile().getPath());
				//Re-seed the random number generator.
				random.setSeed(System.currentTimeMillis());
			}
			
			else if (actionbuttonPressed.equals("ok")){
				
		 		// The mode string given at construction decides whether OK backs up or restores.
		 		if(buttonPressed.equals("backup")){
					File keyFile=getPrivateKeyFile();
					
					// new File("") has an empty path, so an empty field shows an error and leaves
					// the dialog open for another try.
					if(keyFile.getPath().length()==0){
						JOptionPane.showMessageDialog(null,Messages.getString("enter.location.to.store.backup.file"), Messages.getString("error"), JOptionPane.ERROR_MESSAGE);
					}else{
					try {
							// The inner GeneratePane gets the file, no password and isNewFile
							// true. A failure here is only printed, and processData still runs.
							generatePane.preShow(getPrivateKeyFile(),null,true);
					} catch (Exception e1) {
					e1.printStackTrace();
					}
					// processData runs the BackingupKey task under a progress dialog; the task
					// sets applet.status to BACKEDUP only when the file was written.
					generatePane.processData();
					if(applet.status.equals("BACKEDUP")){
					Object[] options = { Messages.getString("button.ok") };
					 JOptionPane.showOptionDialog(dialog,
							Messages.getString("key.backup.is.complete"),
							Messages.getString("message"),
							JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE,
							null, options, options[0]);
					 applet.status="BACKEDUP";
					}
					// The dialog is closed whether or not the backup succeeded.
					dialog.dispose();
					}
				}else if(buttonPressed.equals("restore")){
					// Restore validates the path the same way as backup, then runs the
					// RestoringKey task and reacts to the status code it leaves.
					File keyFile=getPrivateKeyFile();
					if(keyFile.getPath().length()==0){
						JOptionPane.showMessageDialog(null,Messages.getString("enter.backup.file.location"), Messages.getString("error"), JOptionPane.ERROR_MESSAGE);
					}else{
					try {
							generatePane.preShow(getPrivateKeyFile(),null,true);
					} catch (Exception e1) {
					e1.printStackTrace();
					}
					generatePane.processData();
					// ERROR means the user declined a warning in the task; a cancellation message
					// is shown.
					if((applet.status.equals("ERROR"))){
						JOptionPane.showMessageDialog(dialog,Messages.getString("restore.canceled"));
						applet.status="ERROR";
					}
					else if(applet.status.equals("FILENOTEXIST")){
						// FILENOTEXIST keeps the dialog open so the user can enter another path.
						applet.status="FILENOTEXIST";
					}else if(applet.status.equals("RESTORED") ){
						
					Object[] options = { Messages.getString("button.ok")};
					 JOptionPane.showOptionDialog(dialog,
							Messages.getString("key.restore.is.complete"),
							Messages.getString("message"),
							JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE,
							null, options, options[0]);
					 applet.status="RESTORED";
					}
					// Only RESTORED and ERROR close the dialog here. Other codes, such as
					// FILENOTEXIST or an unchanged status after a user mismatch, leave it open.
					if(applet.status.equals("RESTORED")||applet.status.equals("ERROR"))
					{
						dialog.dispose();
						
					}
					
					}
				
				}
			}
			//Handle the cancel button.
			else if (actionbuttonPressed.equals("cancel")){
				// Cancel records CANCELED before closing so the applet can tell the dialog was
				// abandoned.
				applet.status="CANCELED";
				dialog.dispose();
				}
		}
		
			
		/**
		 * Preshow the dialog box and give the password field the focus.
		 */
		public final void preShow() throws Exception{
			passwordField1.requestFocus();
		}
		
		/**
		 * Validate the keyfile from the text field and the passwords, displaying error
		 * messages for invalid conditions to the screen. 
		 */
		public final boolean processData() {
			
			
			// Returns true only when the file's parent is an existing directory and both password
			// fields hold the same text; each failure shows its own error box. A bare file name
			// has no parent and is rejected.
			File keyFile = new File(keyFileField.getText());
			
			String password1 = new String(passwordField1.getPassword());
			String password2 = new String(passwordField2.getPassword());
			//Check for validity.
			File parent = keyFile.getParentFile();
			if (parent!=null && parent.isDirectory()) {
				
				if (!password1.equals(password2)) {
					JOptionPane.showMessageDialog(dialog, Messages
							.getString("two.passwords.not.same"), 
							Messages.getString("bad.password"), JOptionPane.ERROR_MESSAGE);
					return false;
					}
				
			return true;
			} else {
				JOptionPane.showMessageDialog(dialog, Messages
						.getString("file.name.not.valid"), Messages
						.getString("invalid.file.name"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		
		/**
		 * Get the private key file named in the text field.
		 */
		public final File getPrivateKeyFile() {
			// A new File is built from the current text on each call; an empty field gives an
			// empty path, which the OK handler checks for.
			return new File(keyFileField.getText());
		}
		
		/**
		 * Get the private key password from the first password field.
		 */
		public final String getPrivateKeyPassword() {
			return new String(passwordField1.getPassword());
		}

		
		private String ngettext(String key, String plural, int quantity){
				return applet.ngettext(key, plural, quantity);
			}
	}	
	
	/**
	 * Runs the key tasks for all three modes. The card shown to the user only offers OK and
	 * Cancel; preShow stores the file state, processData analyzes the keys and starts the named
	 * task, and runProgressTask does the work on ProgressDialog's request.
	 */
	private static class GeneratePane extends JPanel implements ActionListener, ProgressDialog.TaskRunner {
		private EncryptionApplet applet;
		private SecureRandom random;
		private JDialog dialog;
		private KeyRef[] toGenerate;
		private AWPublicKey[] toVerify;
		private URL keyRegistrationURL;
		/**
		 * Holds the single noWorkCard; preShow shows it when the analysis finds nothing to delete
		 * or generate.
		 */
		private MyCardLayout cardLayout;
		private Box noWorkCard;
		private Component advancedPane;
		private JEditorPane advancedTextPane;

		private Box variablePane;
		private boolean showAdvanced;
		private JButton toggleButton;
		/**
		 * Set by preShow and read again by processData and the backup and restore tasks, so
		 * preShow must run first.
		 */
		private File keyFile;
		private String password;
		private boolean isNewFile;
		JButton okButton;
		JButton cancelButton;
		String buttonPressed;
		static String KEYGEN_STR=null;
		/**
		 * After savePrivateKey runs, holds the private key encrypted under the user-ID key, before
		 * the second encryption layer is added.
		 */
		byte[] encryptedKeyArray = null;
		ParameterSpecBean bean=null;
		/**
		 * The owning dialog, used for the exception-action codes and for testKeys.
		 */
		KeyRegDialog keyRegDialog=null;
		
		/**
		 * Builds one card holding a message and an OK/Cancel row. OK sends "generatekeys", which
		 * actionPerformed treats as the request to process.
		 */
		public GeneratePane(EncryptionApplet applet,KeyRegDialog keyRegDialog, JDialog dialog, SecureRandom random,
				KeyRef[] toGenerate, AWPublicKey[] toVerify, URL keyRegistrationURL,String buttonPressed,ParameterSpecBean bean) {
			
			this.applet = applet;
			this.keyRegDialog=keyRegDialog;
			this.dialog = dialog;
			this.random = random;
			this.toGenerate = toGenerate;
			this.toVerify = toVerify;
			this.keyRegistrationURL = keyRegistrationURL;
			this.buttonPressed=buttonPressed;
			this.bean=bean;
			noWorkCard = new Box(BoxLayout.Y_AXIS);
			noWorkCard.add(Box.createVerticalGlue());
			MyLabel message = new MyLabel(Messages.getString("click.ok.to.generate.keys.and.store.in.a.file"), SwingConstants.CENTER);
			noWorkCard.add(message);
			noWorkCard.add(Box.createVerticalGlue());
			
			// The layout is kept in a field so preShow can show cards by name on this panel.
			setLayout(cardLayout = new MyCardLayout());
			add(noWorkCard, "noWorkCard");
			
			Box buttonspane=new Box(BoxLayout.X_AXIS);
			okButton     = new JButton(Messages.getString("button.ok"));
			okButton.setActionCommand("generatekeys");
			okButton.addActionListener(this);
			cancelButton = new JButton(Messages.getString("button.cancel"));
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);
			buttonspane.add(okButton);
			buttonspane.add(cancelButton);
			
			noWorkCard.add(buttonspane);
			
		}
		

		/**
		 * Builds a box holding a header and a read-only HTML editor in a 200x75 scroll pane; the
		 * editor is also stored in advancedTextPane.
		 */
		private final Component getAdvancedPane() {
			Box pane = new Box(BoxLayout.Y_AXIS);
			
			//Add header.
			pane.add(new MyLabel(Messages
					.getString("KeyRegDialog.3")));
			
			//Add text area to the advanced panel.
			JScrollPane scrollPane = new JScrollPane();
			advancedTextPane = new JEditorPane("text/html", "");
			advancedTextPane.setEditable(false);
			scrollPane.setViewportView(advancedTextPane);
			scrollPane.setPreferredSize(new Dimension(200,75));
			pane.add(scrollPane);
			pane.add(Util.createVerticalSponge(5));
			return pane;
		}
		
		/**
		 * Show the current screen.
		 */
		public final void preShow(File keyFile, String password, boolean isNewFile) throws Exception {
			//Update the HTML with an analysis of the tasks.
			this.keyFile = keyFile;
			// Stored so processData and runProgressTask can repeat the analysis and find the
			// chosen file without arguments.
			this.password = password;
			this.isNewFile = isNewFile;
			
			// vArray follows analyzeTasks' order: index 0 holds the deleted entries, index 1 the
			// entries to generate.
			Vector[] vArray  = analyzeTasks(keyFile, password, isNewFile);
			Vector deletedList  = vArray[0];
			Vector generateList = vArray[1];
			
			StringBuffer html = new StringBuffer();
			html.append("<font size='2'>");
			// Each entry is an Object[] of a KeyRef, a reason and, when it has three elements, a
			// value substituted into the reason. Each entry becomes one list item showing the key
			// ID, its version and the reason.
			if (deletedList.size() > 0) {
				html.append(ngettext(Messages.getString("following.key.needs.to.be.removed.from.key.file"), Messages.getString("following.keys.needs.to.be.removed.from.key.file"), deletedList.size()));
				html.append("<ul>");
				Iterator i = deletedList.iterator();
				while (true) {
					if (!i.hasNext()) break;
					
					Object[] info = (Object[]) i.next();
					KeyRef keyRef = (KeyRef) info[0];
					String reason = info[1].toString();
					if (info.length == 3){
						reason = EncryptionApplet.substitute(reason, info[2]);
					}
					
					html.append("<li>");
					html.append(keyRef.keyID);
					html.append(" ");
					html.append(EncryptionApplet.substitute(Messages.getString("key.version"), keyRef.keyVersion));
					html.append(" ");
					html.append(EncryptionApplet.substitute(Messages.getString("reason"), reason));
					html.append("</li>");
				}
				html.append("</ul>");
			}
			if (generateList.size() > 0) {
				html.append("<br>");
				html.append(ngettext(Messages.getString("following.key.id.needs.to.have.keys.generated"), Messages.getString("following.key.ids.needs.to.have.keys.generated"), generateList.size()));
				html.append("<ul>");
				Iterator i = generateList.iterator();
				while (true) {
					if (!i.hasNext()) break;
					Object[] info = (Object[]) i.next();
					KeyRef keyRef = (KeyRef) info[0];
					String reason = info[1].toString();
					if (info.length == 3) reason = EncryptionApplet.substitute(reason, info[2]);
					html.append("<li>");
					html.append(keyRef.keyID);
					html.append(" ");
					html.append(EncryptionApplet.substitute(Messages.getString("key.version"), keyRef.keyVersion));
					html.append(" ");
					html.append(EncryptionApplet.substitute(Messages.getString("reason"), reason));
					html.append("</li>");
				}
				html.append("</ul>");
			}
			html.append("</font>");
			// noWorkCard is the only card added, so this shows it only when both lists are empty.
			if ((deletedList.size()) == 0 && (generateList.size() == 0)){
				cardLayout.show(this, "noWorkCard");
			}
			
		}
		
		/**
		 * Run all the actions in the list.  Return false on an error.
		 */		
		public final boolean processData() {				
		// Repeats the analysis from the fields stored by preShow and passes the whole result array
		// to the task as its parameter.
		try {
				Vector[] analysisResults  = analyzeTasks(keyFile, password, isNewFile);
				Vector generateList       = analysisResults[1];
				//Run the backup or restore, or the key generation if there is anything to do.
				if (generateList.size() > 0 || !buttonPressed.equals("registerkeys")){
					if(buttonPressed.equals("registerkeys")){
						ProgressDialog.runTaskWithProgress(dialog, applet, Messages.getString("generating.and.registering.keys"), 0,
								this, "generateKeys", analysisResults);
						}
					else if(buttonPressed.equals("backup")){
						ProgressDialog.runTaskWithProgress(dialog, applet,Messages.getString("backingup.private.key"),0,
									this,"BackingupKey",analysisResults);
						}
					else if(buttonPressed.equals("restore")){
						ProgressDialog.runTaskWithProgress(dialog, applet,Messages.getString("restoring.private.key"),0,
								this,"RestoringKey",analysisResults);
						}
				}
				return true;
			} catch (Exception e) {
				// Failures are shown through the applet and reported as false instead of being
				// rethrown.
				applet.displayException(e);
				return false;
			}
		}
				
		/**
		 * Store the encrypted private key in a file in the user's home directory.
		 */
		
		private void savePrivateKey(EncryptionApplet applet, Vector keyList, SecureRandom random) throws 
		EncryptionUtil.BadFileOrPasswordException,NoSuchAlgorithmException,NoSuchProviderException,IOException{
			// Writes NgpPrivate<userid>.key in the user's home directory. The file holds the
			// upper-cased user ID bytes, followed by the private key encrypted twice: first under
			// a key built from the upper-cased user ID, then under the key from getEncryptionKey.
			OutputStream out = null;
			try {
				byte iv[] = new byte[16];
				// The same IvParameterSpec is used for both layers, and the backup and restore
				// tasks build theirs in the same way.
				IvParameterSpec ivspec = new IvParameterSpec(iv);
				String userid =applet.getParameter("UserID"); 
				String upperUserId=userid.toUpperCase(Locale.ENGLISH);
				String encKeyStr=null;
				try{
					// getEncryptionKey is given the user ID for both of its arguments; its result
					// becomes the outer-layer key.
					encKeyStr=EncryptionUtil.getEncryptionKey(userid, userid);
					
				}catch(Exception e){
					throw e;
				}
				Key key=EncryptionUtil.create_aes_key(upperUserId.getBytes(),0,userid.length());
				Cipher aesCipher=EncryptionUtil.getAESCipher();
				aesCipher.init(Cipher.ENCRYPT_MODE, key, ivspec, "autoweb");
				// Only element 0 is saved; generateKeys inserts the new key at index 0 so that
				// this is the key written.
				AWPrivateKey privateKey=(AWPrivateKey) keyList.get(0);
				encryptedKeyArray=aesCipher.doFinal(privateKey.bytes);
				Key encKey=EncryptionUtil.create_aes_key(encKeyStr.getBytes(),0,encKeyStr.length());
				Cipher aesEncKeyCipher=EncryptionUtil.getAESCipher();
				aesEncKeyCipher.init(Cipher.ENCRYPT_MODE, encKey, ivspec, "autoweb");
				String encryptedFileWithEncKey="NgpPrivate"+ userid + ".key";
				Properties systemProperties=System.getProperties();
				String osName = systemProperties.getProperty("os.name");  
				File f=null;
				// The same os.name split as createTempFile picks how the file object is built.
				if(osName.startsWith("W")){
					f = new File(applet.getUserHomeDirectory(),encryptedFileWithEncKey);
					}
					else{
					FileSystemView fs = FileSystemView.getFileSystemView();
					File home=new File(applet.getUserHomeDirectory());
					f= fs.createFileObject(home, encryptedFileWithEncKey);
					}
					FileOutputStream encryptedWithEncKeyFile=new FileOutputStream(f);
					out=encryptedWithEncKeyFile;
					
					byte[] encyptedWithEncKeyArray=aesEncKeyCipher.doFinal(encryptedKeyArray);
					byte[] userIDbyte=upperUserId.getBytes();
					// The plain user ID header is written first because the backup and restore
					// readers size their first read from the user ID's byte length.
					encryptedWithEncKeyFile.write(userIDbyte,0,userIDbyte.length);
					encryptedWithEncKeyFile.write(encyptedWithEncKeyArray,0,encyptedWithEncKeyArray.length);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a missing UserID parameter or a key-derivation error, is
				// reported as BadFileException with this one message.
				throw new EncryptionUtil.BadFileException((gettext_noop("The file could not be written.")));
			} finally {
				Util.forceClose(out);
			}
		}
		
		/**
		 * Get the private key file passed to preShow.
		 */
		public final File getPrivateKeyFile() {
			// The file last passed to preShow, or null before preShow runs.
			return keyFile;
		}
		
		/**
		 * Run the named task (generate, backup or restore) for the progress dialog.
		 */
		public void runProgressTask(
				ProgressDialog progressDialog, String taskName, Object parameter) throws Exception {
			//Run each action in sequence.
			if (taskName.equals("generateKeys")) {
				// Each branch stores its exception code in the applet before doing anything that
				// can throw.
				applet.exceptionAction=keyRegDialog.GENERATEKEYEXCEPTION;
				Vector[] analysisResults  = (Vector[]) parameter;
				generateKeys(progressDialog, analysisResults);
			}
			else if(taskName.equals("BackingupKey")){	
				applet.exceptionAction=keyRegDialog.BACKUPKEYEXCEPTION;
				// An existing file at the chosen path is deleted before the stored key is read.
				String path=keyFile.getPath();
				File f = new File(path); 
			    if(f.exists()){
			    	f.delete();
			    }
				byte iv[] = new byte[16];
				IvParameterSpec ivspec = new IvParameterSpec(iv);
				String userID=applet.getStringParameter("UserID");
				File encryptedFile = new File(applet.getUserHomeDirectory(),
						"NgpPrivate" + userID + ".key");
				
				FileInputStream encryptedInputFile=new FileInputStream(encryptedFile);
				// The header length is the byte count of the upper-cased user ID, and the rest of
				// the stored file is the doubly encrypted key. Example: user ID "bob" gives a
				// 3-byte header, so a 51-byte file leaves 48 data bytes.
				byte userIDByte[]=new byte[userID.toUpperCase(Locale.ENGLISH).getBytes().length];
				byte encryptedDataByte[]= new byte[(int) encryptedFile.length() - userIDByte.length];
				encryptedInputFile.read(userIDByte,0,userIDByte.length);
				encryptedInputFile.read(encryptedDataByte,0,encryptedDataByte.length);
				encryptedInputFile.close();
				String userIDRead=new String(userIDByte);
				String encKeyStr=null;
				Key encKey=null;
				Cipher aesDecryptCipher=null;
				byte[] decryptedWithEncKeyArray=null;
				
				//Try the MAC address key first, then fall back to the user ID based key.
				try{
						// The outer layer is first tried with a key built from the MAC address; if
						// that fails, the key from getEncryptionKey is tried, and a second failure
						// ends the task with that exception.
						encKeyStr=EncryptionUtil.getMacAddress();
						encKey=EncryptionUtil.create_aes_key(encKeyStr.getBytes(),0,encKeyStr.length());
						aesDecryptCipher=EncryptionUtil.getAESCipher();
						aesDecryptCipher.init(Cipher.DECRYPT_MODE, encKey, ivspec, "autoweb");
						decryptedWithEncKeyArray=aesDecryptCipher.doFinal(encryptedDataByte);
					}catch(Exception e){
						try{
							encKeyStr=EncryptionUtil.getEncryptionKey(userID, userID);
							encKey=EncryptionUtil.create_aes_key(encKeyStr.getBytes(),0,encKeyStr.length());
							aesDecryptCipher=EncryptionUtil.getAESCipher();
							aesDecryptCipher.init(Cipher.DECRYPT_MODE, encKey, ivspec, "autoweb");
							decryptedWithEncKeyArray=aesDecryptCipher.doFinal(encryptedDataByte);
						}catch(Exception ex){
							throw ex;
						}
						
					}
				
				// Removing the outer layer leaves the key encrypted only under the user-ID key;
				// that form, after the header read from the stored file, becomes the backup
				// content.
				String parent=keyFile.getParent();
				String enteredFileName=keyFile.getName();
				// A name with no directory part has no parent; the user sees an error and the
				// status becomes ERROR.
				if (parent!=null)
					{
					  StringTokenizer strToken=new StringTokenizer(enteredFileName,".");
					  String enteredFileNameWithExtention=null;
					  String newFileName=null;
					  // A name without a dot gets ".key" appended; any other name is used as
					  // entered. Example: "mybackup" becomes mybackup.key in the same folder,
					  // while "mybackup.dat" is kept.
					  if(strToken.countTokens()==1){
						  enteredFileNameWithExtention=enteredFileName+".key";
						  File  newFile=new File(parent,enteredFileNameWithExtention);
						  newFileName=newFile.getPath();
						}else{
							File  newFile=new File(parent,enteredFileName);
						  newFileName=newFile.getPath();
						}
					  File backupFile=new File(newFileName);
					  FileOutputStream backupOutFile=new FileOutputStream(backupFile);
					  backupOutFile.write(userIDRead.getBytes());
					  backupOutFile.write(decryptedWithEncKeyArray);
					  backupOutFile.close();
					  
					  applet.status="BACKEDUP";
					
					}else{
						JOptionPane.showMessageDialog(null,Messages.getString("enter.location.to.store.backup.file"), Messages.getString("error"), JOptionPane.ERROR_MESSAGE);
						applet.status="ERROR";
					}
				
				}else if(taskName.equals("RestoringKey")){
					applet.exceptionAction=keyRegDialog.RESTOREKEYEXCEPTION;
					// Restore reads a backup written by the branch above: the user ID header, then
					// data encrypted under the user-ID key.
					String path=keyFile.getPath();
					String userid=applet.getParameter("UserID");
					File backupFile=new File(path);
					if(backupFile.exists()){
						String upperRestoreUserId=userid.toUpperCase(Locale.ENGLISH);
						FileInputStream encryptedFileInput=new FileInputStream(backupFile);
						byte []readUserIDByte=new byte[upperRestoreUserId.getBytes().length];
						encryptedFileInput.read(readUserIDByte,0,readUserIDByte.length);
						String readUserID=new String(readUserIDByte);
						String upperReadUserID=readUserID.toUpperCase(Locale.ENGLISH);
						// The header check ignores case. On a mismatch, Cancel (index 1) sets
						// ERROR; OK or closing the box leaves the status unchanged and restores
						// nothing.
						if(!upperReadUserID.equals(upperRestoreUserId)){
							encryptedFileInput.close();
							Object[] options = { Messages.getString("button.ok"),Messages.getString("button.cancel")};
							int dialogReturn=JOptionPane.showOptionDialog(null,Messages.getString("selected.file.not.this.user.specific"), Messages.getString("warning"),
									JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
									null, options, options[0]);
							if(dialogReturn==1){
								applet.status="ERROR";
								}
							
						}else{
							byte iv[] = new byte[16];
							IvParameterSpec ivspec = new IvParameterSpec(iv);
							// The decryption key is built from the header bytes read from the
							// file, which match the current user ID apart from case.
							Key restoreUserIdKey=EncryptionUtil.create_aes_key(readUserID.getBytes(),0,readUserID.length());
							Cipher aesCipher=EncryptionUtil.getAESCipher();
							aesCipher.init(Cipher.DECRYPT_MODE, restoreUserIdKey, ivspec, "autoweb");
							byte encryptedUserIdArray[]=new byte[(int)backupFile.length()-readUserIDByte.length];
							encryptedFileInput.read(encryptedUserIdArray,0,encryptedUserIdArray.length);
							encryptedFileInput.close();
							byte [] decryptedWithUserIdArray=aesCipher.doFinal(encryptedUserIdArray);
							try{
									AWPrivateKey privateKey=new AWPrivateKey(decryptedWithUserIdArray);
									// The decrypted key must pass testKeys against the current
									// public key before anything is written; a mismatch throws
									// BadKeyException into the handler below.
									keyRegDialog.testKeys(privateKey);
									Cipher aesUserIdCipher=EncryptionUtil.getAESCipher();
									// The key is encrypted again under the user-ID key and then
									// under the getEncryptionKey key, giving the same layout
									// savePrivateKey writes.
									aesUserIdCipher.init(Cipher.ENCRYPT_MODE, restoreUserIdKey, ivspec, "autoweb");
									byte[] encryptedWithUserIdArray=aesUserIdCipher.doFinal(decryptedWithUserIdArray);
									String encKeyStr=null;
									try{
											encKeyStr=EncryptionUtil.getEncryptionKey(userid, userid);
											
									}catch(Exception e){
										throw e;
									}
									Key encKey=EncryptionUtil.create_aes_key(encKeyStr.getBytes(),0,encKeyStr.length());
									Cipher aesEncKeyCipher=EncryptionUtil.getAESCipher();
									aesEncKeyCipher.init(Cipher.ENCRYPT_MODE, encKey, ivspec, "autoweb");
									byte[] encryptedWithEncKeyArray=aesEncKeyCipher.doFinal(encryptedWithUserIdArray);
									File restoreFile = new File(applet.getUserHomeDirectory(), "NgpPrivate"
													+ userid + ".key");
									FileOutputStream encryptedWithEncKeyFile=new FileOutputStream(restoreFile);
									encryptedWithEncKeyFile.write(readUserID.getBytes());
									encryptedWithEncKeyFile.write(encryptedWithEncKeyArray);
									encryptedWithEncKeyFile.close();
									applet.status="RESTORED";
								}catch(Exception e){
									// Any failure inside this block shows an error, closes the
									// dialog, sets the status to Exception and reports the
									// exception to the applet.
									applet.displayError(gettext_noop(Messages.getString("bad.private.key")),"" + e);
									dialog.dispose();
									applet.status="Exception";
									applet.reportExceptionInternal(e);
									
								}
						}
					
					}else if(!backupFile.exists()){
						Object[] options = { Messages.getString("button.ok"),Messages.getString("button.cancel")};
						int dialogReturn=JOptionPane.showOptionDialog(null,Messages.getString("specified.file.does.not.exist"), Messages.getString("warning"),
								JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
									null, options, options[0]);
						// OK (index 0) sets FILENOTEXIST so the pane stays open for a new path;
						// Cancel or closing the box sets ERROR.
						if(dialogReturn==JOptionPane.OK_OPTION){
							applet.status="FILENOTEXIST";
						}else {
							applet.status="ERROR";
						}
						}
					}			
			else if (taskName.equals("cancel")) {
				//Cancel the entire operation.
				applet.status="CANCELED";
				
			}
			else {
				// Only the task names handled above are accepted; any other name throws.
				throw new IllegalArgumentException("task name unknown: " + taskName);
			}
		}
				
		/**
		 * Generate keys and register the public key with the server.
		 */
		private void generateKeys(ProgressDialog progressDialog, Vector[] analysisResults) 
		throws Exception {
			// The deleted entries are only logged here; nothing is removed from disk.
			Vector deletedList  = analysisResults[0];
			Vector generateList = analysisResults[1];
			Vector keyList      = analysisResults[2];
			Object[] keypair=null;
			if (deletedList.size() > 0) {
				Iterator i = deletedList.iterator();
				for (;;) {
					if (!i.hasNext()) break;
					Object[] info = (Object[]) i.next();
					String reason = info[1].toString();
					if (info.length == 3) reason = EncryptionApplet.substitute(reason, info[2]);
					System.out.println(info[0] + " (Reason: " + reason + ")");
				}
			}
			int count = 0;
			Iterator i = generateList.iterator();
			for (;;) {
				if (!i.hasNext()) break;
				Object[] info = (Object[]) i.next();
				KeyRef keyRef = (KeyRef) info[0];
				String reason = info[1].toString();
				if (info.length == 3) reason = EncryptionApplet.substitute(reason, info[2]);
				System.out.println(keyRef + " (Reason: " + reason + ")");
				// Each key gets an equal slice of the progress bar. Example: with 2 entries, the
				// first key covers 0.0 to 0.5.
				progressDialog.setTaskWindow(
						(double) count / generateList.size(), (double) (count+1) / generateList.size());
				progressDialog.setTaskCaption(
					EncryptionApplet.substitute(Messages.getString("processing.mail.box"), keyRef.keyID));
				progressDialog.setTaskAmountDone(0, Messages.getString("generating.keys"));
				// The new pair comes back as an array holding the private key at index 0 and the
				// public key at index 1.
				keypair = EncryptionUtil.generateNewKeyPair(keyRef, random);
				progressDialog.setTaskAmountDone(0.8,Messages.getString("registering.public.key"));
				// Registration happens before the key is stored, so a rejected registration throws
				// and no key file is written.
				registerPublicKey((AWPublicKey) keypair[1]);
				//save the new keypair into the current keylist
				keyList.insertElementAt(keypair[0], count);
				progressDialog.setTaskAmountDone(1.0, Messages.getString("done"));
				count++;
				/*Only the first generated and registered key is kept;
				  no further keys are generated. */
				 
				if (count == 1){
					break;
				}
				
			}
			/*Store the generated private key into a file.*/
			savePrivateKey(applet, keyList, random);
			
			/*Test keys generated with the public key and the private key.*/
			if(keypair!=null){
				// A failed test throws BadKeyException after the key has been registered and
				// saved.
				keyRegDialog.testKeys((AWPrivateKey)keypair[0],(AWPublicKey) keypair[1]);
			}
			
		}
		
		/**
		 * Register this public key with the server.
		 */
		private void registerPublicKey(AWPublicKey key) throws IOException {
			// The user name, host name, MAC address, user ID and hex-encoded public key are sent
			// as form fields with the RegisterKey command.
			String userName = EncryptionUtil.getUserName();
			String hostName = EncryptionUtil.getHostName();

			//Connect to the public key server and post this registration.  If this method
			//completes without throwing an exception, then the registration is verified.
			
			
			HttpPost post = new HttpPost(keyRegistrationURL, applet);
			System.out.println("applet.userID=" + applet.userID);
			post.startForm();
			post.addFormElement("Command", "RegisterKey");
			post.addFormElement("UserID", applet.userID);
			post.addFormElement("Key", Util.hexString(key.bytes));
			post.addFormElement("UserName", userName);
			post.addFormElement("HostName", hostName);
			post.addFormElement("MACAddress",EncryptionUtil.getMacAddress());
			post.endForm();
			
			//Read from the input stream.
			InputStream in =  post.getInputStream();
			System.out.println("keyRegistrationURL=" + keyRegistrationURL);
			System.out.println("content length in registerKeys is:" + post.getContentLength());
			// The whole response is read into memory before the stream is closed.
			byte[] totalStream=in.readAllBytes();
			String strStream=new String(totalStream);
			in.close();
			
			// String.matches must fit the whole response, and "." does not match line terminators,
			// so this passes only when the response contains ##Y## and no line breaks.
			if (!strStream.matches(".*##Y##.*")) throw new IOException("Failed to register public key");

			//Reset in memory keys.
			AWPublicKey[] publicKeys = ((EncryptionPlugin)applet.plugin).publicKeys;
			// Each plugin public key whose key ID equals the current user's key ID is replaced.
			// The comparison uses the old current key, so this must run before
			// currentUserPublicKey is reassigned.
			for (int i = 0; i < publicKeys.length; i++){
				if (applet.currentUserPublicKey != null && publicKeys[i].keyID.equals(applet.currentUserPublicKey.keyID)){
					publicKeys[i] = key;
				}
			}
			//Reset current public key.
			applet.sendersPublicKey = Util.hexString(key.bytes);
			// The hex form and the object are both updated so later tests and sends use the newly
			// registered key.
			applet.currentUserPublicKey = key;
		}
		
		/**
		 * Analyze the tasks performed in the current session.
		 * 
		 * Return: a Vector[] holding the deleted list, the generate list,
		 * then the current key list.
		 */
		
		
		private final Vector[] analyzeTasks(
			File keyFile, String password, boolean isNewFile)  throws Exception {
			//Start with an empty list of private keys -- deleting any corrupt private keys.
			Vector privateKeys = new Vector(4);
			Vector deletedList = new Vector();
			Iterator j = privateKeys.iterator();
			while (true) {
				if (!j.hasNext()) break;
				AWPrivateKey key=(AWPrivateKey)j.next();
				if (!key.check()) {
					j.remove();
					deletedList.add(new Object[] {key.getKeyRef(), gettext_noop("The private key is corrupt.")});
				}
			}
			
			//Go through the current registered public keys -- remove any private keys
			//that do not have a valid public key.
			for (int i = 0; i < toVerify.length; i++) {
				Iterator j1 = privateKeys.iterator();
				while (true) {
					if (!j1.hasNext()) 
						break;
					AWPrivateKey key=(AWPrivateKey)j1.next();
					if (!key.keyID.equals(toVerify[i].keyID))
						continue;
					// A private key newer than its registered public key was never registered. A
					// key of the same version must match its public key. Older versions are left
					// for the age rule below.
					if (key.keyVersion >= toVerify[i].keyVersion) {
						//If the key matches, continue on to the next key.
						if (key.keyVersion > toVerify[i].keyVersion) {
							j1.remove();
							deletedList.add(new Object[] {key.getKeyRef(), gettext_noop("The public key was never registered.")});
						}						
						else if (!key.matches(toVerify[i])) { 
							j1.remove();
							deletedList.add(new Object[] {key.getKeyRef(), gettext_noop("The registered public key does not match the private key.")});
						}
					}
				}
			}

			//Go through the current explicitly requested keys and remove any private keys
			//that do not have a valid public key -- the key generation is added to the
			//generate list lower in this routine.
			for (int i = 0; i < toGenerate.length; i++) {
				Iterator j1 = privateKeys.iterator();
				while (true) {
					if (!j1.hasNext()) break;
					AWPrivateKey key=(AWPrivateKey)j1.next();
					if (!key.keyID.equals(toGenerate[i].keyID)) continue;
					// Any private key at or above the requested version is dropped, because a new
					// key of that version will be generated.
					if (key.keyVersion >= toGenerate[i].keyVersion) {
						j1.remove();
						deletedList.add(new Object[] {key.getKeyRef(), gettext_noop("The public key was never registered.")});
					}
				}
			}
			
			//Go through keys and remove any key superseded by a version that is
			//more than 60 days old.
			HashMap maxKeyVersion = new HashMap();
			// The cutoff is now minus 60 days in milliseconds: 60*24*3600*1000 = 5,184,000,000.
			// The product is a long because days is long, so it cannot overflow int.
			long days = 60, cutoffTime = System.currentTimeMillis() - (days * 24 * 3600 * 1000);
			Iterator j1 = privateKeys.iterator();
			while (true) {
				if (!j1.hasNext()) break;
				AWPrivateKey key=(AWPrivateKey)j1.next();
				// For each key ID, this records the highest version among keys created at or
				// before the cutoff.
				if (key.creationTime > cutoffTime) continue;
				Short vers = (Short) maxKeyVersion.get(key.keyID);
				if (vers != null && vers.shortValue() >= key.keyVersion) continue;
				maxKeyVersion.put(key.keyID, new Short(key.keyVersion));
			}
			Iterator j2 = privateKeys.iterator();
			while (true) {
				if (!j2.hasNext()) break;
				AWPrivateKey key=(AWPrivateKey)j2.next();
				Short cutoffVers = (Short) maxKeyVersion.get(key.keyID);
				// Drops any key older than that version. Example: version 1, version 2 made 90
				// days ago, and version 3 made last week give a cutoff version of 2, so only
				// version 1 is removed.
				if (cutoffVers != null && key.keyVersion < cutoffVers.shortValue()) {
					j2.remove();
					deletedList.add(new Object[] {key.getKeyRef(), gettext_noop("This private key was superceded by a newer version more than {0} days ago."), Long.toString(days)});
				}
			}

			//Add explicitly requested keys, and a new version for each registered public key
			//that has no valid private key, to the generate list.
			Vector generateList = new Vector(toGenerate.length);
			for (int i = 0; i < toGenerate.length; i++) {
				generateList.add(new Object[] {toGenerate[i], gettext_noop("The system requested a new key.")});
			}
			for (int i = 0; i < toVerify.length; i++) {
				boolean found = false;
				Iterator j3 = privateKeys.iterator();
				for (;;) {
					if (!j3.hasNext()) break;
					AWPrivateKey key=(AWPrivateKey)j3.next();
					if (key.keyID.equals(toVerify[i].keyID) &&
						key.keyVersion == toVerify[i].keyVersion)
					{
						found = true;
						break;
					}
				}
				if (!found) {
					// Asks for the next version of a registered key that has no private key.
					// Example: registered version 4 gives a request for version 5. The short cast
					// wraps 32767 to -32768.
					generateList.add(new Object[] {new KeyRef(toVerify[i].keyID, (short) (toVerify[i].keyVersion + 1)), gettext_noop("The key file does not contain a valid key version {0}."), Short.toString(toVerify[i].keyVersion)});
				}
			}
			
			//Return the results.
			return new Vector[] {deletedList, generateList, privateKeys};
		}
				
		/**
		 * Handle the generate keys and cancel buttons.
		 */
		public final void actionPerformed(ActionEvent e) {
			//Set the random seed.
			random.setSeed(System.currentTimeMillis());
			// Starts false, so any command other than generatekeys falls into the ERROR branch
			// below before the cancel check overrides it.
			boolean status=false;
			String buttonPressedInGeneratePane=e.getActionCommand();
			//Handle the run button.
			if (buttonPressedInGeneratePane.equals("generatekeys")) {
				// The status is set to REGISTERED and the dialog closed whatever processData
				// returned; a false result turns the status into ERROR below.
				status=processData();
				
				applet.status="REGISTERED";
					dialog.dispose();
			}
			
			// After a successful run the user is asked whether to back up now: Yes, No or Cancel.
			if(status){
				Object[] options = { Messages.getString("button.yes"),Messages.getString("button.no"), Messages.getString("button.cancel")};
		          int yes_no_cancel=JOptionPane.showOptionDialog(dialog,
					 Messages.getString("key.registration.is.complete"), Messages.getString("select.an.option"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, options, options[0]);
					
				if(yes_no_cancel==JOptionPane.YES_OPTION){
					ParameterSpecBean bean=new ParameterSpecBean();
					EncryptionApplet.AutowebPlugin plugin=null;
					// The plugin class is named by the Plugin applet parameter and created by
					// reflection. Load and instantiation failures are only printed, leaving plugin
					// null.
					String p = applet.getParameter("Plugin");
					 if (p != null) {
						try {
							try { plugin = (EncryptionApplet.AutowebPlugin) Class.forName(p).newInstance(); }
					          catch (IllegalAccessException e1) { e1.printStackTrace(); }
					        }
					        catch (ClassNotFoundException e1) { new EncryptionApplet.InvalidAppletParamException("Plugin", "Class not found (" + p + ")").printStackTrace(); }
					        catch (InstantiationException  e1) { new EncryptionApplet.InvalidAppletParamException("Plugin", "Could not instantiate class (" + p + ")").printStackTrace(); }
					try {
						plugin.init(applet);
					} catch (Exception e1) {
						 // An init failure keeps BACKEDUP if it was already set; otherwise it
						 // records ERROR.
						 if(applet.status.equals("BACKEDUP")){
			                    
							applet.status="BACKEDUP";
								 }else{
									 applet.status="ERROR";
								 }
					}
					  }
					try {
						// Starts the backup flow through the plugin with the "backup" mode and a
						// fresh ParameterSpecBean; failures are printed and not rethrown.
						plugin.onBeforeTransfers(applet, true, "backup", bean);
					} catch (Exception e1) {e1.printStackTrace();}
					
				}else if(yes_no_cancel==JOptionPane.CANCEL_OPTION || yes_no_cancel==JOptionPane.NO_OPTION){
					// No and Cancel both record that registration finished and the backup was
					// skipped.
					applet.status="REGISTERED&BACKUPCANCELED";
					dialog.dispose();
					}
			}else{
				applet.status="ERROR";
			}
			//Handle the cancel button.
			if (buttonPressedInGeneratePane.equals("cancel")) {
				// Cancel replaces the ERROR set above with CANCELED, since status stays false for
				// this command.
				applet.status="CANCELED";
				dialog.dispose();
			}
			
		}
		
		private String ngettext(String key, String plural , int quantity) {
			return applet.ngettext(key, plural, quantity);
		}

		/**
		 * Returns its argument unchanged, so the reason strings reach the lists and messages as
		 * written in the code.
		 */
		private static String gettext_noop(String key) {
			return key;
		}
	}
	
}
