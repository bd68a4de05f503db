/*
 * Builds a gateway settings form. At the top is an identification row with the gateway ID. Below
 * it is a protocol section where the HTTP radio button sits beside URL and backup URL fields, and
 * the LOCAL radio button sits beside a local path field and a certificates folder field, each path
 * with a browse button. The two radio buttons share one group, and HTTP starts selected. The
 * fields are package-private, so other code in the package fills and reads them; the panel itself
 * neither saves nor checks any value. Each browse button opens a directory chooser that starts at
 * its field's text and writes the chosen absolute path back.
 */
package com.zalrorel.download;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Gateway settings panel with a gateway ID, an HTTP or LOCAL choice, primary and backup URLs, a
 * local path and a certificates folder.
 */
public class GatewayPanel extends JPanel
{
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);

    /**
     * Browse icon shared by both browse buttons, taken from IconResources in the constructor.
     */
    ImageIcon             icon         = null;
    JTextField            gatewayIdField;
    JRadioButton          httpRadio;
    JRadioButton          localRadio;
    ButtonGroup           radioGroup;
    JTextField            urlField;
    JTextField            backupUrlField;
    JTextField            pathField;
    private final JButton browseButton;
    JTextField            certFolderField;
    private final JButton certFolderBrowseButton;

    /**
     * Components are created first and then laid out. The radio buttons join radioGroup only at
     * the end, after both have been placed.
     */
    public GatewayPanel()
    {
        gatewayIdField = new JTextField();
        httpRadio = new JRadioButton();
        localRadio = new JRadioButton();
        radioGroup = new ButtonGroup();
        urlField = new JTextField();
        backupUrlField = new JTextField();
        pathField = new JTextField();
        browseButton = new JButton();
        certFolderField = new JTextField();
        certFolderBrowseButton = new JButton();
        icon = IconResources.browseIcon;
        setLayout(new BorderLayout());

        JPanel identificationPanel = new JPanel(new BorderLayout(3, 0));

        identificationPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
                        bundle.getString("Identification")));

        JLabel gatewayIdLabel = new JLabel(bundle.getString("Gateway_ID_"), SwingConstants.RIGHT);

        // Width 133 fixes the label column. The height of 1 does not matter, because BorderLayout
        // gives the label the row's height, which comes from the field.
        gatewayIdLabel.setPreferredSize(new Dimension(133, 1));
        identificationPanel.add(gatewayIdLabel, BorderLayout.WEST);
        identificationPanel.add(gatewayIdField, BorderLayout.CENTER);
        add(identificationPanel, BorderLayout.NORTH);

        // The vertical gap of 10 separates the HTTP block from the LOCAL block.
        JPanel protocolPanel = new JPanel(new BorderLayout(0, 10));

        protocolPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
                        bundle.getString("Connection_protocol")));

        JPanel httpPanel = new JPanel(new BorderLayout());

        httpRadio.setMaximumSize(new Dimension(52, 19));
        httpRadio.setMinimumSize(new Dimension(52, 19));
        // BorderLayout's WEST slot uses the preferred width, so both radio buttons take 60 pixels
        // and their blocks line up.
        httpRadio.setPreferredSize(new Dimension(60, 19));
        httpRadio.setMargin(new Insets(0, 0, 0, 0));
        httpRadio.setText("HTTP");
        httpRadio.setSelected(true);
        httpPanel.add(httpRadio, BorderLayout.WEST);

        JPanel urlPanel = new JPanel(new BorderLayout());
        // Two-row grids hold the labels, and urlFields holds the fields, so each label lines up
        // with the field at the same row index.
        JPanel urlLabels = new JPanel(new GridLayout(2, 1));
        JLabel urlLabel = new JLabel(bundle.getString("URL"), SwingConstants.RIGHT);

        // Labels 71 pixels wide in both grid rows match the local path label below, so both field
        // columns start at the same x.
        urlLabel.setPreferredSize(new Dimension(71, 19));
        urlLabels.add(urlLabel);

        // This label text is fixed rather than read from the bundle.
        JLabel backupUrlLabel = new JLabel("Backup URL", SwingConstants.RIGHT);

        backupUrlLabel.setPreferredSize(new Dimension(71, 19));
        urlLabels.add(backupUrlLabel);

        JPanel urlFields = new JPanel(new GridLayout(2, 1));

        JPanel urlFieldPanel = new JPanel(new BorderLayout(3, 0));

        urlField.setPreferredSize(new Dimension(300, 21));
        urlField.setText("http://");
        urlFieldPanel.add(urlField, BorderLayout.CENTER);
        urlFields.add(urlFieldPanel);

        JPanel backupUrlFieldPanel = new JPanel(new BorderLayout(3, 0));

        backupUrlField.setPreferredSize(new Dimension(300, 21));
        backupUrlFieldPanel.add(backupUrlField, BorderLayout.CENTER);
        urlFields.add(backupUrlFieldPanel);
        urlPanel.add(urlLabels, BorderLayout.WEST);
        urlPanel.add(urlFields, BorderLayout.CENTER);
        httpPanel.add(urlPanel, BorderLayout.CENTER);
        protocolPanel.add(httpPanel, BorderLayout.NORTH);

        JPanel localPanel = new JPanel(new BorderLayout());

        localRadio.setMaximumSize(new Dimension(60, 19));
        localRadio.setMinimumSize(new Dimension(60, 19));
        localRadio.setPreferredSize(new Dimension(60, 19));
        localRadio.setMargin(new Insets(0, 0, 0, 0));
        localRadio.setText("LOCAL");

        JPanel localRadioPanel = new JPanel(new BorderLayout());

        localRadioPanel.add(localRadio, BorderLayout.WEST);
        localPanel.add(localRadioPanel, BorderLayout.WEST);

        JPanel pathPanel = new JPanel(new BorderLayout(3, 0));
        // Row 0 labels pathField. Row 1, keyed "Certificates", sits beside certFolderField.
        JPanel pathLabels = new JPanel(new GridLayout(2, 1));
        JLabel localPathLabel = new JLabel(bundle.getString("Local_path"), SwingConstants.RIGHT);

        localPathLabel.setPreferredSize(new Dimension(71, 19));
        pathLabels.add(localPathLabel);
        pathLabels.add(new JLabel(bundle.getString("Certificates"), SwingConstants.RIGHT));
        pathPanel.add(pathLabels, BorderLayout.WEST);

        JPanel pathFields = new JPanel(new GridLayout(2, 1));
        JPanel localPathFieldPanel = new JPanel(new BorderLayout(3, 0));

        pathField.setText("");
        localPathFieldPanel.add(pathField, BorderLayout.CENTER);
        browseButton.setText(bundle.getString("jButton1_Text"));
        browseButton.setIcon(icon);
        browseButton.setMargin(new Insets(0, 0, 0, 0));
        // Keeps the button's natural width but limits its share of the row height to 19 pixels.
        browseButton.setPreferredSize(new Dimension(browseButton.getPreferredSize().width, 19));
        // Both browse actions ignore the event argument.
        browseButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                browseLocalPath(e);
            }
        });
        localPathFieldPanel.add(browseButton, BorderLayout.EAST);
        pathFields.add(localPathFieldPanel);

        JPanel certFolderFieldPanel = new JPanel(new BorderLayout(3, 0));

        certFolderField.setText("");
        certFolderFieldPanel.add(certFolderField, BorderLayout.CENTER);
        certFolderBrowseButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                browseCertFolder(e);
            }
        });
        certFolderBrowseButton.setText(bundle.getString("jButton1_Text"));
        certFolderBrowseButton.setMargin(new Insets(0, 0, 0, 0));
        certFolderBrowseButton.setIcon(icon);
        certFolderBrowseButton.setPreferredSize(new Dimension(certFolderBrowseButton.getPreferredSize().width, 19));
        certFolderFieldPanel.add(certFolderBrowseButton, BorderLayout.EAST);
        pathFields.add(certFolderFieldPanel);
        pathPanel.add(pathFields, BorderLayout.CENTER);
        localPanel.add(pathPanel, BorderLayout.CENTER);
        protocolPanel.add(localPanel, BorderLayout.CENTER);
        add(protocolPanel, BorderLayout.CENTER);
        // Grouping makes the protocol choice exclusive. Nothing here enables or disables the other
        // protocol's fields.
        radioGroup.add(httpRadio);
        radioGroup.add(localRadio);
    }

    void browseLocalPath(ActionEvent e)
    {
        JFileChooser fileChooser = new JFileChooser();

        try
        {
            // Starts the chooser at the directory typed in the field. Any exception from this step
            // is ignored so the chooser still opens.
            fileChooser.setCurrentDirectory(new File(pathField.getText()));
        }
        catch (Exception exc)
        {
            // nop
        }
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Only directories can be picked. On cancel, the field keeps its text.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // Stores the absolute path, even if a relative one was typed before.
            pathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Same as browseLocalPath, but reads and writes certFolderField.
     */
    void browseCertFolder(ActionEvent e)
    {
        JFileChooser fileChooser = new JFileChooser();

        try
        {
            fileChooser.setCurrentDirectory(new File(certFolderField.getText()));
        }
        catch (Exception exc)
        {
            // nop
        }
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // Writes back an absolute path, just as browseLocalPath does.
            certFolderField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }
}
