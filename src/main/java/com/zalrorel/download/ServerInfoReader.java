/*
 * Builds a map from each server element's id to a ServerInfo holding its statusUrl.
 */
package com.zalrorel.download;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.zalrorel.xml.NodeFactory;
import com.zalrorel.xml.XmlElement;
import com.zalrorel.xml.XmlReader;

import lombok.SneakyThrows;

/**
 * Reads servers.xml: a root element holding one &lt;server id="..." statusUrl="..."/&gt; per
 * gateway.
 */
public class ServerInfoReader {

	/**
	 * Checked exceptions from parsing the file are thrown on without being declared.
	 */
	@SneakyThrows
	public static Map<String, ServerInfo> readServers(File file) {
		Map<String, ServerInfo> servers = new HashMap<String, ServerInfo>();
		XmlElement root = XmlReader.parseFile(NodeFactory.READ_ONLY, file);
		for (XmlElement server : root.getChildrenByName("server")) {
			// A repeated id keeps the last element's statusUrl.
			servers.put(server.getAttributeValue("id"),
					new ServerInfo(server.getAttributeValue("statusUrl")));
		}
		return servers;
	}
}
