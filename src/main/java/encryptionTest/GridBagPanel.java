package encryptionTest;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This panel lay out controls in grid bag layout.
 *
 * <br/><br/>
 * Pefered width and height need to be set for the panel and it's components if this panel is used inside a scroll pane.<br/>
 * Preffered size need to be set for the components if a common height and width is applied to same type of controls.<br/>
 *
 **/
class GridBagPanel extends JPanel {

	//No of columns
	private int columns = 0;
	/**
	 * Total width shared among the columns. It sizes text fields and combo boxes.
	 */
	private int width = 0; 
	
	//Grid bag constraints
	GridBagConstraints gridBagCons	= null;
	
	//Holds current cell number.
	int gridx = 0;
	int gridy = 0;
	
	/**
	 * Constructor for setting the layout for the panel.
	 * 
	 **/
	public GridBagPanel(int columns ,int width){
		super();
		
		this.columns = columns;
		this.width = width;
		
		setLayout(new GridBagLayout());
		gridBagCons = new GridBagConstraints();
		
		gridBagCons.ipadx=5;
		gridBagCons.ipady=5;
		
//		 Align the new component towards left
		gridBagCons.anchor  = GridBagConstraints.WEST;
		
		getParent();
	}
	
	/**
	 * Add's off a component to the panel.
	 * 
	 * @param objComponent
	 **/
	public void add(JComponent objComponent){
		
		//Positioning the cells correctly.
		
		if(gridx < columns -1 ) {
			// Post-increment: this cell takes the current column, and the next add moves one
			// column right.
			gridBagCons.gridx = gridx++;
			gridBagCons.gridy = gridy;
		} else if(gridx == columns-1 ) {
			// The last column of a row: after placing it, wrap to column 0 of the next row.
			gridBagCons.gridx = gridx;
			gridBagCons.gridy = gridy;
			gridx			  = 0; 
			gridy++;
		}
		
		// Text fields are placed in a flow panel with a button that writes the literal text "NULL"
		// into the field.
		if(objComponent instanceof JTextField) {
			JPanel objPanel = new JPanel(new FlowLayout());
			
			JButton btnNull = new JButton("NULL");
			btnNull.setPreferredSize(new Dimension(70,20));
			btnNull.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					// Set the text in the control to "NULL"
					((JTextField)objComponent).setText("NULL");
				}
			});
			// Integer division, so a width of 640 with 2 columns gives (640-40)/2 = 300 pixels per
			// field.
			objComponent.setPreferredSize(new Dimension((width-40)/columns,20));
			
			objPanel.add(objComponent);
			objPanel.add(btnNull);
			
			add(objPanel, gridBagCons);
		} else if(objComponent instanceof JComboBox){
			objComponent.setPreferredSize(new Dimension((width-40)/columns,20));
			
			add(objComponent, gridBagCons);
		} else {
			add(objComponent, gridBagCons);
		}
	}
}
