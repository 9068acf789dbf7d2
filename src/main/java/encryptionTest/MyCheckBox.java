/*
 * Holds a JCheckBox at the left of a horizontal box, with glue filling the rest, and forwards
 * selection, enabling, listener and command calls to it. The check box is passed to
 * Util.fixButtonMnemonic.
 */
package encryptionTest;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class MyCheckBox extends Box{

  private static final long serialVersionUID = 1L;
  private JCheckBox checkBox;

  public MyCheckBox(String text){
    super(BoxLayout.X_AXIS);
    checkBox = new JCheckBox(text);
    Util.fixButtonMnemonic(checkBox);
    add(checkBox);
    add(Box.createHorizontalGlue());
    // When the applet's font name is set, it replaces only the font family and keeps the style and
    // size.
    if(EncryptionApplet.fontName != null)
      checkBox.setFont(new Font(EncryptionApplet.fontName, checkBox.getFont().getStyle(), checkBox.getFont().getSize()));
  }
  public boolean isSelected(){
    return checkBox.isSelected();
  }
  public void setSelected(boolean value){
    checkBox.setSelected(value);
  }
  public void setEnabled(boolean value){
    checkBox.setEnabled(value);
  }
  public void addActionListener(ActionListener l){
    checkBox.addActionListener(l);
  }
  public void setActionCommand(String s){
    checkBox.setActionCommand(s);
  }
}
