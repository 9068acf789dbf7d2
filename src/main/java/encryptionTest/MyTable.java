package encryptionTest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * This is a scrollable JScrollPane that implements a table.  It is similar to JTable, but
 * the table can be modified programmatically even while shown on the screen (adding or
 * removing rows updates its preferred height).
 * <p>
 * When proportional widths are given, the column widths are recomputed from them
 * whenever the viewport is resized, instead of relying on JTable's resizing modes.
 *
 * Valid column widths should be >= 0, with at least one of them > 0.
 * 0-width columns are invisible.
 */
public class MyTable extends JScrollPane
   implements ComponentListener, MouseListener
{
   /**
    * Cells are never editable by the user; the data changes only through addRow, removeRow and
    * setValueAt.
    */
   private DefaultTableModel dataModel;
   private JTable table;
   int[] proportionalWidths;

   /**
    * Constructs and intializes a new MyTable.
    *
    * @param  columnHeaders    Array of column headers.
    * @param  columnWidths     Unused.
    * @param  proportionalWidths    Relative widths of the columns, or null if the
    *                          column widths should not follow the viewport width.
    * @param  selectable       Whether rows can be selected.
    */
   public MyTable(String[] columnHeaders, int[] columnWidths, int[] proportionalWidths, boolean selectable)
   {
      super();
      // Cloned, so later changes to the caller's array do not alter the column proportions.
      if (proportionalWidths != null)
         this.proportionalWidths = proportionalWidths.clone();

      dataModel = new DefaultTableModel() {
         public boolean isCellEditable(int row, int column) { return false; }
      };
      for (int i=0; i<columnHeaders.length; i++)
         dataModel.addColumn(columnHeaders[i]);

      table = new JTable(dataModel) {
         // Keeps keyboard focus off the table; rows are still selected with the mouse.
         public boolean isFocusTraversable() { // we don't want the table itself to have focus.
            return false;
         }
      };

      table.setColumnSelectionAllowed(false);
      table.setRowSelectionAllowed(selectable);

      // Right now, we always control the column sizes manually
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

      setViewportView(table);
      getViewport().setBackground(Color.white);
      // Called again after each addRow and removeRow, so the viewport's preferred size follows the
      // row count.
      sizeHasChanged();

      // The resize listener is only registered when proportions exist, so componentResized can
      // assume proportionalWidths is non-null.
      if (proportionalWidths != null)
         getViewport().addComponentListener(this);
      // The listener sits on the viewport, so only clicks on the viewport itself, outside the
      // table's rows, clear the selection.
      if (selectable)
         getViewport().addMouseListener(this);
   }

   public void addListSelectionListener(ListSelectionListener listener)
   {
      table.getSelectionModel().addListSelectionListener(listener);
   }
   public int[] getSelectedRows() { return table.getSelectedRows(); }
   public int getSelectedRowCount() { return table.getSelectedRowCount(); }

   public void selectAll() { table.selectAll(); }
   public void removeRow(int r) { dataModel.removeRow(r); sizeHasChanged(); }
   public void addRow(Object[] row) { dataModel.addRow(row); sizeHasChanged(); }
   public Object getValueAt(int r, int c) { return dataModel.getValueAt(r,c); }
   public void setValueAt(Object obj, int r, int c) { dataModel.setValueAt(obj,r,c); }
   public int getRowCount() { return dataModel.getRowCount(); }

   /**
    * Only ever shrinks the preferred height; a table already shorter than height is left as it is.
    */
   public void setMaximumPreferredHeight(int height) {
      Dimension preferredSize = getPreferredSize();
      if (preferredSize.height > height)
         setPreferredSize(new Dimension(preferredSize.width, height));
   }



   private void sizeHasChanged()
   {
      Dimension tableSize = table.getPreferredSize();
      // The preferred height is one row taller than the rows themselves, e.g. 3 rows of 16 pixels
      // give 64 pixels.
      tableSize.height += table.getRowHeight(); // hack, to avoid having to have an empty row
      getViewport().setPreferredSize(tableSize);
   }

   //////////////////////////////////////////////// Implements ComponentListener
   public void componentResized(ComponentEvent e)
   {
      JViewport viewport = (JViewport) e.getComponent();

      // Compute the viewport's width, excluding space to the right taken up by scrollbars
      int width = viewport.getExtentSize().width;
      if (width <= 0) return;

      // Compute the sum of the column widths
      int sum = 0;
      // proportionalWidths must not be longer than the number of columns, or getColumn throws.
      for (int i=0; i<proportionalWidths.length; i++)
         sum += proportionalWidths[i];
      if (sum <= 0) return;

      // Compute the sum of the preferred column widths and use this information to
      // refine the actual viewport width.
      int columnWidthSum = 0;
      for (int i=0; i<proportionalWidths.length; i++)
         columnWidthSum += table.getColumnModel().getColumn(i).getPreferredWidth();
      // Removes the part of the table's width not taken by columns, e.g. viewport 500, table 310,
      // columns 300 gives 490.
      width -= table.getPreferredSize().width - columnWidthSum;

      // Set the widths of the columns to be their proportions of the viewport width.
      for (int i=0; i<proportionalWidths.length; i++)
      {
         // Each column takes its share of what is left, so rounding remainders fall to the later
         // columns and the widths add up exactly, e.g. {1,1,1} over 100 gives 33, 33, 34.
         int actualWidth = 0;
         // Once only zero proportions remain, sum is 0; those columns get width 0 and no division
         // by zero happens.
         if (sum > 0)
            actualWidth = proportionalWidths[i] * width / sum;
         width -= actualWidth;
         sum -= proportionalWidths[i];
         table.getColumnModel().getColumn(i).setPreferredWidth(actualWidth);
      }

      // Pushes the new column widths into the view size so the scroll pane lays out against them.
      viewport.setViewSize(table.getPreferredSize());
   }
   public void componentMoved(ComponentEvent e) {}
   public void componentShown(ComponentEvent e) {}
   public void componentHidden(ComponentEvent e) {}
   ////////////////////////////////////////////// Implements MouseListener
   // clear selection if the ctrl and shift keys aren't pressed.
   public void mouseClicked(MouseEvent e) { if (!e.isControlDown() && !e.isShiftDown()) table.clearSelection(); }
   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}
   public void mousePressed(MouseEvent e) {}
   public void mouseReleased(MouseEvent e) {}
}
