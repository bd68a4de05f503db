package com.zalrorel.download;

/**
 * What servers.xml tells about one gateway: the page where its operator publishes the gateway's
 * status, named in communication errors.
 */
public class ServerInfo {
	private final String statusUrl;

	public ServerInfo(String statusUrl) {
		this.statusUrl = statusUrl;
	}

	public String getStatusUrl() {
		return statusUrl;
	}
}
