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

        JPanel panel = new JPanel(new BorderLayout(3, 0));

        panel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
                        bundle.getString("Identification")));

        JLabel label = new JLabel(bundle.getString("Gateway_ID_"), SwingConstants.RIGHT);

        // Width 133 sets the label column. BorderLayout WEST stretches the height, so the 1 has no
        // effect.
        label.setPreferredSize(new Dimension(133, 1));
        panel.add(label, BorderLayout.WEST);
        panel.add(gatewayIdField, BorderLayout.CENTER);
        add(panel, BorderLayout.NORTH);

        JPanel panel2 = new JPanel(new BorderLayout(0, 10));

        panel2.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
                        bundle.getString("Connection_protocol")));

        JPanel panel3 = new JPanel(new BorderLayout());

        httpRadio.setMaximumSize(new Dimension(52, 19));
        httpRadio.setMinimumSize(new Dimension(52, 19));
        httpRadio.setPreferredSize(new Dimension(60, 19));
        httpRadio.setMargin(new Insets(0, 0, 0, 0));
        httpRadio.setText("HTTP");
        // HTTP is the default choice. The group added at the end of the constructor keeps at most
        // one button selected.
        httpRadio.setSelected(true);
        panel3.add(httpRadio, BorderLayout.WEST);

        JPanel panel4 = new JPanel(new BorderLayout());
        // Two-row grids hold the labels, and panel6 holds the fields, so each label lines up with
        // the field at the same row index.
        JPanel panel5 = new JPanel(new GridLayout(2, 1));
        JLabel label2 = new JLabel(bundle.getString("URL"), SwingConstants.RIGHT);

        label2.setPreferredSize(new Dimension(71, 19));
        panel5.add(label2);

        JLabel label3 = new JLabel("Backup URL", SwingConstants.RIGHT);

        label3.setPreferredSize(new Dimension(71, 19));
        panel5.add(label3);

        JPanel panel6 = new JPanel(new GridLayout(2, 1));

        JPanel panel7 = new JPanel(new BorderLayout(3, 0));

        urlField.setPreferredSize(new Dimension(300, 21));
        urlField.setText("http://");
        panel7.add(urlField, BorderLayout.CENTER);
        panel6.add(panel7);

        JPanel panel8 = new JPanel(new BorderLayout(3, 0));

        backupUrlField.setPreferredSize(new Dimension(300, 21));
        panel8.add(backupUrlField, BorderLayout.CENTER);
        panel6.add(panel8);
        panel4.add(panel5, BorderLayout.WEST);
        panel4.add(panel6, BorderLayout.CENTER);
        panel3.add(panel4, BorderLayout.CENTER);
        panel2.add(panel3, BorderLayout.NORTH);

        JPanel panel9 = new JPanel(new BorderLayout());

        localRadio.setMaximumSize(new Dimension(60, 19));
        localRadio.setMinimumSize(new Dimension(60, 19));
        localRadio.setPreferredSize(new Dimension(60, 19));
        localRadio.setMargin(new Insets(0, 0, 0, 0));
        localRadio.setText("LOCAL");

        JPanel panel10 = new JPanel(new BorderLayout());

        panel10.add(localRadio, BorderLayout.WEST);
        panel9.add(panel10, BorderLayout.WEST);

        JPanel panel11 = new JPanel(new BorderLayout(3, 0));
        // Row 0 labels pathField. Row 1, keyed "Certificates", sits beside certFolderField.
        JPanel panel12 = new JPanel(new GridLayout(2, 1));
        JLabel label5 = new JLabel(bundle.getString("Local_path"), SwingConstants.RIGHT);

        label5.setPreferredSize(new Dimension(71, 19));
        panel12.add(label5);
        panel12.add(new JLabel(bundle.getString("Certificates"), SwingConstants.RIGHT));
        panel11.add(panel12, BorderLayout.WEST);

        JPanel panel13 = new JPanel(new GridLayout(2, 1));
        JPanel panel14 = new JPanel(new BorderLayout(3, 0));

        pathField.setText("");
        panel14.add(pathField, BorderLayout.CENTER);
        browseButton.setText(bundle.getString("jButton1_Text"));
        browseButton.setIcon(icon);
        browseButton.setMargin(new Insets(0, 0, 0, 0));
        // Keeps the natural button width but forces the 19-pixel row height used by the other
        // controls.
        browseButton.setPreferredSize(new Dimension(browseButton.getPreferredSize().width, 19));
        browseButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                browseLocalPath(e);
            }
        });
        panel14.add(browseButton, BorderLayout.EAST);
        panel13.add(panel14);

        JPanel panel15 = new JPanel(new BorderLayout(3, 0));

        certFolderField.setText("");
        panel15.add(certFolderField, BorderLayout.CENTER);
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
        panel15.add(certFolderBrowseButton, BorderLayout.EAST);
        panel13.add(panel15);
        panel11.add(panel13, BorderLayout.CENTER);
        panel9.add(panel11, BorderLayout.CENTER);
        panel2.add(panel9, BorderLayout.CENTER);
        add(panel2, BorderLayout.CENTER);
        // Buttons must be in the group to be mutually exclusive. Until then both could be
        // selected.
        radioGroup.add(httpRadio);
        radioGroup.add(localRadio);
    }

    /**
     * Opens a directory-only chooser at the current field text. Any failure setting the start
     * directory is ignored. The field changes only on approval.
     */
    void browseLocalPath(ActionEvent e)
    {
        JFileChooser fileChooser = new JFileChooser();

        try
        {
            fileChooser.setCurrentDirectory(new File(pathField.getText()));
        }
        catch (Exception exc)
        {
            // nop
        }
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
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
            certFolderField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }
}
