package com.zalrorel.viperclients.common;

import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * This modal dialog replaces a password. It keeps asking until the entries are valid or the user
 * cancels.
 */
public final class PasswordChanger {

	private PasswordChanger() {
		
		//Prevent instantiations of this class. This is only to be used statically.
	}

	/**
	 * Ask the user for the current password and a new one.
	 * 
	 * @param parent	The frame to display the dialog from.
	 * @param bundle	The resource bundle for the password changing text.
	 * @param currentPassword	The current password.
	 * @return The new password, or null if the user cancelled.
	 */
	public static char[] changePassword(JFrame parent, ResourceBundle bundle, char[] currentPassword) {
		
		char[] newPassword = null;
		// The fields are created once so the same components are shown again after an error.
		JPasswordField jpCurrent = new JPasswordField();
		JPasswordField jpNew = new JPasswordField();
		JPasswordField jpConfirm = new JPasswordField();
		
		while (newPassword == null) {
			//Prompt the users to change the password.
			JOptionPane pane = new JOptionPane(
					new Object[] { 
							new JLabel(bundle.getString("label_Current_password")), jpCurrent,
							new JLabel(bundle.getString("label_New_password")), jpNew,
							new JLabel(bundle.getString("label_Confirm_password")), jpConfirm},
							JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			pane.createDialog(parent, bundle.getString("label_Change_passwd")).setVisible(true);
			// getValue returns OK_OPTION as an Integer on OK. It returns null or an uninitialised
			// marker when the dialog is closed. Comparing via String.valueOf avoids a
			// NullPointerException and treats closing as cancel.
			if (String.valueOf(pane.getValue()).equals(String.valueOf(JOptionPane.OK_OPTION))) {
				String error = null;
				//If the current password is right.
				if (String.valueOf(jpCurrent.getPassword()).equals(String.valueOf(currentPassword))) {
					//If the new Password and the confirmation password match.
					if (String.valueOf(jpNew.getPassword()).equals(String.valueOf(jpConfirm.getPassword()))) {
						// getPassword returns a new array, which ends the loop.
						newPassword = jpNew.getPassword();
						
					} else {
						error = bundle.getString("Psswds_not_match");
					}
				} else {
					error = bundle.getString("Current_psswd_incorrect");
				};
				//If an error occured with the naming of the password, display the problem and ask again.
				if (error != null) {
					//Set the passwords to empty 
					jpCurrent.setCaretPosition(0);
					// All three fields are cleared before the error is shown, so the next prompt
					// starts empty.
					jpCurrent.setText("");
					jpNew.setCaretPosition(0);
					jpNew.setText("");
					jpConfirm.setCaretPosition(0);
					jpConfirm.setText("");
					JOptionPane.showMessageDialog(parent, error, bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
				} 
			} else {
				//The user doesn't want to change the password. Nothing left to do.
				break;
			};
		}
		
		return newPassword;
	}
}
