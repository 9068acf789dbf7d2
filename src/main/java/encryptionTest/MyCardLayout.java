/*
 * Card layout whose maximum size takes the largest maximum width and height of all children
 * separately: children with maxima 100x300 and 200x50 give 200x300.
 */
package encryptionTest;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

public class MyCardLayout extends CardLayout{
  public Dimension maximumLayoutSize(Container target){
    Component[] components = target.getComponents();
    Dimension result = new Dimension(0, 0);
    for(int i = 0; i < components.length; i++){
      Dimension maxSize = components[i].getMaximumSize();
      if (result.width < maxSize.width){
        result.width = maxSize.width;
      }
      if (result.height < maxSize.height){
        result.height = maxSize.height;
      }
    }
    return result;
  }
}
