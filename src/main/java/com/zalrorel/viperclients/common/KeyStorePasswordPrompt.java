package com.zalrorel.viperclients.common;

import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public final class KeyStorePasswordPrompt {

	//Static class to house the prompt method. Devoid of creating.
	private KeyStorePasswordPrompt() {};
	
	/**
	 * A new keystore gets an entry plus confirmation, and an existing one gets a single entry.
	 * Cancelling or closing ends the JVM with status 1, so null is never returned.
	 */
	public static char[] promptKeyStorePassword(ResourceBundle bundle, JFrame parent, boolean isNewKeyStore, char[] currentPassword) {
		
		//Check if this keystor is a new one or an existing one.
		if (isNewKeyStore) {

			// Any password passed in is ignored for a new keystore.
			currentPassword = null;
			JPasswordField jpNew = new JPasswordField();
			JPasswordField jpConfirm = new JPasswordField();
			
			//Check if the current password has been loaded
			while (currentPassword == null) {
				
				JOptionPane pane = new JOptionPane(
						new Object[] { 
								new JLabel(bundle.getString("KeyStore_Password")), jpNew, 
								new JLabel(bundle.getString("label_Confirm_password")), jpConfirm},
								JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION);
				pane.createDialog(parent, bundle.getString("KeyStore_login")).setVisible(true);
				//If the user didn't cancel the password entry, check if the passwords are equal.
				if (String.valueOf(pane.getValue()).equals(String.valueOf(JOptionPane.OK_OPTION))) {
					
					//If the new Password and the confirmation password have matched. Otherwise display an error.
					if (String.valueOf(jpNew.getPassword()).equals(String.valueOf(jpConfirm.getPassword()))) {
						
						currentPassword = jpNew.getPassword();
					} else {
						//The passwords didn't match, display the error and try again
						jpNew.setCaretPosition(0);
						jpNew.setText("");
						jpConfirm.setCaretPosition(0);
						jpConfirm.setText("");
						JOptionPane.showMessageDialog(parent, bundle.getString("Psswds_not_match"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
					}
				} else {
					//The user has cancelled keyStore password entry. Exit.
					System.exit(1);
				};
			}
			
		} else {
			
			JPasswordField jpNew = new JPasswordField();
			
			// A non-null password passed in is returned at once without prompting.
			while (currentPassword == null) {
				
				JOptionPane pane = new JOptionPane(
						new Object[] { 
								new JLabel(bundle.getString("KeyStore_Password")), jpNew},
								JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION);
				pane.createDialog(parent, bundle.getString("KeyStore_login")).setVisible(true);
				if (String.valueOf(pane.getValue()).equals(String.valueOf(JOptionPane.OK_OPTION))) {
					
					// An empty entry is accepted. getPassword returns an empty, non-null array,
					// which ends the loop.
					currentPassword = jpNew.getPassword();
				} else {
					//The user has cancelled keyStore password entry. Exit.
					System.exit(1);
				};
			}
		}
		
		return currentPassword;

	}
	
}
