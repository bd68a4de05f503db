package com.zalrorel.viperclients.common;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.lang.reflect.Field;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * This holds the paper, orientation, unit and margin controls. paperSizeBox and orientationBox are
 * only created by addComponents, so readFrom and writeTo must follow it.
 */
public abstract class PageSetupPanel {

	/**
	 * The order matches unitBox indices. This point is 1/72.27 inch, so 1 mm is 72.27/25.4 points.
	 */
	static final double[] unitToPoints = {
		72.27, 	// 1 in = 72.27 points
		2.8452756, 	// 1 mm = 72.27/25.4 = 2.8452756 points
		1		// 1 point = 1 point
	};

	/**
	 * The printer job class 
	 */
	protected PrinterJob printerJob;
	
	/**
	 * Pages format box
	 */
	protected JComboBox<String> paperSizeBox; 
	
	/**
	 * Orientation box
	 */
	protected JComboBox<String> orientationBox;

    /**
     * A maximum value for margin values, depending on the margin unit.
     */
    private static final double[] maxValues = { 3.0, 100.0, 300.0 };

    /**
     * The step size for margin values, depending on the margin unit.
     */
    private static final double[] stepSizes = { 0.1, 0.5, 1.0 };

	/**
	 * The units in which the margins are specified
	 */
	protected JComboBox<String> unitBox = new JComboBox<String>(new String[] {
			"inch", // 0
			"mm", // 1
			"point" // 2
	});

    /**
     * Current unit index that is selected.
     */
    private int currentUnitIndex = 0;

    /**
     * JSpinner for left margin.
     */
    protected JSpinner leftMarginSpinner = new JSpinner(new SpinnerNumberModel(
        0.0, -5.0, 5.0, 0.1));
    /**
     * JSpinner for right margin.
     */
    protected JSpinner rightMarginSpinner = new JSpinner(new SpinnerNumberModel(
        0.0, -5.0, 5.0, 0.1));
    /**
     * JSpinner for top margin.
     */
    protected JSpinner topMarginSpinner = new JSpinner(new SpinnerNumberModel(
        0.0, -5.0, 5.0, 0.1));
    /**
     * JSpinner for bottom margin.
     */
    protected JSpinner bottomMarginSpinner = new JSpinner(new SpinnerNumberModel(
            0.0, -5.0, 5.0, 0.1));

	protected ResourceBundle bundle;
	
	protected Insets labelInsets = new Insets(2,2,2,2);
	
	protected Insets fieldInsets = new Insets(2,4,2,2);

	public PageSetupPanel(ResourceBundle bundle) {
		super();
		
		this.bundle = bundle;
	}

	/**
	 * Writes the margin settings to a PageSetup object  
	 * @throws Exception Throws if we have any exception
	 */
	public void writeTo(PageSetup setup) throws Exception {
		
		// The selected item is a MediaSizeName or OrientationRequested field name, such as ISO_A4,
		// which PageSetup also uses as its default.
		setup.setPaperFormat((String)paperSizeBox.getSelectedItem());
		setup.setOrientation((String)orientationBox.getSelectedItem());

		int unitIndex = unitBox.getSelectedIndex();

		setup.setUnit(unitIndex);
		//Margin attribute values have to be stored in points
        try {
            // The cast truncates toward zero, so the fraction is lost. For example, 0.5 inch is
            // 36.135 points and is stored as 36.
            setup.setLeftMargin((int) (((Double) leftMarginSpinner.getValue()).doubleValue()
                            * unitToPoints[unitIndex]));
        } catch (NumberFormatException e) {
            throw new Exception(bundle.getString("Invalid_left_margin_tiff"));
        }

        try {
            setup.setRightMargin((int) (((Double) rightMarginSpinner.getValue()).doubleValue()
                            * unitToPoints[unitIndex]));
        } catch (NumberFormatException e) {
            throw new Exception(bundle.getString("Invalid_right_margin_tiff"));
        }

        try {
            setup.setTopMargin((int) (((Double) topMarginSpinner.getValue()).doubleValue()
                            * unitToPoints[unitIndex]));
        } catch (NumberFormatException e) {
            throw new Exception(bundle.getString("Invalid_top_margin_tiff"));
        }

        try {
            setup.setBottomMargin((int) (((Double) bottomMarginSpinner.getValue()).doubleValue()
                            * unitToPoints[unitIndex]));
        } catch (NumberFormatException e) {
            throw new Exception(bundle.getString("Invalid_bottom_margin_tiff"));
        }
	}

