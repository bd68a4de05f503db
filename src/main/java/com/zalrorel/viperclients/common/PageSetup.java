package com.zalrorel.viperclients.common;

import java.util.Properties;

/**
 * This class represents the page setup data used in printing
 * 
 *
 */
public abstract class PageSetup {

	/**
	 * Every key is prefixed so several setups can share one Properties. A null prefix concatenates
	 * as "null".
	 */
	protected String keyPrefix;

	String paperFormat;
	
	String orientation;
	
	/**
     * left margin in points
     */ 
    int leftMargin = 0;

    /**
     * right margin in points
     */
    int rightMargin = 0;

    /**
     * top margin in points
     */
    int topMargin = 0;

    /**
     * bottom margin in points
     */
    int bottomMargin = 0;
	
    /**
     * This is an index into PageSetupPanel.unitToPoints: 0 inch, 1 mm, 2 point. load does not
     * range-check it.
     */
    int unit = 0;

	/**
	 * @return the paperFormat
	 */
	public String getPaperFormat() {
		return paperFormat;
	}

	/**
	 * @return the orientation
	 */
	public String getOrientation() {
		return orientation;
	}

	/**
	 * @param paperFormat the paperFormat to set
	 */
	public void setPaperFormat(String paperFormat) {
		this.paperFormat = paperFormat;
	}

	/**
	 * @param orientation the orientation to set
	 */
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	/**
	 * @return the unit
	 */
	public int getUnit() {
		return unit;
	}

	/**
	 * @param unit the unit to set
	 */
	public void setUnit(int unit) {
		this.unit = unit;
	}

	/**
	 * @return the leftMargin
	 */
	public int getLeftMargin() {
		return leftMargin;
	}

	/**
	 * @param leftMargin the leftMargin to set
	 */
	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	/**
	 * @return the rightMargin
	 */
	public int getRightMargin() {
		return rightMargin;
	}
	
	/**
	 * @param rightMargin the rightMargin to set
	 */
	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	/**
	 * @return the topMargin
	 */
	public int getTopMargin() {
		return topMargin;
	}
	
	/**
	 * @param topMargin the topMargin to set
	 */
	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	/**
	 * @return the bottomMargin
	 */
	public int getBottomMargin() {
		return bottomMargin;
	}

	/**
	 * @param bottomMargin the bottomMargin to set
	 */
	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public void load(Properties props) {

        // A missing or empty value falls back to ISO_A4. Names match MediaSizeName field names as
        // listed by PageSetupPanel.
        paperFormat = props.getProperty(keyPrefix + "paperFormat");
		if(paperFormat == null || paperFormat.equals("")) {
			paperFormat = "ISO_A4"; 
		}
		
        orientation = props.getProperty(keyPrefix + "orientation");						
		if(orientation == null || orientation.equals("")) {
			orientation = "PORTRAIT";
		}
		
		String unitStr = props.getProperty(keyPrefix + "unit", "0");
		try {
			unit = Integer.parseInt(unitStr);
		} catch (Exception e) {
			unit = 0;
		}
		
		try {
			// A missing key passes null to parseInt, which throws NumberFormatException, so the
			// margin becomes 0.
			leftMargin = Integer.parseInt(props.getProperty(keyPrefix + "leftMargin"));
		} catch (Exception e) {
			leftMargin = 0;
		}
		try {
			rightMargin = Integer.parseInt(props.getProperty(keyPrefix + "rightMargin"));
		} catch (Exception e) {
			rightMargin = 0;
		}
		try {
			bottomMargin = Integer.parseInt(props.getProperty(keyPrefix + "bottomMargin"));
		} catch (Exception e) {
			bottomMargin = 0;
		}
		try {
			topMargin = Integer.parseInt(props.getProperty(keyPrefix + "topMargin"));
		} catch (Exception e) {
			topMargin = 0;
		}
	}

	public void save(Properties props) {
		
		// Null strings are skipped because Properties, being a Hashtable, rejects null values.
		if (paperFormat != null) {
			props.setProperty(keyPrefix + "paperFormat", paperFormat);
		}
		if (orientation != null) {
			props.setProperty(keyPrefix + "orientation", orientation);
		}
		
		props.setProperty(keyPrefix + "unit", String.valueOf(unit));
		// Margins are always stored in points. The unit only chooses how the panel displays them.
		props.setProperty(keyPrefix + "leftMargin", String.valueOf(leftMargin));
		props.setProperty(keyPrefix + "rightMargin", String.valueOf(rightMargin));
		props.setProperty(keyPrefix + "topMargin", String.valueOf(topMargin));
		props.setProperty(keyPrefix + "bottomMargin", String.valueOf(bottomMargin));
	}

}
