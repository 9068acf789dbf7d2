/*
 * Holds a JRadioButton at the left of a horizontal box and adds it to the given group when there
 * is one, so the group's buttons deselect each other.
 */
package encryptionTest;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class MyRadioButton extends Box{

  private JRadioButton radio;

  public MyRadioButton(String text, ButtonGroup group){
    super(BoxLayout.X_AXIS);
    radio = new JRadioButton(text);
    Util.fixButtonMnemonic(radio);
    add(radio);
    add(Box.createHorizontalGlue());
    if (group != null){
      group.add(radio);
    }
  }
  public boolean isSelected(){
    return radio.isSelected();
  }
  public void setSelected(boolean value){
    radio.setSelected(value);
  }
}
