package com.zalrorel.download;

/**
 * Where the own certificate goes for a key exchange: uploaded to the gateway's url (with its
 * backupUrl) over HTTP, or written to the exchange folder.
 */
public class ExchangeRequest {
	public boolean useHttp;
	public String exchangeFolder;
	public String serverName;
	public String url;
	public String backupUrl;
}
