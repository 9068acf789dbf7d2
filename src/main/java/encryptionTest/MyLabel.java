/*
 * Shows text as a column of JLabels, one per line split at "\n", inside a horizontal box whose
 * glue places the column at the left, center or right.
 */
package encryptionTest;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class MyLabel extends Box implements SwingConstants
{
  private Box innerBox;

  public MyLabel(String text)
  {
    this(text, LEFT);
  }


  // Each line of the text becomes its own label, stacked vertically.
  public MyLabel(String text, int alignment)
  {
    super(BoxLayout.X_AXIS);
    innerBox = new Box(BoxLayout.Y_AXIS);
    for(;;)
    {
      int index = text.indexOf("\n");
      if (index == -1)
      {
        index = text.length();
      }
      JLabel label = new JLabel(text.substring(0, index));
      label.setForeground(Color.black);
      Util.fixLabelMnemonic(label);
      innerBox.add(label);

      // Stops after the last line, so a trailing newline adds no empty label: "a\nb" gives two
      // labels and "a\n" gives one.
      if ((index + 1) >= text.length())
      {
        break;
      }
      text = text.substring(index + 1);
    }
    if ((alignment == CENTER) || (alignment == RIGHT))
    {
      add(Box.createHorizontalGlue());
    }
    add(innerBox);
    if (alignment != RIGHT)
    {
      add(Box.createHorizontalGlue());
    }
  }


  public void setLabelFor(Component target)
  {
    int numLabels = innerBox.getComponentCount();
    for (int i = 0; i < numLabels; ++i)
    {
      ((JLabel) innerBox.getComponent(i)).setLabelFor(target);
    }
  }


  public void setText(String text)
  {
    // Replaces only the last line's label; any earlier lines keep their text.
    JLabel lastLabel = (JLabel) innerBox.getComponent(innerBox.getComponentCount() - 1);
    lastLabel.setText(text);
  }
}
