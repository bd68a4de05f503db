/*
 * Checked exception type with only a no-argument constructor, so it carries no message.
 */
package com.zennetec;

public class CrlException extends Exception {

	public CrlException() {
		super();
	}

}
