/*
 * Adds a mail-to-administrator section to a caller's GridBagLayout panel and maps between its
 * controls and a MailSettings object. addComponents must run first, because setSettings and
 * getSettings use the controls it creates. The section takes five rows from startRowIdx: two
 * spacer rows, a row with the enable checkbox and the mail address, a row with the mail server,
 * and a closing spacer, with a titled border framing the last four. Toggling the checkbox makes
 * the address and server fields editable or read-only.
 */
package com.zalrorel.viperclients.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MailSettingsPanel
{
	private final ResourceBundle bundle;
	
    private JCheckBox sendCheckBox;
	private JLabel addressLabel;
	private JTextField addressField;
	private JLabel serverLabel;
	private JTextField serverField;
	
	public MailSettingsPanel(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

	/**
	 * The panel's layout manager must be a GridBagLayout, or the cast throws ClassCastException;
	 * each component is added to the panel and then given its constraints on that layout.
	 */
	public void addComponents(JPanel panel, int startRowIdx)
    {
        GridBagLayout layout = (GridBagLayout) panel.getLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        sendCheckBox = new JCheckBox(bundle.getString("label_Send"));
        sendCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        sendCheckBox.setMargin(new Insets(0, 0, 0, 0));
        // Keeps the fields' editability in step with the checkbox whenever the user toggles it.
        sendCheckBox.addActionListener(new ActionListener() 
        	{
        	public void actionPerformed(ActionEvent e)
            {
        		updateFieldStates();
            }
        } );
        sendCheckBox.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridx = 0;
        // Row startRowIdx + 2, column 0: the checkbox shares this row with the address label and
        // field.
        gridBagConstraints.gridy = startRowIdx + 2;
        // A 20-pixel left inset indents the checkbox inside the titled border, which starts one
        // row above.
        gridBagConstraints.insets = new Insets(2, 20, 2, 2);
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        panel.add(sendCheckBox);
        layout.setConstraints(sendCheckBox, gridBagConstraints);

        addressLabel = new JLabel(bundle.getString("label_Mail_address") );
        addressLabel.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        // Labels sit in column 1, right-aligned against their fields in column 2.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = startRowIdx + 2;
        gridBagConstraints.insets = new Insets(2, 20, 2, 2);
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        panel.add(addressLabel);
        layout.setConstraints(addressLabel, gridBagConstraints);

        addressField = new JTextField();
        addressField.setMargin(new Insets(0, 0, 0, 0));
        addressField.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridheight = 1;
        // REMAINDER lets the field take every remaining column of its row; ipadx 200 adds 200
        // pixels to its minimum width, and weightx 1 gives it the spare horizontal space.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = startRowIdx + 2;
        gridBagConstraints.insets = new Insets(2, 2, 2, 8);
        gridBagConstraints.ipadx = 200;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        panel.add(addressField);
        layout.setConstraints(addressField, gridBagConstraints);

        serverLabel = new JLabel(bundle.getString("label_Mail_server") );
        serverLabel.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridx = 1;
        // The server row is startRowIdx + 3, directly under the address row.
        gridBagConstraints.gridy = startRowIdx + 3;
        gridBagConstraints.insets = new Insets(2, 20, 2, 2);
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        panel.add(serverLabel);
        layout.setConstraints(serverLabel, gridBagConstraints);

        serverField = new JTextField();
        serverField.setMargin(new Insets(0, 0, 0, 0));
        serverField.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = startRowIdx + 3;
        gridBagConstraints.insets = new Insets(2, 2, 2, 8);
        gridBagConstraints.ipadx = 200;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        panel.add(serverField);
        layout.setConstraints(serverField, gridBagConstraints);

        // Two-space labels give the spacer rows startRowIdx, startRowIdx + 1 and startRowIdx + 4
        // the height of a text line, which leaves room for the border's title above the controls
        // and its bottom edge below them.
        JLabel jLabel14 = new JLabel("  ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = startRowIdx;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        panel.add(jLabel14);
        layout.setConstraints(jLabel14, gridBagConstraints);

        JLabel jLabel15 = new JLabel("  ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = startRowIdx + 1;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        panel.add(jLabel15);
        layout.setConstraints(jLabel15, gridBagConstraints);

        JLabel jLabel16 = new JLabel("  ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridx = 0;
        // This bottom spacer at startRowIdx + 4 is the last of the five rows reported by
        // getRowCount.
        gridBagConstraints.gridy = startRowIdx + 4;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        panel.add(jLabel16);
        layout.setConstraints(jLabel16, gridBagConstraints);

        // The border panel is added last, so it sits lowest in the container's z-order and is
        // painted behind the controls; being non-opaque, it draws only its line border and title.
        JPanel titledBorderPanel = new JPanel(new BorderLayout());
        titledBorderPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(SystemColor.controlText,1), bundle.getString("label_Mail_to_administrator") ) );
        titledBorderPanel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // It spans rows startRowIdx + 1 through startRowIdx + 4 across every column, and fill BOTH
        // with nonzero weights stretches it to frame the checkbox, address and server rows.
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = startRowIdx + 1;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        panel.add(titledBorderPanel);
        layout.setConstraints(titledBorderPanel, gridBagConstraints);
    }
	
	/**
	 * @return number of grid rows used by the components added in addComponents
	 */
	public int getRowCount()
	{
		// Must match the rows used in addComponents, startRowIdx through startRowIdx + 4, so a
		// caller can place further components below this section.
		return 5;
	}
	
	public void setSettings(MailSettings settings)
	{
		sendCheckBox.setSelected(settings.isSendMailToAdmin());
		addressField.setText(settings.getMailAddress());
		serverField.setText(settings.getMailServer());
		// setSelected does not fire the checkbox's action listener, so editability is updated here
		// to match the loaded flag.
		updateFieldStates();
	}
	
	public MailSettings getSettings()
	{
		MailSettings res = new MailSettings();
		res.setSendMailToAdmin(sendCheckBox.isSelected());
		// Address and server are trimmed, so spaces typed around them are not stored.
		res.setMailAddress(addressField.getText().trim());
		res.setMailServer(serverField.getText().trim());
		return res;
	}
	
	private void updateFieldStates()
	{
		boolean selected = sendCheckBox.isSelected();
		addressLabel.setEnabled(selected);
		// The fields are made read-only with setEditable rather than disabled, so their text stays
		// readable while sending is off.
		addressField.setEditable(selected);
		serverLabel.setEnabled(selected);
		serverField.setEditable(selected);
	}
	
}
