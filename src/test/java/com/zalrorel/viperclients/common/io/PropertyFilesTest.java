package com.zalrorel.viperclients.common.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyFilesTest {

    @Test
    void storedSettingsLoadAndAMissingFileIsNotFound(@TempDir Path dir) throws Exception {
        File file = new File(dir.toFile(), "download.properties");
        assertThrows(FileNotFoundException.class, () -> PropertyFiles.load(file));

        Properties props = new Properties();
        props.setProperty("cmsPath", "C:\\cms files");
        PropertyFiles.store(props, "Download Manager", file);

        assertEquals(props, PropertyFiles.load(file));
    }
}