	/**
	 * Reads the page setup from a PageSetup object
	 */
	public void readFrom(PageSetup setup) {
		
		// A non-editable JComboBox ignores a name missing from its list and keeps the previous
		// selection.
		if (setup.getPaperFormat() == null) {
			paperSizeBox.setSelectedItem("ISO_A4");
		} else {
			paperSizeBox.setSelectedItem(setup.getPaperFormat());
		}

		if (setup.getOrientation() == null) {
			orientationBox.setSelectedItem("PORTRAIT");
		} else {
			orientationBox.setSelectedItem(setup.getOrientation());
		}

		// The unit must be 0 to 2, or this throws. Changing the index fires onUnitChanged once the
		// listener is attached. The bounds are then reset and all four values overwritten below,
		// so that conversion has no lasting effect.
		unitBox.setSelectedIndex(setup.getUnit());
		
        // Set bounds for jspinners
        currentUnitIndex = setup.getUnit();
        // Left margin
        ((SpinnerNumberModel) leftMarginSpinner.getModel())
            .setMaximum(new Double(maxValues[currentUnitIndex]));
        ((SpinnerNumberModel) leftMarginSpinner.getModel())
            .setMinimum(new Double(-maxValues[currentUnitIndex]));
        ((SpinnerNumberModel) leftMarginSpinner.getModel())
            .setStepSize(new Double(stepSizes[currentUnitIndex]));
        // Top margin
        ((SpinnerNumberModel) topMarginSpinner.getModel())
            .setMaximum(new Double(maxValues[currentUnitIndex]));
        ((SpinnerNumberModel) topMarginSpinner.getModel())
            .setMinimum(new Double(-maxValues[currentUnitIndex]));
        ((SpinnerNumberModel) topMarginSpinner.getModel())
            .setStepSize(new Double(stepSizes[currentUnitIndex]));
        // Right margin
        ((SpinnerNumberModel) rightMarginSpinner.getModel())
            .setMaximum(new Double(maxValues[currentUnitIndex]));
        ((SpinnerNumberModel) rightMarginSpinner.getModel())
            .setMinimum(new Double(-maxValues[currentUnitIndex]));
        ((SpinnerNumberModel) rightMarginSpinner.getModel())
            .setStepSize(new Double(stepSizes[currentUnitIndex]));
        // Bottom margin
        ((SpinnerNumberModel) bottomMarginSpinner.getModel())
            .setMaximum(new Double(maxValues[currentUnitIndex]));
        ((SpinnerNumberModel) bottomMarginSpinner.getModel())
            .setMinimum(new Double(-maxValues[currentUnitIndex]));
        ((SpinnerNumberModel) bottomMarginSpinner.getModel())
            .setStepSize(new Double(stepSizes[currentUnitIndex]));
        // Assign values to jspinners
		leftMarginSpinner.setValue(
		        new Double( (1.0*setup.getLeftMargin())/unitToPoints[currentUnitIndex] ) );
		// Stored points are converted back to the display unit. For example, 36 points in inches
		// is 36/72.27, about 0.498.
		rightMarginSpinner.setValue(
		        new Double( (1.0*setup.getRightMargin())/unitToPoints[currentUnitIndex] ) );
		topMarginSpinner.setValue(
		        new Double( (1.0*setup.getTopMargin())/unitToPoints[currentUnitIndex] ) );
		bottomMarginSpinner.setValue(
		        new Double( (1.0*setup.getBottomMargin())/unitToPoints[currentUnitIndex] ) );
	}
	
	/**
	 * Add the components to the panel 
	 * @param panel	The panel to add components to
	 * @param row the starting row for the components
	 * @return the new row index
	 */
	protected int addComponents(JPanel panel, int row) {
		
		//Paper Format
		panel.add(new JLabel(bundle.getString("paper_Format"), SwingConstants.RIGHT), 
				new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, 
						GridBagConstraints.EAST, GridBagConstraints.NONE, 
						labelInsets, 0, 0));
		
		// ISO_A4 only selects the attribute class. The list holds the names of every supported
		// MediaSizeName constant.
		paperSizeBox = new JComboBox<String>(new DefaultComboBoxModel<String>(supportedValueNames(MediaSizeName.ISO_A4)));
		
