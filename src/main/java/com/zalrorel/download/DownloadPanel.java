/*
 * Shows the zip archives found in one directory and, for the selected one, its manifest fields,
 * its entries and its text log, with actions to refresh, delete, export an entry, preview an entry
 * and reprocess the archive. Selecting an archive runs onArchiveSelected, which opens it as the
 * shared currentArchive, fills the file list and then calls onFileSelected to decide which entry
 * buttons are usable. Export and preview read the selected entry's bytes through a CertificateRef
 * bound to that archive. Reprocessing runs on a separate thread, writes a report file, hands the
 * zip to the manager and then reloads the archive directory on the event thread.
 */
package com.zalrorel.download;

import com.a.fileutil.FileBytes;
import com.a.fileutil.StreamUtils;
import com.app.ui.ArrayListModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class lets you browse the archives in the batch directory, examine the
 * files, launch a preview application for a file, or export the files.
 *
 */
public class DownloadPanel
        extends JPanel
{
    /**
     * Localized texts for labels, messages and mnemonics, loaded once when the class loads, using
     * Manager.locale as it is at that moment.
     */
    static ResourceBundle strings =
            ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);

    BorderLayout layout = new BorderLayout();
    /**
     * The top half holds the archive list above its button row, and the bottom half holds the
     * content and log tabs.
     */
    private final JSplitPane splitPane = new JSplitPane();
    private final JPanel topPanel = new JPanel();
    private final JPanel bottomPanel = new JPanel();
    private final JPanel southPanel = new JPanel();
    private final BorderLayout topLayout = new BorderLayout();
    private final BorderLayout southLayout = new BorderLayout();
    private final JPanel centerPanel = new JPanel();
    private final JPanel listPanel = new JPanel();
    private final BorderLayout centerLayout = new BorderLayout();
    private final BorderLayout listLayout = new BorderLayout();
    private final JScrollPane archiveScroll = new JScrollPane();
    /**
     * Archives of the current directory, as DownloadEntry items; each selection change runs
     * onArchiveSelected.
     */
    private final JList<DownloadEntry> archiveList = new JList<DownloadEntry>();
    private final BorderLayout bottomLayout = new BorderLayout();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JPanel contentPanel = new JPanel();
    private final JPanel detailsPanel = new JPanel();
    private final JPanel logPanel = new JPanel();
    private final BorderLayout logLayout = new BorderLayout();
    private final JPanel logInnerPanel = new JPanel();
    private final BorderLayout contentLayout = new BorderLayout();
    private final BorderLayout logInnerLayout = new BorderLayout();
    private final JPanel buttonPanel = new JPanel();
    private final JButton refreshButton = new JButton();
    private final JButton deleteButton = new JButton();
    private final FlowLayout buttonLayout = new FlowLayout();
    private final JScrollPane logScroll = new JScrollPane();
    /**
     * Read-only view of the selected archive's log text.
     */
    private final JTextArea logArea = new JTextArea();
    private final JPanel manifestPanel = new JPanel();
    private final BorderLayout manifestLayout = new BorderLayout();
    private final BorderLayout detailsLayout = new BorderLayout();
    private final JPanel manifestInfoPanel = new JPanel();
    private final JLabel senderIdLabel = new JLabel();
    private final JLabel senderIdValue = new JLabel();
    private final JLabel senderNameLabel = new JLabel();
    private final JLabel senderNameValue = new JLabel();
    private final JLabel encryptionLabel = new JLabel();
    private final JLabel encryptionValue = new JLabel();
    private final JPanel exportPanel = new JPanel();
    private final JPanel bottomDetailsPanel = new JPanel();
    private final BorderLayout bottomDetailsLayout = new BorderLayout();
    private final BorderLayout exportLayout = new BorderLayout();
    private final JPanel filesPanel = new JPanel();
    private final BorderLayout filesLayout = new BorderLayout();
    private final JPanel filesButtonPanel = new JPanel();
    private final JButton exportButton = new JButton();
    private final JButton previewButton = new JButton();
    private final FlowLayout filesButtonLayout = new FlowLayout();
    private final JPanel filesListPanel = new JPanel();
    private final BorderLayout filesListLayout = new BorderLayout();
    private final JScrollPane filesScroll = new JScrollPane();
    /**
     * Entries of the open archive; each selection change runs onFileSelected, which enables export
     * and preview.
     */
    private final JList<CertificateRef> fileList = new JList<CertificateRef>();
    /**
     * The directory last passed to loadDirectory; it is null until that first call, and
     * refreshArchives reloads it.
     */
    File currentDir = null;
    ImageIcon refreshIcon;
    ImageIcon removeIcon;
    ImageIcon completeIcon;
    ImageIcon exportIcon;
    ImageIcon reprocessIcon;
    private final GridBagLayout manifestGridLayout = new GridBagLayout();
    /**
     * Turned off while a reprocess thread runs, so it can't be pressed again until that run ends.
     */
    JButton reprocessButton = new JButton();
    /**
     * The archive opened for the selected list entry; it is closed before another one is opened
     * and before its file is deleted.
     */
    private ZipArchive currentArchive;
    private static Logger log = LoggerFactory.getLogger(
            DownloadPanel.class);

    /**
     * Builds the widgets; any failure while doing so is only logged, so the panel is still
     * created, possibly only partly built.
     */
    public DownloadPanel()
    {
        try
        {
            initComponents();
        }
        catch (Exception e)
        {
            log.error("Initializing", e);
        }
    }

    /**
     * Loads the icons from the classpath, sets texts from the bundle and wires each button and
     * list to its handler. It then nests the panels: the split pane's top holds the archive list
     * over the refresh, reprocess and delete buttons, and its bottom holds the content tab
     * (manifest grid and file list with export and preview) and the log tab.
     */
    void initComponents()
    {
        // getResource yields null when an icon file is missing, and the ImageIcon constructor then
        // throws, which the constructor's catch only logs.
        refreshIcon = new ImageIcon(getClass().getResource(IconResources.REFRESH_ICON_FILE));
        removeIcon = new ImageIcon(getClass().getResource(IconResources.REMOVE_ICON_FILE));
        completeIcon = new ImageIcon(getClass().getResource(IconResources.COMPLETE_ICON_FILE));
        exportIcon = new ImageIcon(getClass().getResource(IconResources.EXPORT_SINGLE_ICON_FILE));
        reprocessIcon = new ImageIcon(getClass().getResource(IconResources.REPROCESS_ICON_FILE));


        Border etchedBorder =
                BorderFactory.createEtchedBorder(Color.white,
                                                 new Color(148, 145, 140));
        TitledBorder manifestBorder =
                new TitledBorder(etchedBorder, strings.getString("_Manifest_info"));
        TitledBorder filesBorder =
                new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
                        new Color(148, 145, 140)), strings.getString("_Files"));
        this.setLayout(layout);
        topPanel.setLayout(topLayout);
        southPanel.setLayout(southLayout);
        centerPanel.setLayout(centerLayout);
        listPanel.setLayout(listLayout);
        bottomPanel.setLayout(bottomLayout);
        logPanel.setLayout(logLayout);
        contentPanel.setLayout(contentLayout);
        logInnerPanel.setLayout(logInnerLayout);
        refreshButton.setFocusPainted(false);
        refreshButton.setIcon(refreshIcon);
        refreshButton.setMargin(new Insets(0, 0, 0, 0));
        // The mnemonic is the first character of a bundle string, so that string must not be
        // empty.
        refreshButton.setMnemonic(strings.getString("single_char_18").charAt(0));
        refreshButton.setText(strings.getString("_Refresh"));
        refreshButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        refreshArchives(e);
                    }
                });
        deleteButton.setFocusPainted(false);
        deleteButton.setIcon(removeIcon);
        deleteButton.setMargin(new Insets(0, 0, 0, 0));
        deleteButton.setMnemonic(strings.getString("single_char_21").charAt(0));
        deleteButton.setText(strings.getString("_Delete"));
        deleteButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        deleteArchive(e);
                    }
                });
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setAlignment(FlowLayout.LEFT);
        buttonLayout.setHgap(3);
        buttonLayout.setVgap(1);
        archiveList.addListSelectionListener(
                new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        onArchiveSelected(e);
                    }
                });
        logArea.setEditable(false);
        // Placeholder texts like this one are overwritten as soon as an archive is selected or a
        // directory is loaded.
        logArea.setText("jTextArea1");
        manifestPanel.setLayout(manifestLayout);
        detailsPanel.setLayout(detailsLayout);
        manifestInfoPanel.setLayout(manifestGridLayout);
        manifestInfoPanel.setBorder(manifestBorder);
        senderIdLabel.setText(strings.getString("_Sender_ID"));
        senderIdValue.setText("jlSenderID");
        senderNameLabel.setText(strings.getString("_Sender_Name"));
        senderNameValue.setText("jlSenderName");
        encryptionLabel.setText(strings.getString("_Encryption"));
        encryptionValue.setText("jlEncryption");
        bottomDetailsPanel.setLayout(bottomDetailsLayout);
        exportPanel.setLayout(exportLayout);
        filesPanel.setLayout(filesLayout);
        filesPanel.setBorder(filesBorder);
        filesButtonPanel.setLayout(filesButtonLayout);
        exportButton.setFocusPainted(false);
        exportButton.setIcon(exportIcon);
        exportButton.setMargin(new Insets(0, 0, 0, 0));
        exportButton.setText(strings.getString("_Export"));
        exportButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        exportFile(e);
                    }
                });
        previewButton.setFocusPainted(false);
        previewButton.setIcon(completeIcon);
        previewButton.setMargin(new Insets(0, 0, 0, 0));
        previewButton.setText(strings.getString("_Preview"));
        previewButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        previewFile(e);
                    }
                });
        filesButtonLayout.setAlignment(FlowLayout.LEFT);
        filesButtonLayout.setHgap(3);
        filesButtonLayout.setVgap(1);
        filesListPanel.setLayout(filesListLayout);
        // Single selection keeps getSelectedValue in the handlers pointing at exactly the one item
        // the user chose.
        archiveList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileList.addListSelectionListener(
                new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        onFileSelected(e);
                    }
                });
        reprocessButton.setFocusPainted(false);
        reprocessButton.setIcon(reprocessIcon);
        reprocessButton.setMargin(new Insets(0, 0, 0, 0));
        reprocessButton.setMnemonic(strings.getString("_reprocessMnemonic").
                                    charAt(0));
        reprocessButton.setText(strings.getString("_Reprocess"));
        reprocessButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        reprocessArchive(e);
                    }
                });
        splitPane.setDividerSize(3);
        this.add(splitPane, BorderLayout.CENTER);
        splitPane.add(topPanel, "top");
        topPanel.add(southPanel, BorderLayout.SOUTH);
        splitPane.add(bottomPanel, "bottom");
        southPanel.add(buttonPanel, BorderLayout.NORTH);
        buttonPanel.add(refreshButton, null);
        buttonPanel.add(reprocessButton, null);
        buttonPanel.add(deleteButton, null);
        topPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(listPanel, BorderLayout.CENTER);
        listPanel.add(archiveScroll, BorderLayout.CENTER);
        archiveScroll.getViewport().add(archiveList, null);
        bottomPanel.add(tabs, BorderLayout.CENTER);
        tabs.add(contentPanel, strings.getString("_Content"));
        contentPanel.add(detailsPanel, BorderLayout.CENTER);
        tabs.add(logPanel, strings.getString("_Log"));
        logPanel.add(logInnerPanel, BorderLayout.CENTER);
        logInnerPanel.add(logScroll, BorderLayout.CENTER);
        logScroll.getViewport().add(logArea, null);
        detailsPanel.add(manifestPanel, BorderLayout.NORTH);
        manifestPanel.add(manifestInfoPanel, BorderLayout.CENTER);
        // Three rows of label and value in a grid; only the sender name value has horizontal
        // weight, so that column takes the spare width.
        manifestInfoPanel.add(senderIdLabel,
                              new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                        0));
        manifestInfoPanel.add(senderIdValue,
                              new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0,
                        0));
        manifestInfoPanel.add(senderNameLabel,
                              new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                        0));
        manifestInfoPanel.add(senderNameValue,
                              new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0,
                        0));
        manifestInfoPanel.add(encryptionLabel,
                              new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                        0));
        manifestInfoPanel.add(encryptionValue,
                              new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0,
                        0));
        detailsPanel.add(exportPanel, BorderLayout.CENTER);
        exportPanel.add(filesPanel, BorderLayout.CENTER);
        filesPanel.add(filesButtonPanel, BorderLayout.NORTH);
        filesButtonPanel.add(exportButton, null);
        detailsPanel.add(bottomDetailsPanel, BorderLayout.SOUTH);
        filesButtonPanel.add(previewButton, null);
        filesPanel.add(filesListPanel, BorderLayout.CENTER);
        filesListPanel.add(filesScroll, BorderLayout.CENTER);
        filesScroll.getViewport().add(fileList, null);
    }

    /**
     * Handles a change in the archive list, or a direct call with null. Once the selection has
     * settled on an existing item, it clears the shown details, opens the selected archive, and
     * shows its manifest and entries, then loads its log text. A failure opening the archive is
     * shown in a dialog, but the log is still read afterwards.
     */
    void onArchiveSelected(ListSelectionEvent e)
    {
        // getValueIsAdjusting filters out the intermediate events that a mouse drag fires, so the
        // archive is opened once per final selection.
        if (null == e ||
            (!e.getValueIsAdjusting() &&
             archiveList.getSelectedIndex() >= 0 &&
             archiveList.getModel().getSize() != 0))
        {
            senderIdValue.setText("");
            senderNameValue.setText("");
            encryptionValue.setText("");
            logArea.setText("");
            previewButton.setEnabled(false);
            exportButton.setEnabled(false);

            DownloadEntry entry =
                    archiveList.getSelectedValue();
            if (null == entry)
            {
                return;
            }

            try
            {
                // The archive opened before is closed before it is replaced, so its file isn't
                // left open.
                StreamUtils.closeAll(currentArchive);
                currentArchive = new ZipArchive(entry.source);
                Properties manifest = null;
                try
                {
                    manifest = currentArchive.getManifest();
                }
                catch (Exception ex)
                {
                    // Any failure reading the manifest becomes a plain exception with a localized
                    // message, which the outer catch appends to the corrupted-archive text.
                    throw new Exception(strings.getString("_Could_not_interpret"));
                }
                // Manifest keys that are missing show the localized unknown text instead.
                senderIdValue.setText(manifest.getProperty("SenderID",
                        strings.getString("_Unknown")));
                senderNameValue.setText(manifest.getProperty("SenderName",
                        strings.getString("_Unknown")));
                encryptionValue.setText(manifest.getProperty("Encrypted",
                        strings.getString("_Unknown")));

                // Only the exact string true marks the archive as encrypted; True or yes leave it
                // unmarked.
                if ("true".equals(manifest.getProperty("Encrypted")))
                {
                    currentArchive.setEncrypted(true);
                }

                ArrayList<CertificateRef> resources = new ArrayList<CertificateRef>();
                // Each zip entry name becomes one CertificateRef bound to the open archive, in the
                // order the archive enumerates them.
                Enumeration<? extends ZipEntry> ze = currentArchive.entries();
                while (ze.hasMoreElements())
                {
                    ZipEntry item = ze.nextElement();
                    String name = item.getName();
                    resources.add(new CertificateRef(currentArchive, name));
                }
                fileList.setModel(new ArrayListModel<CertificateRef>(resources));
                if (!resources.isEmpty())
                {
                    // Selecting the first entry and calling onFileSelected with null sets export
                    // and preview for it. An empty archive leaves both buttons disabled from the
                    // reset above.
                    fileList.setSelectedIndex(0);
                    onFileSelected(null);
                }
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this,
                                              strings.getString("_Corrupted_archive_") +
                                              ex.getMessage());
            }

            FileInputStream in = null;
            try
            {
                in = new FileInputStream(entry.textFile);
                // The buffer is sized from the file length cast to int and filled by a single read
                // call, then decoded with the platform default charset.
                byte bytes[] = new byte[(int) entry.textFile.length()];
                in.read(bytes);
                logArea.setText(new String(bytes));
                // The scroll reset is queued to run after the new text has been laid out, so the
                // view starts at the top left.
                SwingUtilities.invokeLater(
                        new Runnable()
                        {
                            public void run()
                            {
                                logScroll.getHorizontalScrollBar().setValue(0);
                                logScroll.getVerticalScrollBar().setValue(0);
                            }
                        });
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this,
                                              strings.getString("_Error_reading_log") +
                                              ex.getMessage());
            }
            finally
            {
                StreamUtils.closeAll(in);
            }
        }
    }

    /**
     * Points the panel at a directory and lists its .zip files, matched case-insensitively, as
     * DownloadEntry items; a path that is not a directory yields an empty list. Afterwards no
     * archive is selected, the detail fields and the log are empty, both entry buttons are
     * disabled and the file list is empty.
     */
    void loadDirectory(String path)
    {
        currentDir = new File(path);
        ArrayList<DownloadEntry> entries = new ArrayList<DownloadEntry>();
        if (currentDir.isDirectory())
        {
            try
            {
                FilenameFilter filter = new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        return name.toLowerCase().endsWith(".zip");
                    }
                };
                // listFiles returns null on an I/O error; the loop then throws and the catch only
                // logs, so the list keeps any entries added before the failure.
                File[] files = currentDir.listFiles(filter);
                for (int x = 0; x < files.length; x++)
                {
                    entries.add(new DownloadEntry(files[x]));
                }
            }
            catch (Exception ex)
            {
                log.error("Reading archive", ex);
            }
        }
        archiveList.setModel(new ArrayListModel<DownloadEntry>(entries));

        // Clears the selection and the contents shown for the archive.
        archiveList.clearSelection();

        senderIdValue.setText("");
        senderNameValue.setText("");
        encryptionValue.setText("");
        logArea.setText("");
        previewButton.setEnabled(false);
        exportButton.setEnabled(false);

        fileList.setModel(new ArrayListModel<CertificateRef>(
                new ArrayList<CertificateRef>()));
    }

    /**
     * Sets the entry buttons for the selected file: export is enabled whenever a file is selected,
     * and preview when its type can be shown. It acts on a null event, or when the archive list
     * has a settled, valid selection.
     */
    void onFileSelected(ListSelectionEvent e)
    {
        if (null == e ||
            (!e.getValueIsAdjusting() &&
             archiveList.getSelectedIndex() >= 0 &&
             archiveList.getModel().getSize() != 0))
        {
            CertificateRef resource =
                    fileList.getSelectedValue();
            if (null == resource)
            {
                previewButton.setEnabled(false);
                exportButton.setEnabled(false);
                return;
            }
            exportButton.setEnabled(true);

            // Preview is enabled for any name ending in .tif, for .pdf matched case-insensitively,
            // for .edi, .xml or .zip matched case-sensitively when their program setting is not
            // blank, or for any name once a default program is set. Example: report.PDF with
            // appPdf set enables preview, but data.XML needs appDefault.
            DownloadSettings settings =
                    Manager.mainFrame.manager.getSettings();
            // Preview is possible when a viewer application is configured for the file type
            previewButton.setEnabled(resource.name.endsWith(".tif") || (resource.name.toLowerCase().endsWith(".pdf") && settings.appPdf != null && !
                    settings.appPdf.trim().equals("")) || (resource.name.
                    endsWith(".edi") && settings.appEdi != null && !
                    settings.appEdi.trim().equals("")) || (resource.name.
                    endsWith(".xml") && settings.appXml != null && !
                    settings.appXml.trim().equals("")) || (resource.name.
                    endsWith(".zip") && settings.appZip != null && !
                    settings.appZip.trim().equals("")) ||
                                     (settings.appDefault != null && !
                    settings.appDefault.trim().equals("")));
        }
    }

    /**
     * Saves the selected entry's bytes to a file the user picks, proposing the entry name; cancel
     * does nothing, and a write failure is shown as an error dialog.
     */
    void exportFile(ActionEvent e)
    {
        CertificateRef resource =
                fileList.getSelectedValue();
        if (null == resource)
        {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setDialogTitle(resource.name);
        chooser.setSelectedFile(new File(resource.name));
        if (JFileChooser.APPROVE_OPTION ==
            chooser.showSaveDialog(this))
        {
            File outputFile = chooser.getSelectedFile();
            try
            {
                FileBytes.writeBytes(
                        resource.getContent(),
                        outputFile);
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(
                        this, strings.getString("_Error_while") + ex.getMessage(),
                        strings.getString("_Error"),
                        JOptionPane.ERROR_MESSAGE);

            }
        }
    }

    /**
     * Shows the selected entry. A .tif with no TIFF program set opens in a page preview dialog;
     * anything else is written to a temp file and opened with the program set for its extension,
     * falling back to the default program.
     */
    void previewFile(ActionEvent e)
    {
        CertificateRef resource =
                fileList.getSelectedValue();
        if (null == resource)
        {
            return;
        }
        DownloadSettings settings =
                Manager.mainFrame.manager.getSettings();
        // A TIFF program of only spaces is not empty by this test, so such a file goes to the
        // external branch, where the blank name then falls back to appDefault.
        if (resource.name.toLowerCase().endsWith(".tif") &&
            (settings.appTiff == null || settings.appTiff.equals("")))
        {
            PagePreviewDialog pdlg =
                    new PagePreviewDialog(Manager.mainFrame, resource.name, true);
            try
            {
                // A load failure is reported, but the dialog is still sized and shown.
                pdlg.loadDocument(resource.getContent());
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(
                        this,
                        strings.getString("_Invalid_TIFF_file_") +
                        ex.getMessage());
            }
            pdlg.setSize(600, 700);
            pdlg.validate();

            // Centers the dialog.
            Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
            // The size is clamped to the screen only for the position math, and the dialog itself
            // stays 600 by 700. Example: on a 1280 by 1024 screen it lands at (340, 162). On a
            // 1024 by 600 screen the height clamps to 600, so y is 0 and x is 212.
            Dimension dlgSize = pdlg.getSize();

            if (dlgSize.height > scrSize.height)
            {
                dlgSize.height = scrSize.height;
            }
            if (dlgSize.width > scrSize.width)
            {
                dlgSize.width = scrSize.width;
            }
            pdlg.setLocation(
                    (scrSize.width - dlgSize.width) / 2,
                    (scrSize.height - dlgSize.height) / 2);

            pdlg.setVisible(true);
        }
        else
        {
            // The path is appended after a single space, with an empty quote string on each side,
            // so the command is the program text followed by the bare temp file path.
            final String PAR_SPACE = " ";
            final String PAR_QUOTE = "";
            String appName = "";
            String extension = "";
            // The extension picks both the program setting and the temp file suffix, so the
            // program sees a matching extension; unknown types use appDefault and .tmp.
            if (resource.name.toLowerCase().endsWith(".edi"))
            {
                appName = settings.appEdi;
                extension = ".edi";
            }
            else if (resource.name.toLowerCase().endsWith(".zip"))
            {
                appName = settings.appZip;
                extension = ".zip";
            }
            else if (resource.name.toLowerCase().endsWith(".tif"))
            {
                appName = settings.appTiff;
                extension = ".tif";
            }
            else if (resource.name.toLowerCase().endsWith(".xml"))
            {
                appName = settings.appXml;
                extension = ".xml";
            }
            else if (resource.name.toLowerCase().endsWith(".pdf"))
            {
                appName = settings.appPdf;
                extension = ".pdf";
            }
            else
            {
                appName = settings.appDefault;
                extension = ".tmp";
            }
            try
            {
                // A blank type-specific program falls back to appDefault.
                if (appName == null || appName.trim().equals(""))
                {
                    appName = settings.appDefault;
                }
                // The temp file gets a generated name with the chosen suffix and is removed when
                // the JVM exits, not when the launched program ends.
                File previewFile =
                        File.createTempFile("PreviewDM", extension);
                previewFile.deleteOnExit();
                FileBytes.writeBytes(resource.getContent(), previewFile);
                String command =
                        appName + PAR_SPACE + PAR_QUOTE +
                                previewFile.getAbsolutePath() +
                                PAR_QUOTE;
                // exec starts the program and returns without waiting for it to finish.
                Runtime.getRuntime().exec(command);

            }
            catch (Exception ex)
            {
                log.error("Launching preview application '{}'", appName, ex);
                JOptionPane.showMessageDialog(this, ex.getMessage());
            }
        }
    }

    /**
     * Reloads the directory last loaded; currentDir is null until loadDirectory has run, so that
     * call must come first.
     */
    void refreshArchives(ActionEvent e)
    {
        loadDirectory(currentDir.getAbsolutePath());
    }

    /**
     * After confirmation, removes the selected archive's log file and zip file and reloads the
     * list. Any answer but yes, including cancel, does nothing.
     */
    void deleteArchive(ActionEvent e)
    {
        DownloadEntry entry =
                archiveList.getSelectedValue();
        if (null == entry)
        {
            return;
        }
        if (JOptionPane.YES_OPTION ==
            JOptionPane.showConfirmDialog(Manager.mainFrame,
                                          strings.getString("_Delete_archive_entry")))
        {
            // The delete results are not checked; the refresh simply shows whatever remains on
            // disk.
            entry.textFile.delete();
            // Close precedes delete to ensure delete succeeds.
            StreamUtils.closeAll(currentArchive);
            entry.source.delete();
            refreshArchives(null);
        }
    }

    /**
     * Reprocesses the selected archive locally on a new thread. It reads the gateway ID from the
     * archive's log, writes a new report file, and has the manager prepare and process the zip. It
     * then cleans up and reloads the archive directory, with the button and the reload queued to
     * the event thread.
     */
    void reprocessArchive(ActionEvent e)
    {
        // Turned off first; it is turned back on when no entry is selected, when the gateway check
        // fails, and after the final reload.
        reprocessButton.setEnabled(false);
        new Thread(new Runnable()
        {
            public void run()
            {
                DownloadEntry entry =
                        archiveList.getSelectedValue();
                if (null == entry)
                {
                    SwingUtilities.invokeLater(() -> reprocessButton.setEnabled(true));
                    return;
                }
                ZipArchive reprocessingArchive = null;

                Manager manager = Manager.mainFrame.manager;
                Manager.mainFrame.tabbedPane.setSelectedIndex(0);

                String gwID, logText;
                // Determine gateway ID, check if available
                try
                {
                    byte[] bytes =
                            FileBytes.readBytes(entry.textFile);
                    logText = new String(bytes);
                    StringTokenizer st =
                            new StringTokenizer(logText, "\n");
                    // Skips two lines, then reads the third line up to ':' and from there up to
                    // '(', and drops the leading colon and space. Example: for a third line of
                    // Downloaded from: GW7(local reprocessing), the ':' token is the line break
                    // plus Downloaded from, the '(' token is : GW7, and substring(2) leaves GW7.
                    st.nextToken();
                    st.nextToken();
                    st.nextToken(":");
                    gwID = st.nextToken("(");
                    gwID = gwID.substring(2, gwID.length());
                    log.debug("Gw id: " + gwID);
                    // Fails with an exception when the gateway is not configured
                    Objects.requireNonNull(manager.getSettings().get(gwID));
                }
                catch (Exception ex)
                {
                    // Any parse failure or unknown gateway ends the run with a logged message,
                    // before any report file is created.
                    Manager.mainFrame.logMessage(
                            strings.getString("_reprocessGWIDError"));
                    SwingUtilities.invokeLater(() -> reprocessButton.setEnabled(true));
                    return;
                }

                // Report name is the log file name without its extension.
                String reportName = entry.textFile.getName();
                // Drops a four-character extension. Example: a log named 12345_orders.txt gives
                // the report name 12345_orders, and the batch name below is the text after the
                // first underscore, orders; with no underscore, indexOf gives -1 and the whole
                // name is kept.
                reportName = reportName.substring(0, reportName.length() - 4);

                File packageFile = entry.source;

                Manager.mainFrame.logMessage(
                        strings.getString("Processing_batch") + " " + reportName);

                final String batchName =
                        reportName.substring(reportName.indexOf('_') + 1);

                // The report is named with the current time in milliseconds, an underscore and the
                // batch name, for example 67890_orders.txt in archivePath.
                String reportFileName = System.currentTimeMillis() + "_";
                PrintWriter logWriter = null;
                File reportFile = new File(manager.getSettings().
                        archivePath, reportFileName + batchName + ".txt");
                try
                {
                    // Auto-flush is on, so each println reaches the file right away, even if
                    // processing fails later.
                    logWriter = new PrintWriter(new FileOutputStream(reportFile), true);
                    logWriter.println("Report timestamp: " + new Date().toString());
                    logWriter.println("Package name: " + packageFile.getName());
                    // Uses the same Downloaded from: ID( layout that the parse above expects on a
                    // log's third line.
                    logWriter.println("Downloaded from: " + gwID + "(local reprocessing)");

                    // reprocessingArchive is set only if prepareZipDownload returns, and the
                    // finally block cleans up the archive only in that case.
                    reprocessingArchive = manager.prepareZipDownload(packageFile);
                    manager.processZip(
                            reprocessingArchive, logWriter, manager.getSettings(),
                            reportFileName + batchName, manager.getSettings().get(gwID),
                            true);
                    logWriter.println("Files exported successfully.");
                    Manager.mainFrame.logMessage(
                            strings.getString("Job_complete_"));

                }
                catch (UnsupportedAlgorithmException ex)
                {
                    String message =
                            String.format(strings.getString("Error_unsupported_algorithm"),
                                          ex.getAlgorithm());
                    logWriter.println(message);
                    Manager.mainFrame.logError(message);

                }
                catch (DownloadException ex)
                {
                    // The report line reads getCause, so this branch relies on the
                    // DownloadException carrying a cause.
                    logWriter.println("Error encountered: " +
                                      ex.getCause().getMessage());
                    String message =
                            strings.getString("Batch_processing") + " " +
                            ex.getMessage();
                    log.error(message);
                    Manager.mainFrame.logError(message);

                }
                catch (Exception ex)
                {
                    // logWriter is still null here if opening the report file itself failed.
                    if (null != logWriter)
                    {
                        logWriter.println("Error encountered: " + ex.getMessage());
                    }
                    log.error("Processing batch", ex);

                    Manager.mainFrame.logError(
                            strings.getString("Batch_processing") + " " +
                            ex.getMessage());

                }
                finally
                {
                    // The writer is closed before the report is saved into the archive, so the
                    // saved copy holds every line written.
                    StreamUtils.closeAll(logWriter);
                    if (reprocessingArchive != null)
                    {
                        try
                        {
                            reprocessingArchive.saveDocument(reportFile);
                        }
                        catch (Exception ex)
                        {
                            log.error(
                                    "Saving report file '{}'", reportFile, ex);
                        }
                        // The hook script receives the files written during processing, even when
                        // processing threw.
                        Manager.getInstance().runHookScript(reprocessingArchive.getWrittenFiles());
                        try
                        {
                            // Errors from close and from removing the temp folder are swallowed;
                            // only a false result from deleteFolder is reported.
                            reprocessingArchive.close();
                            if (!reprocessingArchive.deleteFolder())
                            {
                                Manager.mainFrame.logError(
                                        strings.getString("Zip_temporary_files_delete_error"));
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    // When zip files are not kept, the report file is deleted from archivePath
                    // after it was saved into the archive.
                    if (!manager.getSettings().saveZipFiles)
                    {
                        reportFile.delete();
                    }
                }

                // Reloads archivePath, not currentDir, so the list shows the archive directory
                // after reprocessing. The button stays off until then.
                SwingUtilities.invokeLater(() -> {
                    loadDirectory(manager.getSettings().archivePath);
                    reprocessButton.setEnabled(true);
                });
            }
        }).start();
    }
}
