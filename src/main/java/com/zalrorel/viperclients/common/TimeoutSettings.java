/*
 * Keeps the connect and read time-outs and copies them to and from Properties under the keys
 * connectTimeout and readTimeout. load clamps each value into 0..300000 and uses 0 when the key is
 * missing or does not parse.
 */
package com.zalrorel.viperclients.common;

import java.util.Properties;

/**
 * The connect and read time-out settings.
 * 
 */
public class TimeoutSettings {

	private int connectTimeout = 0;
	private int readTimeout = 0;
	
	public void load(Properties props) {
		
		try {
			connectTimeout = Integer.parseInt(props.getProperty("connectTimeout", "0"));
			if (connectTimeout < 0) {
				connectTimeout = 0;
			} else if (connectTimeout > 5*60*1000) {
				// 5*60*1000 = 300000 is the upper bound, so "900000" loads as 300000 and "-5"
				// loads as 0.
				connectTimeout = 5*60*1000;
			}
		} catch (Exception e) {
			connectTimeout = 0;
		}
		try {
			readTimeout = Integer.parseInt(props.getProperty("readTimeout", "0"));
			if (readTimeout < 0) {
				readTimeout = 0;
			} else if (readTimeout > 5*60*1000) {
				readTimeout = 5*60*1000;
			}
		} catch (Exception e) {
			readTimeout = 0;
		}
	}

	public void save(Properties props) {
		props.setProperty("connectTimeout", String.valueOf(connectTimeout));
		props.setProperty("readTimeout", String.valueOf(readTimeout));
	}

	
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Unlike load, the setters store any value unclamped, so save can write a value that a later
	 * load would clamp.
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	
}
