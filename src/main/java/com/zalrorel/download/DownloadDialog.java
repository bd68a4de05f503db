/*
 * Builds a tabbed Swing dialog that edits a copy of DownloadSettings: loadSettings copies each
 * value into a control, and buildSettings reads the controls back into a fresh DownloadSettings
 * that also keeps the loaded values the dialog does not show. Gateways, dedicated dates and
 * exclusion days are edited on copies held in the dialog, so nothing reaches the loaded settings
 * until buildSettings is called. Gateway add, edit and remove work through modal JOptionPane
 * dialogs, and a key exchange sends the current, unsaved dialog values through Manager. Ok,
 * Cancel, Escape and the close box only set accepted and hide the dialog, so the caller checks
 * accepted after it closes. A small set of static helpers (form, addRow, line, stack, top) lays
 * out every tab on GridBagLayout grids.
 */
package com.zalrorel.download;

import com.app.ui.CloseOnEscape;
import com.zalrorel.viperclients.common.MailSettingsPanel;
import com.zalrorel.viperclients.common.TiffPrintSettingsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * The configuration dialog: every value DownloadSettings loads and saves, one tab per group.
 * loadSettings fills the controls and buildSettings returns new settings made from them; accepted
 * tells whether the dialog was closed with Ok.
 */
public class DownloadDialog extends JDialog
{
    /**
     * Loaded once, when the class is initialized, with Manager.locale at that moment. Every label,
     * title and message in the dialog comes from it, so the locale has to be set before the class
     * is first used.
     */
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);
    /**
     * Index i is the DownloadSettings.language value i, as Manager.main maps it to a locale.
     */
    private static final String[] LANGUAGES = { "English", "Deutsch", "Fran\u00e7ais", "Magyar" };
    /**
     * The 2-pixel gap around every cell that addRow places.
     */
    private static final Insets   INSETS    = new Insets(2, 2, 2, 2);

    /**
     * exchangeKeys calls sendOwnCertificate on it, so it has to be assigned before a key exchange
     * is started from the Gateways tab.
     */
    Manager                       manager;
    /**
     * Set by close, and cleared by the close box. The caller reads it after the dialog is hidden
     * to tell Ok from Cancel.
     */
    boolean                       accepted;

    /**
     * The settings last loaded, for the values the dialog does not edit.
     */
    private DownloadSettings                 loaded;
    /**
     * Working copies of the gateways, keyed by their "id" property. Being a TreeMap, the list
     * shows the IDs in sorted order. Values are cloned on load and again on build, so edits here
     * never touch either DownloadSettings object.
     */
    private final Map<String, Properties>    gateways     = new TreeMap<String, Properties>();
    /**
     * Holds only the IDs, in the order of the gateways keys. refreshGateways rebuilds it after
     * each change.
     */
    private final DefaultListModel<String>   gatewayModel = new DefaultListModel<String>();
    private final JList<String>              gatewayList  = new JList<String>(gatewayModel);
    /**
     * Twelve-entry placeholders until loadSettings replaces both arrays with clones from the
     * schedule. defineDays edits whichever array it is given in place.
     */
    private int[]                            dedicatedDates = new int[12];
    private int[]                            exclusionDays  = new int[12];

    private final JTextField     receiverIdField       = new JTextField(30);
    private final JTextField     installationNameField = new JTextField(30);
    private final JComboBox<String> languageBox        = new JComboBox<String>(LANGUAGES);
    private final JCheckBox      proxyBox              = new JCheckBox(bundle.getString("jcbProxy_Text"));
    private final JTextField     proxyAddressField     = new JTextField(30);
    private final JTextField     proxyPortField        = new JTextField(6);
    private final JCheckBox      proxyAuthBox          = new JCheckBox(bundle.getString("Authentication"));
    private final JTextField     proxyUserField        = new JTextField(30);
    private final JPasswordField proxyPassField        = new JPasswordField(30);
    /**
     * Shows seconds in the range 0 to 300. loadSettings and buildSettings convert these values to
     * and from the milliseconds that TimeoutSettings holds.
     */
    private final JSpinner       connectTimeoutSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 300, 1));
    private final JSpinner       readTimeoutSpinner    = new JSpinner(new SpinnerNumberModel(0, 0, 300, 1));

    private final JTextField     logPathField          = new JTextField(30);
    private final JTextField     outputPathField       = new JTextField(30);
    private final JTextField     outputTiffPathField   = new JTextField(30);
    private final JTextField     archivePathField      = new JTextField(30);
    private final JTextField     controllerArchivePathField = new JTextField(30);
    private final JTextField     crlPathField          = new JTextField(30);
    private final JTextField     cmsPathField          = new JTextField(30);
    private final JCheckBox      saveCmsBox            = new JCheckBox(bundle.getString("label_Save_CMS_copy"));
    private final JTextField     protocolPathField     = new JTextField(30);
    private final JCheckBox      saveProtocolBox       = new JCheckBox(bundle.getString("label_Save_protocol_copy"));
    private final JCheckBox      folderPerZipBox       = new JCheckBox(bundle.getString("Archive_separate_folder_per_zip_label"));

    private final JRadioButton   dailyRadio            = new JRadioButton(bundle.getString("label_Daily"));
    private final JRadioButton   weekDaysRadio         = new JRadioButton(bundle.getString("label_Week_days"));
    private final JRadioButton   datesRadio            = new JRadioButton(bundle.getString("label_Calendaristic"));
    private final JCheckBox[]    dayBoxes              = new JCheckBox[7];
    private final JCheckBox      runEveryBox           = new JCheckBox(bundle.getString("jcbRunEvery_Text"));
    /**
     * The interval in minutes, from 1 to 1440, with 60 as the value shown before loadSettings
     * runs.
     */
    private final JSpinner       runEverySpinner       = new JSpinner(new SpinnerNumberModel(60, 1, 1440, 1));
    private final JCheckBox      runAtBox              = new JCheckBox(bundle.getString("jcbRunAt_Text"));
    /**
     * Together with minuteSpinner, this gives one minute of the day. For example, 7 and 30 are
     * stored as 450.
     */
    private final JSpinner       hourSpinner           = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    private final JSpinner       minuteSpinner         = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
    private final JCheckBox      retryBox              = new JCheckBox(bundle.getString("label_Retry_if_error"));
    /**
     * The retry delay in minutes, from 1 to 1440.
     */
    private final JSpinner       retrySpinner          = new JSpinner(new SpinnerNumberModel(15, 1, 1440, 1));

    private final JTextField     appPdfField           = new JTextField(30);
    private final JTextField     appXmlField           = new JTextField(30);
    private final JTextField     appTiffField          = new JTextField(30);
    private final JTextField     appZipField           = new JTextField(30);
    private final JTextField     appEdiField           = new JTextField(30);
    private final JTextField     appDefaultField       = new JTextField(30);

    private final JCheckBox      checkTiffSignatureBox = new JCheckBox(bundle.getString("Check_tiff_signature"));
    private final UrlListPanel   ocspPanel             = new UrlListPanel();
    private final CrlUrlPanel    crlPanel              = new CrlUrlPanel();
    private final TiffPrintSettingsPanel printPanel    = new TiffPrintSettingsPanel(bundle);
    private final MailSettingsPanel mailPanel          = new MailSettingsPanel(bundle);
    private final JCheckBox      dontAskPasswordBox    = new JCheckBox(bundle.getString("label_Dont_ask_passwd"));
    private final JCheckBox      saveZipsBox           = new JCheckBox(bundle.getString("label_Save_zips"));
    private final JTextField     hookScriptField       = new JTextField(30);

    public DownloadDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        // Sets the window icon before the tabs are built.
        setIconImage(IconResources.appIcon);

        JTabbedPane tabs = new JTabbedPane();
        // Most tabs are wrapped by top, so their forms keep their preferred height instead of
        // spreading over the tab.
        tabs.addTab(bundle.getString("General"), top(buildGeneralTab()));
        tabs.addTab(bundle.getString("Paths"), top(buildPathsTab()));
        // This tab is not wrapped by top, so the gateway list fills the tab's full height.
        tabs.addTab(bundle.getString("Gateways"), buildGatewaysTab());
        tabs.addTab(bundle.getString("Scheduling"), top(buildSchedulingTab()));
        tabs.addTab(bundle.getString("Viewers"), top(buildViewersTab()));

        // The OCSP panel sits in CENTER, so it takes all the height left under the check box.
        JPanel signatureTab = new JPanel(new BorderLayout());
        signatureTab.setBorder(new EmptyBorder(5, 5, 5, 5));
        signatureTab.add(checkTiffSignatureBox, BorderLayout.NORTH);
        signatureTab.add(ocspPanel, BorderLayout.CENTER);
        tabs.addTab(bundle.getString("Signature_tab"), signatureTab);

        crlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        tabs.addTab(bundle.getString("CRL_tab"), crlPanel);
        tabs.addTab(bundle.getString("Printing"), top(printPanel.buildPanel()));

        // The Misc tab holds an options form and a mail grid, stacked one below the other by top.
        JPanel options = form("Options");
        addRow(options, 0, null, dontAskPasswordBox, null);
        addRow(options, 1, null, saveZipsBox, null);
        pathRow(options, 2, "label_Hook_script", hookScriptField, JFileChooser.FILES_ONLY);
        hookScriptField.setToolTipText(bundle.getString("tooltip_Hook_script"));
        JPanel mail = new JPanel(new GridBagLayout());
        // MailSettingsPanel adds its own rows to this separate grid.
        mailPanel.addComponents(mail, 0);
        tabs.addTab(bundle.getString("Misc"), top(options, mail));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Ok only records acceptance and hides the dialog. The caller then runs buildSettings and
        // may show the dialog again if the values are rejected.
        JButton okButton = button("jbtnOk_Text", e -> close(true));
        okButton.setIcon(IconResources.applyIcon);
        buttons.add(okButton);
        JButton cancelButton = button("jbtnCancel_Text", e -> close(false));
        cancelButton.setIcon(IconResources.cancelIcon);
        buttons.add(cancelButton);
        // Enter anywhere in the dialog presses Ok.
        getRootPane().setDefaultButton(okButton);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Escape is handled the same way as Cancel.
        CloseOnEscape.installAction(this, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });
        // The window's close box counts as Cancel, also when the dialog is shown again after an
        // Ok whose settings were rejected.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Without this, a close after an earlier Ok would still report accepted as true.
                accepted = false;
            }
        });
    }

    /**
     * The proxy and timeout controls sit in a titled group of their own, under the identity
     * fields.
     */
    private JPanel buildGeneralTab()
    {
        JPanel identity = form("Identity");
        addRow(identity, 0, label("jLabel4_Text"), receiverIdField, null);
        addRow(identity, 1, label("label_Installation_name"), installationNameField, null);
        addRow(identity, 2, label("Language"), languageBox, null);

        JPanel network = form("label_Network_settings");
        addRow(network, 0, null, proxyBox, null);
        addRow(network, 1, label("Address_"), proxyAddressField, null);
        addRow(network, 2, label("Port"), proxyPortField, null);
        addRow(network, 3, null, proxyAuthBox, null);
        addRow(network, 4, label("Username"), proxyUserField, null);
        addRow(network, 5, label("Password"), proxyPassField, null);
        // line puts the spinner and its unit label into one panel. Because that panel is not a
        // JTextField, addRow does not stretch it.
        addRow(network, 6, label("label_Connect_timeout"), line(connectTimeoutSpinner, label("label_seconds")), null);
        addRow(network, 7, label("label_Read_timeout"), line(readTimeoutSpinner, label("label_seconds")), null);
        return stack(identity, network);
    }

    private JPanel buildPathsTab()
    {
        JPanel paths = form(null);
        // Every path on this tab is a folder, so each browse button picks directories only.
        int dirs = JFileChooser.DIRECTORIES_ONLY;
        pathRow(paths, 0, "label_Log_Path", logPathField, dirs);
        pathRow(paths, 1, "jLabel2_Text", outputPathField, dirs);
        pathRow(paths, 2, "label_Output_tiff", outputTiffPathField, dirs);
        pathRow(paths, 3, "Zip_path_label", archivePathField, dirs);
        pathRow(paths, 4, "jLabel3_Text", controllerArchivePathField, dirs);
        pathRow(paths, 5, "CRLPath", crlPathField, dirs);
        pathRow(paths, 6, "CMS_path_label", cmsPathField, dirs);
        addRow(paths, 7, null, saveCmsBox, null);
        pathRow(paths, 8, "Protocol_path_label", protocolPathField, dirs);
        addRow(paths, 9, null, saveProtocolBox, null);
        addRow(paths, 10, null, folderPerZipBox, null);
        return paths;
    }

    private JPanel buildGatewaysTab()
    {
        // With single selection, getSelectedValue gives the one ID that the remove, edit and
        // exchange actions work on.
        gatewayList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 5));
        buttons.add(button("jButton5_Text", e -> addGateway()));
        buttons.add(button("jButton6_Text", e -> removeGateway()));
        buttons.add(button("jButton7_Text", e -> editSelectedGateway()));
        // When nothing is selected, this passes null, and exchangeKeys reports that a gateway must
        // be selected.
        buttons.add(button("jButton9_Text", e -> exchangeKeys(gatewayList.getSelectedValue())));

        JPanel panel = new JPanel(new BorderLayout(5, 0));
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        panel.add(new JScrollPane(gatewayList), BorderLayout.CENTER);
        panel.add(top(buttons), BorderLayout.EAST);
        return panel;
    }

    private JPanel buildSchedulingTab()
    {
        JPanel mode = form("Active_mode");
        ButtonGroup group = new ButtonGroup();
        group.add(dailyRadio);
        group.add(weekDaysRadio);
        group.add(datesRadio);
        // With four columns, the seven day boxes fill one row of four and one row of three.
        JPanel days = new JPanel(new GridLayout(0, 4));
        for (int i = 0; i < dayBoxes.length; i++)
        {
            // Reads the keys label_Day1 to label_Day7. Box i maps to weekDays[i] in both
            // loadSettings and buildSettings.
            dayBoxes[i] = new JCheckBox(bundle.getString("label_Day" + (i + 1)));
            days.add(dayBoxes[i]);
        }
        // The radio buttons go in the label column. Since they are not JLabels, addRow aligns them
        // to the left.
        addRow(mode, 0, dailyRadio, null, null);
        addRow(mode, 1, weekDaysRadio, days, null);
        // Dedicated dates are active days, exclusion days are never active; the colours say so.
        addRow(mode, 2, datesRadio, label("label_Dedicated_dates"),
                        button("label_Define", e -> defineDays(dedicatedDates, Color.green)));
        // The exclusion days have no radio button of their own. They are defined next to whichever
        // mode is selected.
        addRow(mode, 3, null, label("label_Exclusion_days"),
                        button("label_Define", e -> defineDays(exclusionDays, Color.red)));

        JPanel times = form(null);
        // Each check box switches its own timing on or off. The spinner keeps its value either
        // way, and buildSettings saves the value even when the box is cleared.
        addRow(times, 0, runEveryBox, line(runEverySpinner, label("label_minutes")), null);
        addRow(times, 1, runAtBox, line(hourSpinner, new JLabel(":"), minuteSpinner), null);
        addRow(times, 2, retryBox, line(retrySpinner, label("label_minutes")), null);
        return stack(mode, times);
    }

    private JPanel buildViewersTab()
    {
        JPanel viewers = form(null);
        // fields and names are parallel arrays, so row i shows names[i] beside fields[i].
        // Reordering one array without the other would mislabel the viewers.
        JTextField[] fields = { appPdfField, appXmlField, appTiffField, appZipField, appEdiField, appDefaultField };
        String[] names = { "PDF", "XML", "TIFF", "ZIP", "EDI", bundle.getString("Other") };
        for (int i = 0; i < fields.length; i++)
        {
            addRow(viewers, i, new JLabel(names[i], SwingConstants.RIGHT), fields[i],
                            browseButton(fields[i], JFileChooser.FILES_ONLY));
        }
        return viewers;
    }

    /**
     * Keeps settings in loaded, which buildSettings needs later. Every control, working copy and
     * date array is filled from it.
     */
    void loadSettings(DownloadSettings settings)
    {
        loaded = settings;
        receiverIdField.setText(settings.receiverId);
        installationNameField.setText(settings.installationName);
        int language = -1;
        try
        {
            language = Integer.parseInt(settings.language);
        }
        catch (NumberFormatException e)
        {
            // no language chosen yet
        }
        languageBox.setSelectedIndex(language >= 0 && language < LANGUAGES.length ? language : -1);
        proxyBox.setSelected(settings.useProxy);
        proxyAddressField.setText(settings.proxyAddress);
        // The port is shown as text, so buildSettings has to parse it back.
        proxyPortField.setText(String.valueOf(settings.proxyPort));
        proxyAuthBox.setSelected(settings.proxyAuth);
        proxyUserField.setText(settings.proxyUser);
        proxyPassField.setText(settings.proxyPass);
        // TimeoutSettings holds milliseconds, the dialog shows seconds.
        connectTimeoutSpinner.setValue(settings.timeoutSettings.getConnectTimeout() / 1000);
        readTimeoutSpinner.setValue(settings.timeoutSettings.getReadTimeout() / 1000);

        logPathField.setText(settings.logPath);
        outputPathField.setText(settings.outputPath);
        outputTiffPathField.setText(settings.outputTiffPath);
        archivePathField.setText(settings.archivePath);
        controllerArchivePathField.setText(settings.controllerArchivePath);
        crlPathField.setText(settings.crlSettings.crlPath);
        cmsPathField.setText(settings.cmsPath);
        saveCmsBox.setSelected(settings.saveCmsFiles);
        protocolPathField.setText(settings.signatureVerificationProtocolPath);
        saveProtocolBox.setSelected(settings.saveSignatureVerificationProtocolCopy);
        folderPerZipBox.setSelected(settings.archiveSeparateFolderPerZip);

        // Clears the gateways first, so a second loadSettings does not keep gateways from the
        // previous settings. The entries that settings holds as a map are the gateway Properties,
        // one per ID.
        gateways.clear();
        for (Map.Entry<String, Properties> gateway : settings.entrySet())
        {
            gateways.put(gateway.getKey(), (Properties)gateway.getValue().clone());
        }
        refreshGateways();

        ScheduleSettings schedule = settings.scheduleSettings;
        // Any active mode other than week days or dedicated dates falls back to the daily radio
        // button.
        weekDaysRadio.setSelected(schedule.getActiveMode() == ScheduleSettings.MODE_WEEK_DAYS);
        datesRadio.setSelected(schedule.getActiveMode() == ScheduleSettings.MODE_DEDICATED_DATES);
        dailyRadio.setSelected(!weekDaysRadio.isSelected() && !datesRadio.isSelected());
        for (int i = 0; i < dayBoxes.length; i++)
        {
            // Reads the first seven entries of getWeekDays, which therefore needs at least seven.
            dayBoxes[i].setSelected(schedule.getWeekDays()[i]);
        }
        // Copies, so that CalendarDialog edits stay in the dialog until buildSettings.
        dedicatedDates = schedule.getDedicatedDates().clone();
        exclusionDays = schedule.getExclusionDays().clone();
        runEveryBox.setSelected(schedule.isIntervalEnabled());
        runEverySpinner.setValue(schedule.getIntervalMinutes());
        runAtBox.setSelected(schedule.isDailyRunEnabled());
        // Splits the minute of the day into hours and minutes. For example, 450 becomes 7 and 30.
        hourSpinner.setValue(schedule.getDailyRunMinutes() / 60);
        minuteSpinner.setValue(schedule.getDailyRunMinutes() % 60);
        retryBox.setSelected(schedule.isRetryEnabled());
        retrySpinner.setValue(schedule.getRetryIntervalMinutes());

        appPdfField.setText(settings.appPdf);
        appXmlField.setText(settings.appXml);
        appTiffField.setText(settings.appTiff);
        appZipField.setText(settings.appZip);
        appEdiField.setText(settings.appEdi);
        appDefaultField.setText(settings.appDefault);

        checkTiffSignatureBox.setSelected(settings.checkTiffSignature);
        ocspPanel.setUrls(settings.ocspUrls);
        crlPanel.setEntries(settings.crlSettings.retrievalUrls);
        printPanel.applySettings(settings.tiffPrintSettings);
        mailPanel.setSettings(settings.mailSettings);
        dontAskPasswordBox.setSelected(settings.dontAskPassword);
        saveZipsBox.setSelected(settings.saveZipFiles);
        hookScriptField.setText(settings.hookScript);
    }

    /**
     * New settings from the dialog's fields. Throws with a message for the user when a value can't
     * be read.
     */
    DownloadSettings buildSettings() throws Exception
    {
        // Starts from a fresh DownloadSettings, so any value not set below keeps that class's
        // default. loaded has to be set by loadSettings first, because it is read here and for the
        // language.
        DownloadSettings settings = new DownloadSettings();
        // This value has no control, so it is carried over from the settings that were loaded.
        settings.lastPasswordChange = loaded.lastPasswordChange;
        settings.receiverId = receiverIdField.getText().trim();
        settings.installationName = installationNameField.getText().trim();
        int language = languageBox.getSelectedIndex();
        // An index of -1 means nothing is selected. In that case the loaded value is kept, so a
        // language string that would not parse is carried through unchanged.
        settings.language = language < 0 ? loaded.language : String.valueOf(language);
        settings.useProxy = proxyBox.isSelected();
        settings.proxyAddress = proxyAddressField.getText().trim();
        try
        {
            // For example, " 8080 " is trimmed and read as 8080.
            settings.proxyPort = Integer.parseInt(proxyPortField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            // Without a proxy the port is not used, and the default stays.
            if (settings.useProxy)
                throw new Exception(bundle.getString("Invalid_proxy_port"));
        }
        settings.proxyAuth = proxyAuthBox.isSelected();
        settings.proxyUser = proxyUserField.getText().trim();
        // getPassword returns a char array, which is turned into the stored String here.
        settings.proxyPass = new String(proxyPassField.getPassword());
        // Converts seconds to milliseconds. For example, 30 is stored as 30000.
        settings.timeoutSettings.setConnectTimeout((Integer)connectTimeoutSpinner.getValue() * 1000);
        settings.timeoutSettings.setReadTimeout((Integer)readTimeoutSpinner.getValue() * 1000);

        settings.logPath = logPathField.getText().trim();
        settings.outputPath = outputPathField.getText().trim();
        settings.outputTiffPath = outputTiffPathField.getText().trim();
        settings.archivePath = archivePathField.getText().trim();
        settings.controllerArchivePath = controllerArchivePathField.getText().trim();
        settings.crlSettings.crlPath = crlPathField.getText().trim();
        settings.cmsPath = cmsPathField.getText().trim();
        settings.saveCmsFiles = saveCmsBox.isSelected();
        settings.signatureVerificationProtocolPath = protocolPathField.getText().trim();
        settings.saveSignatureVerificationProtocolCopy = saveProtocolBox.isSelected();
        settings.archiveSeparateFolderPerZip = folderPerZipBox.isSelected();

        // Cloned again, so later edits in the dialog cannot change the settings that were
        // returned.
        for (Map.Entry<String, Properties> gateway : gateways.entrySet())
        {
            settings.put(gateway.getKey(), (Properties)gateway.getValue().clone());
        }

        ScheduleSettings schedule = settings.scheduleSettings;
        // Checks week days first, then dedicated dates, and uses daily otherwise. This matches how
        // loadSettings chose the radio button.
        schedule.setActiveMode(weekDaysRadio.isSelected() ? ScheduleSettings.MODE_WEEK_DAYS
                        : datesRadio.isSelected() ? ScheduleSettings.MODE_DEDICATED_DATES : ScheduleSettings.MODE_DAILY);
        // The array has one entry per day box, seven in all.
        boolean[] weekDays = new boolean[dayBoxes.length];
        for (int i = 0; i < dayBoxes.length; i++)
        {
            weekDays[i] = dayBoxes[i].isSelected();
        }
        schedule.setWeekDays(weekDays);
        // Clones, so a later CalendarDialog edit in this dialog cannot reach the returned
        // schedule.
        schedule.setDedicatedDates(dedicatedDates.clone());
        schedule.setExclusionDays(exclusionDays.clone());
        schedule.setIntervalEnabled(runEveryBox.isSelected());
        schedule.setIntervalMinutes((Integer)runEverySpinner.getValue());
        schedule.setDailyRunEnabled(runAtBox.isSelected());
        // Combines hours and minutes into a minute of the day. For example, 7 and 30 give 7 * 60 +
        // 30 = 450.
        schedule.setDailyRunMinutes((Integer)hourSpinner.getValue() * 60 + (Integer)minuteSpinner.getValue());
        schedule.setRetryEnabled(retryBox.isSelected());
        schedule.setRetryIntervalMinutes((Integer)retrySpinner.getValue());

        settings.appPdf = appPdfField.getText().trim();
        settings.appXml = appXmlField.getText().trim();
        settings.appTiff = appTiffField.getText().trim();
        settings.appZip = appZipField.getText().trim();
        settings.appEdi = appEdiField.getText().trim();
        settings.appDefault = appDefaultField.getText().trim();

        settings.checkTiffSignature = checkTiffSignatureBox.isSelected();
        // The panels return the lists and settings the user edited. The CRL folder was already set
        // from the Paths tab above.
        settings.ocspUrls = ocspPanel.getUrls();
        settings.crlSettings.retrievalUrls = crlPanel.getEntries();
        settings.tiffPrintSettings = printPanel.getSettings();
        settings.mailSettings = mailPanel.getSettings();
        settings.dontAskPassword = dontAskPasswordBox.isSelected();
        settings.saveZipFiles = saveZipsBox.isSelected();
        settings.hookScript = hookScriptField.getText().trim();
        return settings;
    }

    /**
     * Hides the dialog without disposing it, so the same instance can be loaded and shown again.
     */
    private void close(boolean ok)
    {
        accepted = ok;
        setVisible(false);
    }

    /**
     * Rebuilding the list from the TreeMap keeps it sorted by ID. The list's selection is lost,
     * which is why callers select the ID again afterwards.
     */
    private void refreshGateways()
    {
        gatewayModel.clear();
        for (String id : gateways.keySet())
        {
            gatewayModel.addElement(id);
        }
    }

    /**
     * After a gateway is added, a key exchange is offered at once, and exchangeKeys still asks for
     * confirmation first. A new ID that is already in the list replaces that gateway.
     */
    void addGateway()
    {
        Properties gateway = editGateway(bundle.getString("New_Gateway"), new Properties());
        if (gateway == null)
            return;
        String id = gateway.getProperty("id");
        // put replaces any gateway that already has this ID.
        gateways.put(id, gateway);
        refreshGateways();
        gatewayList.setSelectedValue(id, true);
        exchangeKeys(id);
    }

    void removeGateway()
    {
        String id = gatewayList.getSelectedValue();
        if (id == null)
        {
            JOptionPane.showMessageDialog(this, bundle.getString("You_must_select_a"));
            return;
        }
        // The gateway is removed only after the user answers Yes. The ID is shown as the
        // confirmation dialog's title.
        if (JOptionPane.showConfirmDialog(this, bundle.getString("gateway_delete_confirm"), id,
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            gateways.remove(id);
            refreshGateways();
        }
    }

    void editSelectedGateway()
    {
        String id = gatewayList.getSelectedValue();
        if (id == null)
        {
            JOptionPane.showMessageDialog(this, bundle.getString("You_must_select_a"));
            return;
        }
        // editGateway returns new Properties and leaves the stored ones unchanged. On Cancel,
        // nothing is changed here either.
        Properties gateway = editGateway(bundle.getString("Gateway_Properties"), gateways.get(id));
        if (gateway == null)
            return;
        // The ID may have been changed.
        gateways.remove(id);
        // If the new ID is the same as another gateway's ID, that other gateway is replaced.
        gateways.put(gateway.getProperty("id"), gateway);
        refreshGateways();
        gatewayList.setSelectedValue(gateway.getProperty("id"), true);
    }

    /**
     * Shows the gateway in a GatewayPanel in a modal dialog. Returns the edited gateway, or null on
     * Cancel.
     */
    private Properties editGateway(String title, Properties gateway)
    {
        GatewayPanel panel = new GatewayPanel();
        panel.gatewayIdField.setText(gateway.getProperty("id", ""));
        if (!"true".equals(gateway.getProperty("isHTTP", "true")))
            panel.localRadio.setSelected(true);
        panel.urlField.setText(gateway.getProperty("url", "http://"));
        panel.backupUrlField.setText(gateway.getProperty("backupUrl", ""));
        panel.pathField.setText(gateway.getProperty("localPath", ""));
        panel.certFolderField.setText(gateway.getProperty("certFolder", ""));

        Object[] options = { bundle.getString("jbtnOk_Text"), bundle.getString("jbtnCancel_Text") };
        String id;
        // Shows the panel again until the ID is not empty. Any answer other than option 0, which
        // is Ok, returns null. That includes closing the option dialog, which gives -1.
        do
        {
            if (JOptionPane.showOptionDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                            null, options, options[0]) != 0)
                return null;
            id = panel.gatewayIdField.getText().trim();
            if (id.equals(""))
                JOptionPane.showMessageDialog(this, bundle.getString("ID_is_required"), title, JOptionPane.ERROR_MESSAGE);
        }
        while (id.equals(""));

        // Builds the result as a fresh Properties, so the Properties passed in are left as they
        // were.
        Properties result = new Properties();
        result.setProperty("id", id);
        // Stored as the text "true" or "false", as exchangeKeys and the next editGateway read it.
        result.setProperty("isHTTP", String.valueOf(panel.httpRadio.isSelected()));
        result.setProperty("url", panel.urlField.getText().trim());
        // As when loaded, a gateway without a backup URL has no backupUrl key.
        if (!panel.backupUrlField.getText().trim().equals(""))
            result.setProperty("backupUrl", panel.backupUrlField.getText().trim());
        // The local path and cert folder are stored even when empty, unlike the backup URL.
        result.setProperty("localPath", panel.pathField.getText().trim());
        result.setProperty("certFolder", panel.certFolderField.getText().trim());
        return result;
    }

    /**
     * Asks, then sends the own certificate to the gateway with the settings as they are in the
     * dialog. Manager reports the outcome.
     */
    void exchangeKeys(String id)
    {
        if (id == null)
        {
            JOptionPane.showMessageDialog(this, bundle.getString("You_must_select_a"));
            return;
        }
        if (JOptionPane.showConfirmDialog(this, bundle.getString("Would_you_like_to"), bundle.getString("KeyPair_Exchange"),
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        // The ID comes from the list, which mirrors the gateways keys, so it matches a stored
        // gateway.
        Properties gateway = gateways.get(id);
        ExchangeRequest request = new ExchangeRequest();
        // A missing isHTTP key counts as false here, although editGateway treats a missing key as
        // HTTP.
        request.useHttp = "true".equals(gateway.getProperty("isHTTP"));
        request.exchangeFolder = gateway.getProperty("localPath");
        request.serverName = id;
        request.url = gateway.getProperty("url");
        // This is null when the gateway has no backup URL, because editGateway leaves the key out
        // in that case.
        request.backupUrl = gateway.getProperty("backupUrl");
        try
        {
            // buildSettings runs here, so an invalid proxy port stops the exchange. Its message is
            // shown in the same error dialog as any failure from sendOwnCertificate.
            manager.sendOwnCertificate(request, buildSettings());
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex.getMessage(), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * CalendarDialog changes the flags in place.
     */
    private void defineDays(int[] flags, Color color)
    {
        // The colour is passed to the calendar. dispose frees the calendar window after setVisible
        // returns.
        CalendarDialog dialog = new CalendarDialog(this, color);
        dialog.setDayFlags(flags);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * The chooser opens in the folder named by the field. If that fails with an exception, the
     * chooser keeps its default folder. On approval, the field gets the absolute path of the
     * chosen file or folder.
     */
    private JButton browseButton(final JTextField field, final int mode)
    {
        JButton browse = button("jButton1_Text", e -> {
            JFileChooser fileChooser = new JFileChooser();
            try
            {
                fileChooser.setCurrentDirectory(new File(field.getText()));
            }
            catch (Exception exc)
            {
                // nop
            }
            fileChooser.setFileSelectionMode(mode);
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                field.setText(fileChooser.getSelectedFile().getAbsolutePath());
            }
        });
        browse.setIcon(IconResources.browseIcon);
        // The zero margin keeps the icon button close to the height of the text field beside it.
        browse.setMargin(new Insets(0, 0, 0, 0));
        return browse;
    }

    /**
     * Puts a labelled text field in a row, with a browse button in the third column. The mode sets
     * what the chooser can pick.
     */
    private void pathRow(JPanel panel, int row, String key, JTextField field, int mode)
    {
        addRow(panel, row, label(key), field, browseButton(field, mode));
    }

    /**
     * One row of a form: the label in column 0 (a JLabel right-aligned, a check box or radio button
     * left-aligned), the field in column 1, which takes the spare width (text fields stretch), and
     * an optional component after it. label and field may be null.
     */
    private static void addRow(JPanel panel, int row, JComponent label, JComponent field, JComponent extra)
    {
        // The column 0 alignment depends on the component type. A JLabel sits to the right,
        // against its field, and a check box or radio button sits to the left.
        if (label != null)
        {
            panel.add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, label instanceof JLabel
                            ? GridBagConstraints.EAST : GridBagConstraints.WEST, GridBagConstraints.NONE, INSETS, 0, 0));
        }
        if (field != null)
        {
            boolean stretch = field instanceof JTextField;
            // Only column 1 has a weightx of 1, so it takes all the extra width. Only text fields
            // fill it; other components keep their preferred size.
            panel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
                            stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, INSETS, 0, 0));
        }
        if (extra != null)
        {
            panel.add(extra, new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, INSETS, 0, 0));
        }
    }

    private static JLabel label(String key)
    {
        // Right-aligned text, so labels line up against the field column.
        return new JLabel(bundle.getString(key), SwingConstants.RIGHT);
    }

    private static JButton button(String key, ActionListener listener)
    {
        JButton button = new JButton(bundle.getString(key));
        button.addActionListener(listener);
        return button;
    }

    /**
     * The parts side by side, as one field.
     */
    private static JPanel line(JComponent... parts)
    {
        // A horizontal gap of 2 and no vertical gap, so the row is no taller than its tallest
        // part.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        for (JComponent part : parts)
        {
            panel.add(part);
        }
        return panel;
    }

    /**
     * A GridBagLayout panel, with a titled border when titleKey is given.
     */
    private static JPanel form(String titleKey)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        if (titleKey != null)
        {
            // Uses an etched border with the bundle's text as the group title.
            panel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
                            bundle.getString(titleKey)));
        }
        return panel;
    }

    /**
     * The parts one below the other, at their preferred heights.
     */
    private static JPanel stack(JComponent... parts)
    {
        JPanel panel = new JPanel();
        // BoxLayout along the Y axis places each part below the one before it.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (JComponent part : parts)
        {
            panel.add(part);
        }
        return panel;
    }

    /**
     * Keeps the parts at the top of a tab instead of stretching them over its height.
     */
    private static JPanel top(JComponent... parts)
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // A single part is placed directly. Several parts are stacked first, then the whole stack
        // is pinned to the top.
        panel.add(parts.length == 1 ? parts[0] : stack(parts), BorderLayout.NORTH);
        return panel;
    }
}
