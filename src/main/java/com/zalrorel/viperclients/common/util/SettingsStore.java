package com.zalrorel.viperclients.common.util;

import com.zalrorel.viperclients.common.io.PropertyFiles;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Window sizes and places and the last used folders of an application, kept between runs in the
 * file ".&lt;application&gt;.properties" in the user's home folder. Every put writes the file.
 */
public class SettingsStore {

    private final String application;
    private final File file;
    private final Properties props;

    private SettingsStore(String application, File file, Properties props) {
        this.application = application;
        this.file = file;
        this.props = props;
    }

    /**
     * Reads the application's settings; without a file (the first run) the store starts empty.
     */
    public static SettingsStore getInstance(String application) {
        File file = new File(System.getProperty("user.home"), "." + application + ".properties");
        Properties props;
        try {
            props = PropertyFiles.load(file);
        } catch (IOException e) {
            props = new Properties();
        }
        return new SettingsStore(application, file, props);
    }

    public Dimension getSize(String key, Dimension defaultSize) {
        String width = props.getProperty(key + ".width");
        String height = props.getProperty(key + ".height");
        if (width == null || height == null)
            return defaultSize;
        return new Dimension(Integer.parseInt(width), Integer.parseInt(height));
    }

    public void putSize(Dimension size, String key) throws IOException {
        props.setProperty(key + ".width", String.valueOf(size.width));
        props.setProperty(key + ".height", String.valueOf(size.height));
        save();
    }

    public Point getLocation(String key, Point defaultLocation) {
        String x = props.getProperty(key + ".x");
        String y = props.getProperty(key + ".y");
        if (x == null || y == null)
            return defaultLocation;
        return new Point(Integer.parseInt(x), Integer.parseInt(y));
    }

    public void putLocation(Point location, String key) throws IOException {
        props.setProperty(key + ".x", String.valueOf(location.x));
        props.setProperty(key + ".y", String.valueOf(location.y));
        save();
    }

    /**
     * @return the folder last put under key, or null if there is none
     */
    public File getDirectory(String key) {
        String path = props.getProperty(key);
        return path == null ? null : new File(path);
    }

    public void putDirectory(File directory, String key) throws IOException {
        props.setProperty(key, directory.getPath());
        save();
    }

    private void save() throws IOException {
        PropertyFiles.store(props, application, file);
    }
}
