/*
 * Shows a modal dialog that embeds a given applet above a row of five buttons, and turns each
 * button press into a call on that applet. The constructor builds the layout, registers the dialog
 * itself as every button's listener, and ends by making the dialog visible. actionPerformed then
 * matches the button's action command and calls the corresponding EncryptionApplet method with the
 * argument "complete".
 */
package encryptionTest;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

class AppletDialog extends JDialog implements ActionListener {
   JFrame parent = null;
   /**
    * Set once in the constructor and cast to EncryptionApplet on every button press.
    */
   JApplet applet = null;

   public AppletDialog(JFrame parent,String title,JApplet applet){
      super(parent, title, true);
      
      // A null parent is allowed, and the dialog then keeps its default location. Otherwise it is
      // offset by a quarter of the parent's size: a parent at (100, 50) sized 800x600 puts the
      // dialog at (300, 200).
      if (parent != null) {
         Dimension parentSize = parent.getSize(); 
         Point p = parent.getLocation(); 
         setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
      }
      
      this.applet = applet;
      
      
      JPanel objPanel = new JPanel(new BorderLayout() );
      objPanel.add(applet,"Center");
      getContentPane().add(objPanel);
      JPanel buttonPane = new JPanel();
      JButton uploadButton = new JButton("Upload Files");
      uploadButton.setActionCommand("uploadfiles");
      uploadButton.addActionListener(this);

      JButton downloadButton = new JButton("Download Files");
      downloadButton.setActionCommand("downloadfiles");
      downloadButton.addActionListener(this);

      JButton registerRestoreButton = new JButton("Regsiter Keys");
      registerRestoreButton.setMnemonic(KeyEvent.VK_R);
      registerRestoreButton.setActionCommand("registerkeys");
      registerRestoreButton.addActionListener(this);

      JButton backupKeysButton = new JButton("Backup Keys");
      backupKeysButton.setActionCommand("backupkeys");
      backupKeysButton.addActionListener(this);

      JButton restoreKeysButton = new JButton("Restore Keys");
      restoreKeysButton.setActionCommand("restorekeys");
      restoreKeysButton.addActionListener(this);

      buttonPane.add(uploadButton);
      buttonPane.add(downloadButton);
      buttonPane.add(registerRestoreButton);
      buttonPane.add(backupKeysButton);
      buttonPane.add(restoreKeysButton);
      getContentPane().add(buttonPane, BorderLayout.SOUTH);
      this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      this.pack();
      // Replaces the packed size, so the dialog is 400x400 whatever the applet and buttons would
      // prefer.
      setSize(400,400);
      // Because the dialog is modal, this call blocks until the dialog is closed, so the
      // constructor does not return before then.
      this.setVisible(true);
   }
        public void actionPerformed(ActionEvent e) {
            try {

                String command = e.getActionCommand();
                // Commands are compared case-insensitively against the lowercase strings set on
                // the buttons, and an unmatched command does nothing.
                if (command.equalsIgnoreCase("uploadfiles")) {
                    ((EncryptionApplet) applet).uploadFilesInternal("complete");
                }
                else if (command.equalsIgnoreCase("downloadfiles")) {
                    ((EncryptionApplet) applet).downloadFiles("complete");
                }
                else if (command.equalsIgnoreCase("registerkeys")) {
                    ((EncryptionApplet) applet).registerRestore("complete");
                }
                else if (command.equalsIgnoreCase("backupkeys")) {
                    ((EncryptionApplet) applet).backupKeys("complete");
                }
                else if (command.equalsIgnoreCase("restorekeys")) {
                    ((EncryptionApplet) applet).restoreKeys("complete");
                }
            }
            catch(Exception ex) {
                // Every exception from the cast or the called method ends here, and only this
                // fixed text is printed, without the exception itself.
                System.out.println("Exception occured...");
            }
        }
    }
