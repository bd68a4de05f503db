/*
 * Feeds the servers example from the project README to ServerInfoReader and checks the one server
 * it yields, so the documented example keeps matching the parser.
 */
package com.zalrorel.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerInfoReaderTest {

    @Test
    void readsTheReadmeExample(@TempDir Path dir) throws Exception {
        // The README is read relative to the working directory, so the test needs to run from the
        // project root.
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), StandardCharsets.UTF_8);
        // The cut runs from the indented opening tag to the end of the closing tag; 10 is the
        // length of "</servers>".
        String example = readme.substring(readme.indexOf("    <servers>"), readme.indexOf("</servers>") + 10);
        File file = dir.resolve("servers.xml").toFile();
        Files.write(file.toPath(), example.getBytes(StandardCharsets.UTF_8));
        Map<String, ServerInfo> servers = ServerInfoReader.readServers(file);
        assertEquals(1, servers.size());
        assertEquals("http://status.example.com/gw1", servers.get("GW1").getStatusUrl());
    }
}