		// The combo spans two columns, so long paper names have room.
		panel.add(paperSizeBox, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				fieldInsets, 0, 0));
		
		
		//Orientation
		panel.add(new JLabel(bundle.getString("Orientation"), SwingConstants.RIGHT), 
				new GridBagConstraints(0, row+1, 1, 1, 0.0, 0.0, 
						GridBagConstraints.EAST, GridBagConstraints.NONE, 
						labelInsets, 0, 0));
		
		orientationBox = new JComboBox<String>(new DefaultComboBoxModel<String>(supportedValueNames(OrientationRequested.PORTRAIT)));

	    panel.add(orientationBox, new GridBagConstraints(1, row+1, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				fieldInsets, 0, 0));
		
		//Unit
		panel.add(new JLabel(bundle.getString("Unit"), SwingConstants.RIGHT), 
				new GridBagConstraints(0, row+2, 1, 1, 0.0, 0.0, 
						GridBagConstraints.EAST, GridBagConstraints.NONE, 
						labelInsets, 0, 0));
		
        // Listens for changes.
        unitBox
            .addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onUnitChanged(e);
                }
            });
		panel.add(unitBox, new GridBagConstraints(1, row+2, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				fieldInsets, 0, 0));

		
		//Left margin
		panel.add(new JLabel(bundle.getString("label_LeftMargin"), SwingConstants.RIGHT), 
				new GridBagConstraints(0, row+3, 1, 1, 0.0, 0.0, 
						GridBagConstraints.EAST, GridBagConstraints.NONE, 
						labelInsets, 0, 0));
		
		// An ipadx of 50 widens the spinner beyond its preferred size.
		panel.add(leftMarginSpinner, new GridBagConstraints(1, row+3, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				fieldInsets, 50, 0));
		
		
		//Right margin
		panel.add(new JLabel(bundle.getString("label_RightMargin"), SwingConstants.RIGHT), 
				new GridBagConstraints(0, row+4, 1, 1, 0.0, 0.0, 
						GridBagConstraints.EAST, GridBagConstraints.NONE, 
						labelInsets, 0, 0));
		
		panel.add(rightMarginSpinner, new GridBagConstraints(1, row+4, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				fieldInsets, 50, 0));

		
		//Top margin
		panel.add(new JLabel(bundle.getString("label_TopMargin"), SwingConstants.RIGHT), 
				new GridBagConstraints(0, row+5, 1, 1, 0.0, 0.0, 
						GridBagConstraints.EAST, GridBagConstraints.NONE, 
						labelInsets, 0, 0));
		
		panel.add(topMarginSpinner, new GridBagConstraints(1, row+5, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				fieldInsets, 50, 0));

		
		//Bottom margin
		panel.add(new JLabel(bundle.getString("label_BottomMargin"), SwingConstants.RIGHT), 
				new GridBagConstraints(0, row+6, 1, 1, 0.0, 0.0, 
						GridBagConstraints.EAST, GridBagConstraints.NONE, 
						labelInsets, 0, 0));
		
		panel.add(bottomMarginSpinner, new GridBagConstraints(1, row+6, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				fieldInsets, 50, 0));
		
		// This returns the last row used, not the next free one. Components added below need
		// row+7.
		return row+6;
	}

	/**
	 * Returns the names of the values of the given attribute's class 
	 * that the print service supports
	 * 
	 * @param att	An attribute of the class whose values are listed
	 * @return	The names in a vector
	 */
	protected Vector<String> supportedValueNames(Attribute att) {
		
		//Find out where this attribute is supported
		List<Object> supported = new Vector<Object>();
		try {
			// A null printerJob, a null result or a non-array result throws and is swallowed. The
			// list then stays empty and all values are shown.
			Object[] attValues = (Object[]) printerJob.getPrintService().getSupportedAttributeValues(
					att.getCategory(), DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
			for (Object value : attValues) {
				supported.add(value);
			}
		} catch (Exception e) {
		}
		
		Vector<String> valueNames = new Vector<String>();
		//Do not show values that are not supported
		try {
			// getFields includes inherited public fields. Static fields ignore the instance passed
			// to get.
			Class<? extends Attribute> c = att.getClass();
			Field[] fields = c.getFields();
			// An empty list means the service reported nothing usable, so every constant of the
			// class is offered.
			if (supported.isEmpty()) {
				//The document print service does not care.
				for (Field field : fields) {
					//Make sure that fields of other classes are not included.
					if (c.isInstance(field.get(att))) {
						valueNames.add(field.getName());
					}
				}
			} else {
				//The document print service only supports a certain subset of
				//the attributes of this class.
				for (Field field : fields) {
					//Make sure that fields of other classes are not included.
					Object value = field.get(att);
					// isInstance drops public fields whose values are not of the attribute's own
					// class.
					if (c.isInstance(value)) {
						if (supported.contains(value)) {
							//We have found a supported attribute. Add it.
							valueNames.add(field.getName());
						}
					}
				}
			}
			
		} catch (Exception e) {
		}
		
		// The order follows getFields, which reflection does not guarantee.
		return valueNames;
	}
	
    /**
     * Unit changed handler.
     * 
     * @param e The action event.
     */    
    void onUnitChanged(ActionEvent e) {
        // The bounds change to the new unit first. The values are then converted through points
        // from currentUnitIndex, which still holds the old unit. For example, 1.0 inch becomes
        // 72.27 points, which is 25.4 mm.
        int newUnitIndex = unitBox.getSelectedIndex();
        // Set bounds
        // Left Margin
        ((SpinnerNumberModel) leftMarginSpinner.getModel())
            .setMaximum(new Double(maxValues[newUnitIndex]));
        ((SpinnerNumberModel) leftMarginSpinner.getModel())
            .setMinimum(new Double(-maxValues[newUnitIndex]));
        ((SpinnerNumberModel) leftMarginSpinner.getModel())
            .setStepSize(new Double(stepSizes[newUnitIndex]));
        // Right margin
        ((SpinnerNumberModel) rightMarginSpinner.getModel())
            .setMaximum(new Double(maxValues[newUnitIndex]));
        ((SpinnerNumberModel) rightMarginSpinner.getModel())
            .setMinimum(new Double(-maxValues[newUnitIndex]));
        ((SpinnerNumberModel) rightMarginSpinner.getModel())
            .setStepSize(new Double(stepSizes[newUnitIndex]));
        // Top margin
        ((SpinnerNumberModel) topMarginSpinner.getModel())
            .setMaximum(new Double(maxValues[newUnitIndex]));
        ((SpinnerNumberModel) topMarginSpinner.getModel())
            .setMinimum(new Double(-maxValues[newUnitIndex]));
        ((SpinnerNumberModel) topMarginSpinner.getModel())
            .setStepSize(new Double(stepSizes[newUnitIndex]));
        // Bottom margin
        ((SpinnerNumberModel) bottomMarginSpinner.getModel())
            .setMaximum(new Double(maxValues[newUnitIndex]));
        ((SpinnerNumberModel) bottomMarginSpinner.getModel())
            .setMinimum(new Double(-maxValues[newUnitIndex]));
        ((SpinnerNumberModel) bottomMarginSpinner.getModel())
            .setStepSize(new Double(stepSizes[newUnitIndex]));
        // Set values in jspinners
        double leftInPoints = ((Double) leftMarginSpinner.getValue()).doubleValue()
            * unitToPoints[currentUnitIndex];
        double topInPoints = ((Double) topMarginSpinner.getValue()).doubleValue()
            * unitToPoints[currentUnitIndex];
        double rightInPoints = ((Double) rightMarginSpinner.getValue()).doubleValue()
            * unitToPoints[currentUnitIndex];
        double bottomInPoints = ((Double) bottomMarginSpinner.getValue())
            .doubleValue()
            * unitToPoints[currentUnitIndex];
        double leftInNewUnits = leftInPoints / unitToPoints[newUnitIndex];
        double topInNewUnits = topInPoints / unitToPoints[newUnitIndex];
        double rightInNewUnits = rightInPoints / unitToPoints[newUnitIndex];
        double bottomInNewUnits = bottomInPoints / unitToPoints[newUnitIndex];
        ((SpinnerNumberModel) topMarginSpinner.getModel()).setValue(new Double(
            topInNewUnits));
        ((SpinnerNumberModel) leftMarginSpinner.getModel()).setValue(new Double(
            leftInNewUnits));
        ((SpinnerNumberModel) rightMarginSpinner.getModel()).setValue(new Double(
            rightInNewUnits));
        ((SpinnerNumberModel) bottomMarginSpinner.getModel()).setValue(new Double(
            bottomInNewUnits));
        // This must come last. Updating it earlier would make the conversion above use the new
        // unit on both sides.
        currentUnitIndex = newUnitIndex;
    }
}
