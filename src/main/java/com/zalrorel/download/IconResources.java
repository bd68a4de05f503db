/*
 * Loads a fixed set of GIF images from the class path once, when the class is first initialized,
 * and publishes them as static fields that other UI code reads directly. Each name resolves next
 * to this class, so every listed file must be packaged alongside it. The trailing string constants
 * only hold file names, and nothing here loads them.
 */
package com.zalrorel.download;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

public class IconResources {

    /**
     * These fields are shared and mutable, so an assignment anywhere changes the icon for every
     * later reader.
     */
    public static Image appIcon = null;
    public static ImageIcon browseIcon = null;
    public static ImageIcon applyIcon = null;
    public static ImageIcon cancelIcon = null;
    public static ImageIcon keyIcon = null;
    public static ImageIcon noKeyIcon = null;
    public static ImageIcon configureIcon = null;
    public static ImageIcon addIcon = null;
    public static ImageIcon deleteIcon = null;

    static {
        // Each name resolves relative to this class's package.
        // The application icon is a plain toolkit Image, not an ImageIcon, so its pixels load
        // lazily.
        appIcon = Toolkit.getDefaultToolkit().createImage(IconResources.class.getResource("basware-icon.gif"));
        // An ImageIcon waits for its image to load when it is built, unlike the toolkit image
        // above.
        browseIcon = new ImageIcon(IconResources.class.getResource("Browse.gif"));
        applyIcon = new ImageIcon(IconResources.class.getResource("Apply.gif"));
        cancelIcon = new ImageIcon(IconResources.class.getResource("Cancel.gif"));
        keyIcon = new ImageIcon(IconResources.class.getResource("Key.gif"));
        noKeyIcon = new ImageIcon(IconResources.class.getResource("NoKey.gif"));
        configureIcon = new ImageIcon(IconResources.class.getResource("Configure.gif"));
        addIcon = new ImageIcon(IconResources.class.getResource("Add.gif"));
        deleteIcon = new ImageIcon(IconResources.class.getResource("Delete.gif"));
    }
    public static final String LOGO_GREY_FILE = "basware-logo-grey.gif";
    public static final String RUN_ICON_FILE = "Run.gif";
    public static final String SAVE_ICON_FILE = "Save.gif";
    public static final String CLEAN_ICON_FILE = "Clean.gif";
    public static final String HELP_ICON_FILE = "help.gif";
    public static final String REFRESH_ICON_FILE = "Refresh.gif";
    public static final String EXPORT_SINGLE_ICON_FILE = "ExportSingle.gif";
    public static final String REMOVE_ICON_FILE = "Remove.gif";
    public static final String COMPLETE_ICON_FILE = "Complete.gif";
    public static final String REPROCESS_ICON_FILE = "Reprocess.gif";
}
