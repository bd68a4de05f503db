/*
 * Shows a modal, borderless wait box with a fixed verifying message and an endless progress bar,
 * centred over its owner each time it is shown; setMessage changes the text only while the box is
 * visible.
 */
package com.zalrorel.download;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class VerifyingDialog extends JDialog {
	
	/**
	 * Loaded once per class with Manager.locale, so a later change of locale does not reach this
	 * bundle.
	 */
	static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);
	JLabel messageLabel;
	JFrame owner;
	boolean visible;
	
	public VerifyingDialog(JFrame owner) {
		super(owner, true);
		this.owner = owner;
		this.setUndecorated(true);
		messageLabel = new JLabel();
		
		JPanel holder = new JPanel(new BorderLayout());
		holder.setBorder(BorderFactory.createEtchedBorder());
		
		messageLabel.setText(messages.getString("Wait_dialog_label_verifying_certificate")); //$NON-NLS-1$
		holder.add(messageLabel, BorderLayout.NORTH);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		holder.add(progressBar, BorderLayout.CENTER);
		getContentPane().add(holder, BorderLayout.CENTER);
		pack();
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			messageLabel.setText(messages.getString("Wait_dialog_label_verifying_certificate")); //$NON-NLS-1$
			// Centres on the owner: with the owner at x 100 and 800 wide, and the dialog 200 wide,
			// x becomes 100 + 300 = 400.
			this.setLocation(owner.getLocation().x + (owner.getSize().width - this.getWidth()) / 2, 
					owner.getLocation().y + (owner.getSize().height - this.getHeight()) / 2);
		}
		// Set before super.setVisible because showing a modal dialog blocks until it is hidden,
		// and setMessage must already see the dialog as visible during that time.
		this.visible = visible;
		super.setVisible(visible);
	}
	
	public void setMessage(String message) {
		if (visible) {
			messageLabel.setText(message);
		}
	}

}
