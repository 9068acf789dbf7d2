/*
 * Builds a modal Swing dialog and routes its buttons, check boxes and Escape key to a Callback,
 * together with the parameter given to show. show blocks until the dialog is disposed; an
 * exception from the callback is stored, the dialog is disposed to end the wait, and show then
 * rethrows it. For a ProgressDialog the close box does nothing by itself and runs closeDialog
 * instead, which reads the applet's status and pleaseWait fields.
 */
package encryptionTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class MyDialog implements ActionListener{

  private JDialog dialog;
  private Component parent;
  private Callback callback;
  private Object parameter;
  private Exception exception;
  private JButton cancelButton;
  private EncryptionApplet applet = null;

  public interface Callback{
    public void dialogEvent(MyDialog source, String command, Object parameter) throws Exception;
  }
  public MyDialog(Component parent, String title, EncryptionApplet applet){
    this.parent = parent;
    this.applet = applet;
    Component c = parent;
    int level = 0;
    while (true){
      // Walks up at most 50 parents looking for a Frame or Dialog owner; if none is found, the
      // dialog gets a null frame owner.
      if (level++ == 50){
        c = null;
      }
      if (c == null || c instanceof Frame){
        dialog = new JDialog((Frame) c, title, true);
        break;
      }else if (c instanceof Dialog){
        dialog = new JDialog((Dialog) c, title, true);
        break;
      }
      c = c.getParent();
    }
    if(this instanceof ProgressDialog){
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      dialog.addWindowListener(
        new WindowAdapter(){
          public void windowClosing(WindowEvent evt){
            closeDialog();
          }
        });
    }
  }
  public Container getContentPane(){
    return dialog.getContentPane();
  }
  public void addWindowListener(WindowListener l){
    dialog.addWindowListener(l);
  }
  public void setDefaultButton(JButton button){
    dialog.getRootPane().setDefaultButton(button);
  }
  public void setCancelButton(JButton button){
    cancelButton = button; 
    // Escape anywhere in the window sends escapeKey, which actionPerformed turns into a click on
    // this button.
    button.registerKeyboardAction( 
                this, "escapeKey", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                  JComponent.WHEN_IN_FOCUSED_WINDOW);
  }
  public void pack(){
  	dialog.pack();
	dialog.pack();
  }
  public void show(Callback callback, Object parameter) throws Exception{
	// Centers the dialog on the screen and clears any exception from an earlier showing, so that
	// exception is not rethrown.
	dialog.setLocationRelativeTo(null);
    this.callback = callback;
    this.parameter = parameter;
    exception = null;
    
    // Blocks here while the modal dialog is open.
    dialog.show();
    if (exception != null){
      exception.printStackTrace();
      throw exception;
    }
  }
  public void dispose(){
    dialog.dispose();
  }
  public JDialog getDialog(){
    return dialog;
  }
  public JButton createButton(String buttonText, String actionName){
    JButton button = new JButton(buttonText);
    Util.fixButtonMnemonic(button);
    button.addActionListener(this);
    button.setActionCommand(actionName);
    if(EncryptionApplet.fontName != null){
      button.setFont(new Font(EncryptionApplet.fontName, button.getFont().getStyle(), button.getFont().getSize()));
  	}
    return button;
  }
  public MyCheckBox createCheckBox(String buttonText, String actionName){
  	MyCheckBox checkBox = new MyCheckBox(buttonText);
    checkBox.addActionListener(this);
    checkBox.setActionCommand(actionName);
    return checkBox;
   }
  public void actionPerformed(ActionEvent e){
    try{
      String command = e.getActionCommand();
      if (cancelButton != null && command.equals("escapeKey")){
        cancelButton.doClick();
      }else if (callback != null){
        callback.dialogEvent(this, command, parameter);
      }
    }catch (Exception ex){
      // Disposing ends the blocking call in show, which then rethrows this exception.
      exception = ex;
      dialog.dispose();
    }
  }
  public void closeDialog(){
    try{
      // A paused task closes at once with pauseAndClose. Otherwise the user is asked, with No as
      // the default choice, and cancel is sent only on Yes; pleaseWait stays true while the
      // question is shown.
      if(applet.status != null && applet.status.equals("PAUSED")){
        callback.dialogEvent(this, "pauseAndClose", this.parameter);
      }
      else{
        applet.pleaseWait=true;
        Object[] options = { Messages.getString("button.yes"), Messages.getString("button.no")};
          int yes_no = JOptionPane.showOptionDialog(dialog, Messages.getString("confirm.cancel.progress"),
                                                  Messages.getString("select.an.option"), JOptionPane.YES_NO_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
          
        if(yes_no == JOptionPane.YES_OPTION){
          if(callback != null)
            callback.dialogEvent(this, "cancel", parameter);
        }
        applet.pleaseWait=false;	
      }
    }catch(Exception ex){
      exception = ex;
      dialog.dispose();
    }
  }
}
