/*
 * Tests two FileOps helpers on real files and streams. moveDirectory has to move a nested folder
 * into a target that already exists and leave no source folder behind. storePropertiesWithComment
 * has to write the given comment as the first line, followed by another comment line, and the
 * properties still have to load back unchanged.
 */
package com.a.fileutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOpsTest {

    @Test
    void moveDirectoryFileByFileTakesSubfolders(@TempDir Path dir) throws IOException {
        Path from = dir.resolve("from");
        Files.createDirectories(from.resolve("sub"));
        Files.write(from.resolve("a.txt"), new byte[] {1});
        Files.write(from.resolve("sub").resolve("b.txt"), new byte[] {2});
        // The target exists, so the single move fails and the folder is moved file by file.
        Path to = Files.createDirectory(dir.resolve("to"));
        // Both the top-level file and the one in the subfolder have to arrive.
        FileOps.moveDirectory(from, to);
        // The source has to be gone, not just copied.
        assertFalse(Files.exists(from));
        assertTrue(Files.exists(to.resolve("a.txt")));
        assertTrue(Files.exists(to.resolve("sub").resolve("b.txt")));
    }

    @Test
    void storedCommentIsOneLineBeforeTheProperties() throws IOException {
        Properties props = new Properties();
        props.setProperty("key", "value");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileOps.storePropertiesWithComment(props, out, "Settings");
        // Decoding as ISO 8859-1 keeps each byte as one character, so the prefix check sees the
        // bytes exactly as written.
        String text = out.toString(StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("#Settings" + System.lineSeparator() + "#"), text);
        Properties loaded = new Properties();
        // load(InputStream) reads ISO 8859-1, so this round trip also checks that the written
        // bytes are in that encoding.
        loaded.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(props, loaded);
    }
}
