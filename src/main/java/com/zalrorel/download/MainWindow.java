/*
 * Builds and drives the main Swing window of a download manager. The north bar holds run,
 * configure and change-password buttons. The tabbed centre holds an activity log, a certificate
 * browser and an archive panel, and the south bar holds a status line with help, save-log and
 * clear-log buttons. Listeners wired in buildUi call the handler methods, which work on the static
 * key store and attribute certificate store held by Manager, and on the instance field manager.
 * Long work (download cycles, settings checks, certificate verification) runs on new threads,
 * while appendLog and the configuration loop hop back to the event dispatch thread with
 * invokeAndWait. The certificate details pane is a CardLayout that switches between an "empty" and
 * a "details" card as the selection, the list model or the entries change.
 */
package com.zalrorel.download;

import com.evvavel.util.CertificateWrapper;
import com.a.fileutil.FileBytes;
import com.a.fileutil.StreamUtils;
import com.zalrorel.viperclients.common.PasswordChanger;
import com.zalrorel.viperclients.common.util.SettingsStore;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame whose window events are enabled in the constructor, so closing the window reaches
 * processWindowEvent and ends the program after its bounds are saved.
 */
public class MainWindow extends JFrame {
   
   private static final Logger log = LoggerFactory.getLogger( MainWindow.class );
   /**
    * Shared by every thread that logs, so appendLog formats under a lock on it; the kk pattern
    * prints hours 1 to 24, so half past midnight shows as 24:30:00.
    */
   private static SimpleDateFormat dateFormat = new  SimpleDateFormat("dd.MM.yy kk:mm:ss");

   /**
    * Loaded once at class initialisation with whatever Manager.locale holds at that moment; every
    * getString call below throws MissingResourceException for a key the bundle lacks.
    */
   static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale); 
   
   /**
    * Taken from the look and feel at class load and used as the colour of ordinary log lines,
    * while errorColor marks lines passed through logError.
    */
   final static Color textAreaForeground = UIManager.getColor("TextArea.foreground");
   final static Color errorColor = Color.red;
   
   /**
    * Never assigned in this class; the run, configure and verify handlers dereference it, so the
    * owner must set it before those buttons are used.
    */
   Manager manager;
   
   JPanel contentPane;
   BorderLayout contentLayout = new BorderLayout();
   JPanel southPanel = new JPanel();
   Border emptyBorder;
   JPanel northPanel = new JPanel();
   BorderLayout northLayout = new BorderLayout();
   ImageIcon logoIcon;
   ImageIcon runIcon;
   ImageIcon saveIcon;
   ImageIcon clearIcon;
   JPanel buttonPanel = new JPanel();
   BorderLayout buttonPanelLayout = new BorderLayout();
   GridLayout buttonGridLayout = new GridLayout();
   JButton runButton = new JButton();
   JButton configButton = new JButton();
   JPanel logoPanel = new JPanel();
   JLabel logoLabel = new JLabel();
   BorderLayout logoLayout = new BorderLayout();
   JPanel statusPanel = new JPanel();
   GridLayout statusLayout = new GridLayout();
   JLabel statusLabel = new JLabel();
   BorderLayout southLayout = new BorderLayout();
   JPanel actionPanel = new JPanel();
   GridLayout actionLayout = new GridLayout();
   JButton saveButton = new JButton();
   JButton clearButton = new JButton();
   Border actionPanelBorder;
   Border lineBorder;
   Border rightBorder;
   Border statusLabelBorder;
   JTabbedPane tabbedPane = new JTabbedPane();
   JPanel activityPanel = new JPanel();
   BorderLayout activityLayout = new BorderLayout();
   JScrollPane activityScroll = new JScrollPane();
   JTextPane activityText = new JTextPane();
   JPanel certificatesPanel = new JPanel();
   private final JButton helpButton = new JButton();
   ImageIcon helpIcon;
   private final BorderLayout certificatesLayout = new BorderLayout();
   private final JPanel bottomPanel = new JPanel();
   private final JPanel centerPanel = new JPanel();
   private final JSplitPane splitPane = new JSplitPane();
   private final BorderLayout centerLayout = new BorderLayout();
   private final JPanel listPanel = new JPanel();
   private final JScrollPane listScroll = new JScrollPane();
   private final BorderLayout listLayout = new BorderLayout();
   /**
    * The handlers cast this list's model to KeyStoreListModel without checking, so the model
    * installed by refreshCertificateList must be in place before any certificate button or
    * selection is handled.
    */
   JList<Object> certificateList = new JList<Object>();
   private final JPanel detailsPanel = new JPanel();
   private final JScrollPane detailsScroll = new JScrollPane();
   private final JPanel detailsContent = new JPanel();
   private TitledBorder detailsBorder;
   private final BorderLayout bottomLayout = new BorderLayout();
   private final JPanel bottomButtons = new JPanel();
   private final GridLayout bottomButtonsLayout = new GridLayout();
   private final JButton deleteButton = new JButton();
   private final JButton verifyButton = new JButton();
   private final JPanel detailsFormPanel = new JPanel();
   private final GridBagLayout detailsFormLayout = new GridBagLayout();
   private final JLabel issuedToLabel = new JLabel();
   private final JLabel issuedByLabel = new JLabel();
   private final JTextArea subjectArea = new JTextArea();
   private final JTextArea issuerArea = new JTextArea();
   private final JLabel issuedOnLabel = new JLabel();
   private final JLabel validFromLabel = new JLabel();
   private final JLabel expiresOnLabel = new JLabel();
   private final JLabel validToLabel = new JLabel();
   private final JLabel fingerprintLabel = new JLabel();
   private final JTextArea fingerprintArea = new JTextArea();
   private final JLabel spacerLabel = new JLabel();
   private final JButton importButton = new JButton();
   private final JLabel serialLabel = new JLabel();
   private final JLabel serialNumberLabel = new JLabel();
   private final JButton exportButton = new JButton();
   private final BorderLayout detailsContentLayout = new BorderLayout();
   /**
    * Holds the two cards "empty" and "details" added to detailsPanel in buildUi; each place that
    * clears or fills the details pane switches by those exact names.
    */
   private final CardLayout detailsCards = new CardLayout(); 
   private final JPanel emptyDetailsPanel = new JPanel();
   DownloadPanel archivePanel = new DownloadPanel();
   JLabel attributeLabel = new JLabel();
   JLabel attributeValueLabel = new JLabel();
   /**
    * Installed as activityText's document at the end of buildUi; appendLog inserts into it
    * directly at offset 0, so the newest line is always at the top.
    */
   private final DefaultStyledDocument logDocument = new DefaultStyledDocument();
   private final JButton changePasswordButton = new JButton();
   
   /**
    * Created only after buildUi returns normally; if building the UI throws, the constructor just
    * logs the failure and this stays null.
    */
   VerifyingDialog progressDialog;
   
  //Construct the frame
  public MainWindow() {
    // Without this mask processWindowEvent would not be called, because the frame registers no
    // WindowListener of its own.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      buildUi();
      progressDialog = new VerifyingDialog(this);
    }
    catch(Exception e) {
      log.error("Initializing", e);
    }
  }
  
  /**
   * Creates icons and borders, configures each component and its listener, then assembles the
   * component tree. The listeners forward to the handler methods of this class, and the last steps
   * connect the list selection to showSelectedCertificate and the log document to the activity
   * pane.
   */
  private void buildUi () {
    detailsBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),bundle.getString("Certificate_details"));
    
    // Icons are loaded from class-path resources relative to this class, with the names kept in
    // IconResources.
    logoIcon = new ImageIcon(getClass().getResource(IconResources.LOGO_GREY_FILE));
    runIcon = new ImageIcon(getClass().getResource(IconResources.RUN_ICON_FILE));
    saveIcon = new ImageIcon(getClass().getResource(IconResources.SAVE_ICON_FILE));
    clearIcon = new ImageIcon(getClass().getResource(IconResources.CLEAN_ICON_FILE));
    helpIcon = new ImageIcon(getClass().getResource(IconResources.HELP_ICON_FILE));
    
    emptyBorder = BorderFactory.createEmptyBorder();
    actionPanelBorder = BorderFactory.createCompoundBorder(
       BorderFactory.createLineBorder(SystemColor.controlText,1),
       BorderFactory.createEmptyBorder(0,2,0,2));
    lineBorder = BorderFactory.createLineBorder(SystemColor.controlText,1);
    rightBorder = BorderFactory.createCompoundBorder(
       BorderFactory.createLineBorder(SystemColor.controlText,1),
       BorderFactory.createEmptyBorder(0,4,0,1));
    statusLabelBorder = BorderFactory.createCompoundBorder(
       BorderFactory.createLineBorder(SystemColor.controlText,1),
       BorderFactory.createEmptyBorder(0,4,0,1));
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(contentLayout);
    
    southPanel.setBorder(emptyBorder);
    southPanel.setLayout(southLayout);
    northPanel.setLayout(northLayout);
    buttonPanel.setLayout(buttonGridLayout);
    buttonGridLayout.setColumns(1);
    buttonGridLayout.setRows(3);
    buttonGridLayout.setVgap(5);
    runButton.setFocusPainted(false);
    runButton.setHorizontalAlignment(SwingConstants.LEFT);
    runButton.setIcon(runIcon);
    // Mnemonics use the first character of a localised string, so each translation chooses its own
    // shortcut key.
    runButton.setMnemonic(bundle.getString("single_char_18").charAt(0));
    runButton.setText(bundle.getString("jBtnRun_Text"));
    runButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        runProcessing(e);
      }
    });
    configButton.setFocusPainted(false);
    configButton.setHorizontalAlignment(SwingConstants.LEFT);
    configButton.setIcon(IconResources.configureIcon);
    configButton.setMnemonic(bundle.getString("single_char_14").charAt(0));
    configButton.setText(bundle.getString("jBtnConfig_Text"));
    configButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Passes the real event, and being non-null it makes showConfiguration return at once and
        // treat cancelling as a plain close rather than an exit.
        showConfiguration(e, manager.getSettings());
      }
    });
    northPanel.setBackground(Color.lightGray);
    buttonPanel.setBackground(Color.lightGray);
    logoPanel.setBackground(Color.lightGray);
    logoPanel.setLayout(logoLayout);
    logoLabel.setBackground(Color.gray);
    logoLabel.setIcon(logoIcon);
    logoLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 0));
    statusPanel.setLayout(statusLayout);
    statusLabel.setBorder(statusLabelBorder);
    statusLabel.setText(bundle.getString("statusBar_Text"));
    actionPanel.setLayout(actionLayout);
    actionLayout.setColumns(3);
    actionLayout.setHgap(3);
    // Save and clear are icon-only buttons without border or margin, so they fit the one-row
    // actionPanel next to help; their text comes only from tooltips.
    saveButton.setBorder(null);
    saveButton.setToolTipText(bundle.getString("jBtnSave_ToolTipText"));
    saveButton.setBorderPainted(false);
    saveButton.setFocusPainted(false);
    saveButton.setIcon(saveIcon);
    saveButton.setMargin(new Insets(0, 0, 0, 0));
    saveButton.setMnemonic(bundle.getString("single_char_19").charAt(0));
    saveButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveLog(e);
      }
    });
    clearButton.setBorder(null);
    clearButton.setToolTipText(bundle.getString("jBtnClear_ToolTipText"));
    clearButton.setBorderPainted(false);
    clearButton.setFocusPainted(false);
    clearButton.setIcon(clearIcon);
    clearButton.setMargin(new Insets(0, 0, 0, 0));
    clearButton.setMnemonic(bundle.getString("single_char_20").charAt(0));
    clearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearLog(e);
      }
    });
    actionPanel.setBorder(actionPanelBorder);
    southLayout.setHgap(5);
    statusLayout.setHgap(3);
    setTitle(bundle.getString("jLabel2_Text1"));
    tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
    tabbedPane.setBackground(Color.lightGray);
    tabbedPane.setToolTipText("");
    activityPanel.setBackground(Color.lightGray);
    activityPanel.setLayout(activityLayout);
    contentPane.setBackground(Color.lightGray);
    helpButton.setBorderPainted(false);
    helpButton.setFocusPainted(false);
    helpButton.setIcon(helpIcon);
    helpButton.setMargin(new Insets(0, 0, 0, 0));
    helpButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showAboutDialog();
      }
    });
    certificatesPanel.setLayout(certificatesLayout);
    centerPanel.setLayout(centerLayout);
    listPanel.setLayout(listLayout);
    detailsPanel.setLayout(detailsCards);
    splitPane.setDividerSize(2);
    detailsContent.setLayout(detailsContentLayout);
    bottomPanel.setLayout(bottomLayout);
    bottomButtons.setLayout(bottomButtonsLayout);
    deleteButton.setText(bundle.getString("Delete"));
    deleteButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteSelected(e);
      }
    });
    verifyButton.setText(bundle.getString("Verify"));
    verifyButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        verifyCertificate(e);
      }
    });
    certificateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    detailsFormPanel.setLayout(detailsFormLayout);
    issuedToLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    issuedToLabel.setText(bundle.getString("Issued_to"));
    issuedByLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    issuedByLabel.setText(bundle.getString("Issued_by"));
    subjectArea.setOpaque(false);
    // These placeholder texts are overwritten by showSelectedCertificate before the "details" card
    // is ever shown, so they are never visible in normal use.
    subjectArea.setText("jTextArea1");
    issuerArea.setOpaque(false);
    issuerArea.setText("jTextArea2");
    issuedOnLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    issuedOnLabel.setToolTipText("");
    issuedOnLabel.setText(bundle.getString("Issued_on"));
    validFromLabel.setText("jLabel6");
    expiresOnLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    expiresOnLabel.setText(bundle.getString("Expires_on"));
    validToLabel.setText("jLabel7");
    fingerprintLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    fingerprintLabel.setToolTipText("");
    fingerprintLabel.setText(bundle.getString("Fingerprint"));
    fingerprintArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
    fingerprintArea.setOpaque(false);
    fingerprintArea.setText("jTextArea2");
    
    spacerLabel.setText(" ");
    detailsPanel.setBorder(detailsBorder);
    importButton.setText(bundle.getString("Import"));
    importButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        importCertificate(e);
      }
    });
    serialLabel.setText("jLabel9");
    serialNumberLabel.setText(bundle.getString("Serial_number"));
    serialNumberLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    exportButton.setToolTipText("");
    exportButton.setText(bundle.getString("Export"));
    exportButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exportCertificate(e);
      }
    });
    attributeLabel.setText(bundle.getString("Attribute_in"));
    attributeLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    attributeValueLabel.setText("jLabel9");
    // Hovering turns the attribute alias blue and back to black, and a click jumps to the entry it
    // names, so the label acts like a link between a certificate and its attribute certificate.
    attributeValueLabel.addMouseListener(new MouseAdapter(){

      @Override
      public void mouseEntered(MouseEvent e) {onAttributeEntered(e);}
      
      @Override
      public void mouseExited(MouseEvent e) {onAttributeExited(e);}
      
      @Override
      public void mouseClicked(MouseEvent e) {onAttributeClicked(e);}
      
    });
    changePasswordButton.setFocusPainted(false);
    changePasswordButton.setHorizontalAlignment(SwingConstants.LEFT);
    changePasswordButton.setIcon(IconResources.keyIcon);
    changePasswordButton.setText(bundle.getString("label_Change_passwd"));
    changePasswordButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changePassword(e);
      }
    });
    contentPane.add(southPanel, BorderLayout.SOUTH);
    southPanel.add(statusPanel, BorderLayout.CENTER);
    statusPanel.add(statusLabel, null);
    southPanel.add(actionPanel, BorderLayout.EAST);
    actionPanel.add(helpButton, null);
    actionPanel.add(saveButton, null);
    actionPanel.add(clearButton, null);
    contentPane.add(northPanel, BorderLayout.NORTH);
    // The run, configure and change-password buttons fill the three rows of buttonGridLayout in
    // the order they are added here.
    northPanel.add(buttonPanel, BorderLayout.EAST);
    buttonPanel.add(runButton, null);
    buttonPanel.add(configButton, null);
    buttonPanel.add(changePasswordButton, null);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 0));
    logoPanel.add(logoLabel, BorderLayout.NORTH);
    northPanel.add(logoPanel, BorderLayout.CENTER);
    northPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    contentPane.add(tabbedPane, BorderLayout.CENTER);
    // Tabs are added in a fixed order: Activity at index 0, Certificates at 1, Archive at 2.
    // setControlsEnabled and showConfiguration address them by these indices.
    tabbedPane.add(activityPanel, bundle.getString("Activity"));
    activityPanel.add(activityScroll, BorderLayout.CENTER);
    activityScroll.getViewport().add(activityText, null);
    tabbedPane.add(certificatesPanel, bundle.getString("Certificates"));
    certificatesPanel.add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.add(bottomButtons, BorderLayout.WEST);
    bottomButtons.add(deleteButton, null);
    certificatesPanel.add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(splitPane, BorderLayout.CENTER);
    splitPane.add(listPanel, JSplitPane.LEFT);
    listPanel.add(listScroll, BorderLayout.CENTER);
    splitPane.add(detailsPanel, JSplitPane.RIGHT);    
    // CardLayout shows the first component added, so the empty card is visible until a certificate
    // is selected.
    detailsPanel.add(emptyDetailsPanel, "empty");
    detailsPanel.add(detailsScroll, "details");
    
    tabbedPane.add(archivePanel, bundle.getString("Archive"));
    
    detailsScroll.getViewport().add(detailsContent, null);
    detailsContent.add(detailsFormPanel, BorderLayout.CENTER);
    // Label cells sit in column 0 and value cells in column 2, each two columns wide. Rows 0 to 4,
    // 6 and 7 are used, and row 5 is left free. Value cells get weightx 1.0 so they take spare
    // width. The spacer in row 8 has weighty 1.0, so it takes all spare height and keeps the form
    // pinned to the top.
    detailsFormPanel.add(issuedToLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    detailsFormPanel.add(issuedByLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    detailsFormPanel.add(subjectArea, new GridBagConstraints(2, 0, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 0), 0, 0));
    detailsFormPanel.add(issuerArea, new GridBagConstraints(2, 1, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 0), 0, 0));
    detailsFormPanel.add(issuedOnLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    detailsFormPanel.add(validFromLabel, new GridBagConstraints(2, 2, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
    detailsFormPanel.add(validToLabel, new GridBagConstraints(2, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
    detailsFormPanel.add(fingerprintLabel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    detailsFormPanel.add(fingerprintArea, new GridBagConstraints(2, 4, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 0), 0, 0));
    detailsFormPanel.add(spacerLabel, new GridBagConstraints(0, 8, 2, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailsFormPanel.add(expiresOnLabel, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    
    detailsFormPanel.add(serialLabel, new GridBagConstraints(2, 6, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
    detailsFormPanel.add(serialNumberLabel, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    detailsFormPanel.add(attributeLabel, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    // Unlike the other value cells, the attribute alias starts at column 3 and spans one column.
    detailsFormPanel.add(attributeValueLabel, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));

    listScroll.getViewport().add(certificateList, null);
    
    bottomButtons.add(verifyButton, null);
    bottomButtons.add(importButton, null);
    bottomButtons.add(exportButton, null);
    setIconImage(IconResources.appIcon);
    // Gives the certificate list an initial width of 200 pixels; the 2-pixel divider set earlier
    // keeps the split nearly invisible.
    splitPane.setDividerLocation(200);
    
    certificateList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        showSelectedCertificate(e);
      }
    });
    // The document must be set before any appendLog call, because appendLog writes to logDocument
    // rather than to the pane's current document.
    activityText.setDocument(logDocument);
    activityText.setEditable(false);
  }
  
  /**
   * Saves the frame size and location under the "MainWnd" key of the "DownloadManager" settings,
   * then ends the process with status 0. A storage failure is ignored so that the exit still
   * happens, and the event argument is not read, which lets processWindowEvent pass null.
   */
  public void exit(ActionEvent evt) {
     // Store settings
     SettingsStore config = SettingsStore.getInstance("DownloadManager");
     try {
        config.putSize(getSize(), "MainWnd");
        config.putLocation(getLocation(), "MainWnd");
     } catch (Exception e) {
        // ignore
     }
     // shutdown all
     System.exit(0);
  }

  /**
   * Installs a fresh model built from both stores, which also drops the current selection. It
   * shows the empty card so that no details of a removed or replaced entry remain on screen.
   */
  public void refreshCertificateList() {
    certificateList.setModel(new KeyStoreListModel(Manager.keyStore, Manager.attributeCertStore));
    detailsCards.show(detailsPanel, "empty");
  }

  public void doNothing(ActionEvent evt) {
  }
  //Overridden so we can exit when window is closed
  @Override
  protected void processWindowEvent(WindowEvent e) {
    // The superclass call runs the frame's default close handling and any listeners first; on
    // WINDOW_CLOSING, exit then ends the process.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      exit(null);
    }
  }

  /**
   * Clearing the pane's text empties logDocument, since that is the pane's document.
   */
  void clearLog(ActionEvent e) {
    activityText.setText("");
  }
  
  /**
   * Writes the whole log text, newest line first as appendLog orders it, to the chosen file with
   * the platform default charset. An existing file of that name is replaced. Any failure is
   * reported in a dialog together with the exception message.
   */
  void saveLog(ActionEvent e) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
    chooser.setDialogTitle(bundle.getString("jfc_DialogTitle"));
    if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      File f = chooser.getSelectedFile();
      
      try {
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
        try {
          out.write(activityText.getText());
        }
        finally {
          StreamUtils.closeAll(out);
        }
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(this, bundle.getString("Could_not_save_log_") + ex.getMessage(), bundle.getString("Error"),JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  /**
   * Runs one download cycle on a new thread so the window stays responsive. Any Throwable is
   * caught and logged, so the status is reset to ready whether the cycle succeeded or failed.
   */
  void runProcessing(ActionEvent e) {
     Thread worker = new Thread(new Runnable() {
        public void run () {
           try {
              manager.runDownloadCycle();
           }
           catch (Throwable thr) {
              log.error("Processing from \"Run\" button", thr);
           }
           setStatus(bundle.getString("frame_Status_Ready"));
        }
        
     });
     worker.start();
  }
  
  /**
   * Shows the modal settings dialog from a worker thread and loops until the user either cancels
   * or enters settings that pass manager.checkSettings. A null event marks a call that must finish
   * before the caller goes on: the caller joins the worker, and cancelling ends the process with
   * status -1. With a non-null event the method returns at once.
   */
  void showConfiguration (final ActionEvent event, DownloadSettings settings) {
     final DownloadDialog dialog = new DownloadDialog(this, bundle.getString("jBtnConfig_Text"), true);
     dialog.manager = manager;
     dialog.loadSettings(settings);
     dialog.pack();
     
     final SettingsStore settingsStore = SettingsStore.getInstance("DownloadManager");
     
     try {
        // Uses the stored "ConfigDlg" size, or by default the packed width with a height of 440.
        // It then clamps to the screen and centres: a 600x440 dialog on a 1920x1080 screen gets
        // the default location (660, 320). getSize returns a copy, so the clamped values only feed
        // this centring, and a stored location still overrides it.
        dialog.setSize(settingsStore.getSize("ConfigDlg", new Dimension(dialog.getSize().width,440)));
        dialog.doLayout();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frame = dialog.getSize();
        if (frame.height > screen.height)
           frame.height = screen.height;
        if (frame.width > screen.width)
           frame.width = screen.width;
        
        dialog.setLocation(settingsStore.getLocation("ConfigDlg", new Point((screen.width - frame.width) / 2, (screen.height - frame.height) / 2)));
     } catch (Exception ex) {
        // ignore
     }
     
     // The controls stay disabled for the whole dialog flow and are re-enabled on the event thread
     // only after the loop ends.
     setControlsEnabled(false);

     Thread worker = new Thread(
     new Runnable () {
        
        public void run () {
           DownloadSettings newSettings;
           while (true) {
              try {
                 // setVisible on a modal dialog blocks until the dialog closes, and invokeAndWait
                 // makes this worker wait for that as well. On a retry the same dialog reappears
                 // with whatever its fields hold, because loadSettings is not called again.
                 SwingUtilities.invokeAndWait(new Runnable() {
                    public void run () {
                       dialog.setVisible(true); 
                    }
                 });
              } catch (Exception ex) {
                 // ignore
              }
              
              Dimension dlgSize = dialog.getSize();
              Point loc = dialog.getLocation();
              
              // Size and location are stored after every close, including a cancel, so the next
              // opening reuses them.
              try {
                 settingsStore.putSize(dlgSize, "ConfigDlg");
                 settingsStore.putLocation(loc, "ConfigDlg");
              } catch (Exception e) {
                 // Dont care
              }
              
              // accepted is read only after the modal dialog has closed; on cancel a null event
              // exits the process, and otherwise the loop just stops.
              if (!dialog.accepted) {
                 if (event == null)
                    System.exit(-1);
                 break;
              }
              try {
                 // The settings are built, checked, applied and saved in this order. An exception
                 // from any step shows the error and reaches continue, which reopens the dialog.
                 newSettings = dialog.buildSettings();
                 manager.checkSettings(newSettings);
                 manager.applySettings(newSettings);
                 manager.saveSettings();
                 
                  // Only for a button-triggered change: switches to the Activity tab so its
                  // progress is visible, then rebuilds the CRL checker from the new CRL settings
                  // and the current key store, with status messages around the work.
                  if (event != null) {
                     tabbedPane.setSelectedIndex(0);
                     setStatus(bundle.getString("frame_Status_Loading_crls"));
                     manager.setCrlChecker(new CrlDownloader(newSettings.crlSettings, Manager.keyStore));
                     setStatus(bundle.getString("frame_Status_Ready"));
                  }
              }
              catch (final Exception e) {
                 log.error("Configuration error: '{}'", e.getMessage());
                 try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                       public void run () {
                          JOptionPane.showMessageDialog(MainWindow.this, bundle.getString("Configuration_error_") + e.getMessage(), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                       }                       
                    });
                 } catch (Exception ex) {
                    // Ignore
                 }
                 continue;
              }
              break;
           }
           // Re-enabling happens on the event thread because this code runs on the worker; the
           // dialog is disposed only after the loop ends, so retries reuse the same instance.
           try {
              SwingUtilities.invokeAndWait(new Runnable() {
                 public void run () {
                    setControlsEnabled(true);
                 }
              });

           } catch (Exception ex) {
              // ignore
           }
           dialog.dispose();
        }
        
     },"Configuration");
     worker.start();
     // Only the null-event call blocks here, so the caller sees settings already applied, or the
     // process gone, when this returns.
     if (event == null) {
        try {
           worker.join();
        } catch (Exception e) {
           // ignore
        }
     }
  }
  
  /**
   * Run stays disabled in config-only mode even when enabling. Indices 1 and 2 are the
   * Certificates and Archive tabs in the order buildUi adds them, so the Activity tab at 0 always
   * stays usable.
   */
  public void setControlsEnabled(boolean enabled) {
        runButton.setEnabled(enabled && !Manager.configOnly);
        configButton.setEnabled(enabled);
        changePasswordButton.setEnabled(enabled);
        tabbedPane.setEnabledAt(1, enabled);
        tabbedPane.setEnabledAt(2, enabled);
  }
  
  public void setStatus (String status) {
     statusLabel.setText(status);
  }
  
  public String getStatus () {
     return statusLabel.getText();
  }
  
  /**
   * Plain lines use the look-and-feel text colour, while lines sent through logError are drawn in
   * red.
   */
  public void logMessage (String message) {
     appendLog(message, false);
  }
  
  public void logError (String message) {
     appendLog(message, true);
  }
  
  /**
   * Prefixes a timestamp, colours the line, and inserts it at offset 0, so the newest line is on
   * top; moving the caret to 0 keeps the top in view. Off the event thread the caller waits in
   * invokeAndWait until the line is in the document. On the event thread the line is inserted
   * directly, because invokeAndWait may not be called from that thread. In service mode the
   * message also goes to the logger.
   */
  private void appendLog(final String message, boolean error) {
     
     if (Manager.isServiceMode())
        // Write messages to logging system
        log.info("ACTIVITY MESSAGE: {}", message);
     
     String time;
     // appendLog runs on the download and configuration threads alike; the format is shared.
     synchronized (dateFormat) {
        time = dateFormat.format(new Date());
     }
     // Each entry is the formatted time, a colon and space, the message and a newline, so the
     // saved log has one entry per line.
     final String line = time + ": " + message + "\n";
     
     final SimpleAttributeSet attributes = new SimpleAttributeSet();
     if (error) {
        StyleConstants.setForeground(attributes, errorColor);
     }
     else {
        StyleConstants.setForeground(attributes, textAreaForeground);
     }
     
     try {
        Runnable runnable = new Runnable () {
           public void run () {
              try {
                 logDocument.insertString(0, line, attributes);
                 activityText.setCaretPosition(0);
              } catch (BadLocationException ex) {
                 
              }
           }
        };
        
        if (!SwingUtilities.isEventDispatchThread())
           SwingUtilities.invokeAndWait(runnable);
        else
           runnable.run();
     
     }
     catch (Exception ex) {
        ; // Do not care to show error to user, it is not so important. 
     }
  }
  
  /**
   * Centres the about dialog using the size it has before it is shown, clamped to the screen: a
   * 400x300 dialog on a 1920x1080 screen lands at (760, 390).
   */
  private void showAboutDialog () {
     AboutDialog dlg = new AboutDialog (this, Manager.messages.getString("product.name"), true);
     
     Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
     Dimension frame = dlg.getSize();
     if (frame.height > screen.height)
        frame.height = screen.height;
     if (frame.width > screen.width)
        frame.width = screen.width;
     dlg.setLocation((screen.width - frame.width) / 2, (screen.height - frame.height) / 2);
     dlg.setVisible(true);
   }

  /**
   * Removes the selected alias after the user confirms, saves the key store and clears the
   * details. The alias ownKey is refused in any letter case, so "OWNKEY" is refused too. The
   * confirm dialog returns YES_OPTION, which equals OK_OPTION, for Yes; No and Cancel leave the
   * entry in place.
   */
  void deleteSelected(ActionEvent e) {
     Object selected = certificateList.getSelectedValue();
     if (selected == null)
        return;
     if (selected.toString().equalsIgnoreCase("ownKey")) {
        JOptionPane.showMessageDialog (this, bundle.getString("alias_ownKey_delete"), bundle.getString("Delete"), JOptionPane.ERROR_MESSAGE);
        return;
     }
     if (JOptionPane.showConfirmDialog(this, bundle.getString("alias_delete_confirm") + " " + certificateList.getSelectedValue().toString() + "?") == JOptionPane.OK_OPTION) {
        ((KeyStoreListModel)certificateList.getModel()).removeEntry(selected);
        Manager.saveKeyStoreSilently();
        detailsCards.show(detailsPanel, "empty");
     }
  }

  /**
   * Imports either an X.509 certificate into Manager.keyStore or an attribute certificate into
   * Manager.attributeCertStore under an alias the user types. Both stores are then saved and the
   * list reloaded. The last directory used is remembered under "CertificateImportDir".
   */
  void importCertificate(ActionEvent e) {
     final JFileChooser chooser = new JFileChooser();
     FileFilter crtFilter = new FileFilter () {
       @Override
       public boolean accept (File file) {
         return file.isDirectory() 
             || file.getName().toLowerCase().endsWith(".cer");
       }
       @Override
       public String getDescription () {
          return bundle.getString("Certificate_files");
       }
     };
     
     FileFilter attrFilter = new FileFilter () {
         @Override
         public boolean accept (File file) {
           return file.isDirectory() 
               || file.getName().toLowerCase().endsWith(".atz");
         }
         @Override
         public String getDescription () {
            return bundle.getString("ATZCertificate_files");
         }
       };
     
     chooser.addChoosableFileFilter(crtFilter);
     chooser.addChoosableFileFilter(attrFilter);
     chooser.setFileFilter(crtFilter);
     chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
         
     SettingsStore config = SettingsStore.getInstance("DownloadManager");
     try {
        chooser.setCurrentDirectory(config.getDirectory("CertificateImportDir"));
     } catch (Exception e1) {
        // Ignore
     }
     
     if (JFileChooser.APPROVE_OPTION == chooser.showDialog(this, bundle.getString("Import")) ) {
        FileInputStream in = null;
        File selected=chooser.getSelectedFile();
        
        try {
           config.putDirectory(selected.getParentFile(), "CertificateImportDir");
        } catch (Exception e1) {
           // Not a big deal
           // ignore
        }
        try {
           // The path is chosen from the file name, not from the active filter: a name ending in
           // ".cer" in any case is read as X.509, and any other chosen file goes to
           // CertificateWrapper.
           if (crtFilter.accept(selected)) {
              CertificateFactory cf = CertificateFactory.getInstance("X509");
              in = new FileInputStream(selected);
              // The input stream is opened before the alias prompt; Cancel returns null and
              // imports nothing, while an empty alias is not null and is still used.
              String alias = JOptionPane.showInputDialog(this, bundle.getString("Alias_name"));
              if (alias != null) {
                 X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
                 // For an alias that already names a trusted-certificate entry, KeyStore replaces
                 // that certificate; for an alias that names a key entry, such as ownKey, it
                 // throws, and the error dialog below reports it.
                 Manager.keyStore.setCertificateEntry(alias, cert);
                 Manager.saveKeyStoreSilently();
                 ((KeyStoreListModel)certificateList.getModel()).reload();
              }
           }
           else {
              in = new FileInputStream(selected);
              CertificateWrapper crt = new CertificateWrapper(in, selected);
              String alias = JOptionPane.showInputDialog(this, bundle.getString("Alias_name"));
              if (alias != null) {
                 Manager.attributeCertStore.putCertificate(alias, crt);
                 Manager.saveKeyStoreSilently();
                 ((KeyStoreListModel)certificateList.getModel()).reload();
              }
           }
        } catch (Exception e2) {
           log.error("Importing certificate", e2);
           // The error is reported through a confirm dialog whose answer is not read, so it only
           // serves to show the message.
           JOptionPane.showConfirmDialog(this, bundle.getString("err_imp_cer") + " " + e2.getMessage());
        } finally {
           // Runs on every path through the import, so the stream opened for either branch is
           // passed to closeAll even after a cancelled alias prompt or a parse failure.
           StreamUtils.closeAll(in);
        }
     }
  }
  
  /**
   * Writes the selected entry to a file. Regular certificates use getEncoded and a .cer name,
   * attribute certificates their own getEncoded and .atz. The extension is appended only when missing,
   * compared without case, so "root" becomes "root.cer" and "root.CER" stays. The bytes are
   * fetched before the chooser opens, so a failing entry reports an error without showing it.
   */
  void exportCertificate(ActionEvent event) {
     File f;
     Object selectedValue = certificateList.getSelectedValue();
     if (selectedValue == null)
        return;
     
     try {
        Certificate cert = ((KeyStoreListModel)certificateList.getModel()).getCertificate(selectedValue);
        byte[] contentToSave = null;
        
        if (cert != null)
           contentToSave = cert.getEncoded();
        else
           contentToSave = ((KeyStoreListModel)certificateList.getModel()).getExternalKey(selectedValue).getEncoded();
        
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
        chooser.setDialogType (JFileChooser.SAVE_DIALOG);
        
        SettingsStore config = SettingsStore.getInstance("DownloadManager");
        
        try {
           chooser.setCurrentDirectory(config.getDirectory("CertificateExportDir"));
        } catch (Exception e) {
           // Ignore
        }
        
        if (JFileChooser.APPROVE_OPTION == chooser.showDialog(this, bundle.getString("Export"))) {
           
           // Only the folder of the chosen file is remembered for the next export.
           f = chooser.getSelectedFile();
           try {
              config.putDirectory(f.getParentFile(),"CertificateExportDir");
           } catch (Exception e) {
              // Ignore
           }
           
           if (cert != null) {
              if (!f.getName().toLowerCase().endsWith(".cer"))
                 f = new File (f.getParent(), f.getName()+".cer");
           }
           else {
              if (!f.getName().toLowerCase().endsWith(".atz"))
                 f = new File (f.getParent(), f.getName()+".atz");
           }
           
           FileBytes.writeBytes(contentToSave, f);
        }
     } catch (Exception ex1) {
        log.error("Exporting certificate", ex1);
        JOptionPane.showConfirmDialog(this, bundle.getString("err_exp_cer") + " " + ex1.getMessage());
     }     
  }
  
  /**
   * Shows the progress dialog, then verifies the selected entry on a new thread and presents the
   * text report with a title and icon chosen by the result. A regular certificate is validated
   * with its attribute certificates at the current time. An attribute certificate is checked
   * through the manager, and details of the certificate it refers to are added to the report.
   */
  void verifyCertificate(ActionEvent e) {
     
     final Object selected = certificateList.getSelectedValue();
     if (selected == null)
        return;
     
     // invokeLater queues the showing on the event thread, so the verify thread below can start
     // without waiting for the dialog to appear.
     SwingUtilities.invokeLater(new Runnable () {

       public void run () {
          progressDialog.setVisible(true);
       } 
        
     });
     
     Thread thread = new Thread(new Runnable() {
        public void run () {
           try {
              // The report is written through a PrintWriter into memory so that it can be shown in
              // one scrollable text area afterwards.
              ByteArrayOutputStream reportBuffer = new ByteArrayOutputStream();
              PrintWriter out = new PrintWriter(reportBuffer);
              boolean isOk;
              
              X509Certificate cert = (X509Certificate)((KeyStoreListModel)certificateList.getModel()).getCertificate(selected);
                 // Check regular certificate
              if (cert != null) {
                 // Checks the certificate as of now, together with the attribute certificates the
                 // manager links to it; validateCertificate writes its steps to out and returns
                 // the overall verdict.
                 isOk = manager.createVerifier().validateCertificate(out, cert, manager.getAttributeCertificates(cert),new Date(), false);
              }
              else {
                 // Check at certificate
                 CertificateWrapper certWrapper = ((KeyStoreListModel)certificateList.getModel()).getExternalKey(certificateList.getSelectedValue());
                 if (certWrapper == null)
                   return;
                 // Looks up the key store alias of the certificate that this attribute certificate
                 // refers to, so that certificate's details can be appended to the report.
                 String alias = ((KeyStoreListModel)certificateList.getModel()).findAlias(certWrapper);
                 isOk = manager.verifyAttributeCertificate(certWrapper, certificateList.getSelectedValue().toString(), out);
                 out.println();
                 if (alias == null)
                    out.println("Refering certificate not found");
                 else  {
                    out.println("Found referring certificate");
                    log.debug("Found referring certificate '{}'", alias);
                    X509Certificate refCert = (X509Certificate)Manager.keyStore.getCertificate(alias);
                    if (refCert != null) {
                       out.println("Certificate details:");
                       // Serial numbers are printed in hexadecimal, so a serial of 4095 appears as
                       // "fff".
                       out.println("-Serial Number: "+refCert.getSerialNumber().toString(16));
                       out.println("-Issued by: "+CertificateWrapper.fixUmlauts(refCert.getIssuerDN().getName()));
                       out.println("-Name: "+CertificateWrapper.fixUmlauts(refCert.getSubjectDN().getName()));
                    }
                 }
              }
              
              // Closing flushes the PrintWriter's buffer; without it reportBuffer could still be
              // missing the end of the report when it is read below.
              out.close();
              
              JPanel panel = new JPanel(new BorderLayout());
              JTextArea textArea = new JTextArea(20, 80);
              textArea.setEditable(false);
              textArea.setWrapStyleWord(true);
              textArea.setLineWrap(true);
              // The bytes are decoded with the platform default charset, the same charset the
              // PrintWriter used to encode them.
              textArea.setText(new String (reportBuffer.toByteArray()));
              
              panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
              // The progress dialog is hidden before the result dialog opens, so the two never
              // show together; the error path below hides it as well.
              progressDialog.setVisible(false);              
              JOptionPane.showMessageDialog(MainWindow.this, panel, isOk ? bundle.getString("Certificate_is_valid") : bundle.getString("Certificate_is_not_valid"), isOk ? JOptionPane.INFORMATION_MESSAGE :JOptionPane.ERROR_MESSAGE);
           }
           catch (Exception e) {
              progressDialog.setVisible(false);
              JOptionPane.showMessageDialog(MainWindow.this,bundle.getString("Error_verifying_certificate"),bundle.getString("Error"),JOptionPane.ERROR_MESSAGE);
              log.error("Checking certificate", e);
           }
           
        }
        
     });
     thread.start();
  }
  
  /**
   * Fills the details card for the selected entry, or shows the empty card when nothing valid is
   * selected or reading the entry fails. Events with getValueIsAdjusting still true are skipped,
   * so a drag across the list renders only the final selection.
   */
  void showSelectedCertificate(ListSelectionEvent e) {
     int selected = certificateList.getSelectedIndex();
     if (e.getValueIsAdjusting())
        return;
     // Guards against a selection index left over from a previous model that no longer fits the
     // current one.
     if (certificateList.isSelectionEmpty() || selected >= certificateList.getModel().getSize() || selected < 0) {
        detailsCards.show(detailsPanel, "empty");
        return;
     }
     
     try {
        X509Certificate cert = (X509Certificate)((KeyStoreListModel)certificateList.getModel()).getCertificate(certificateList.getSelectedValue());
        if (cert != null) {
           
           // Each ", " in a distinguished name becomes a line break, so "CN=A, O=B" shows as
           // "CN=A" above "O=B".
           issuerArea.setText(CertificateWrapper.fixUmlauts(cert.getIssuerX500Principal().toString()).replaceAll(", ", "\n"));
           validFromLabel.setText(cert.getNotBefore().toString());
           validToLabel.setText(cert.getNotAfter().toString());
           fingerprintLabel.setText(bundle.getString("Fingerprint"));
           // This area shows the certificate's signature bytes formatted by Manager.formatHex.
           fingerprintArea.setText(Manager.formatHex(cert.getSignature()));
           serialLabel.setText(cert.getSerialNumber().toString(16));
           subjectArea.setText(CertificateWrapper.fixUmlauts(cert.getSubjectX500Principal().toString()).replaceAll(", ", "\n"));
           detailsCards.show(detailsPanel, "details");
           
           // Shows the alias of the attribute certificate linked to this certificate, which
           // onAttributeClicked can jump to; a single space is shown when there is none.
           String attributeAlias = Manager.attributeCertStore.findAlias(cert);
           attributeLabel.setText(bundle.getString("Attribute_in"));
           if (attributeAlias == null)
              attributeValueLabel.setText(" ");
           else
              attributeValueLabel.setText(attributeAlias);
           
           // Queued with invokeLater so the reset runs after the new text has been laid out,
           // leaving the details pane scrolled to the top-left.
           SwingUtilities.invokeLater(new Runnable () {
              public void run () {
                 detailsScroll.getHorizontalScrollBar().setValue(0);
                 detailsScroll.getVerticalScrollBar().setValue(0);
              }
           });
        }
        else {
           // No X.509 certificate under this alias means an attribute certificate. The same labels
           // are reused: the fingerprint row shows the attribute text, and the serial row shows
           // the holder's serial. If getExternalKey returns null, the NullPointerException is
           // caught below and the empty card is shown.
           CertificateWrapper extKey = ((KeyStoreListModel)certificateList.getModel()).getExternalKey(certificateList.getSelectedValue());
           issuerArea.setText(CertificateWrapper.fixUmlauts(extKey.getIssuerPrincipal().toString()).replaceAll(", ", "\n"));
           validFromLabel.setText(extKey.getNotBefore().toString());
           validToLabel.setText(extKey.getNotAfter().toString());
           fingerprintLabel.setText(bundle.getString("AttributeText"));
           fingerprintArea.setText(extKey.getAttributeText());
           serialLabel.setText(extKey.getHolderSerialNumber().toString(16));
           String holderIssuer = CertificateWrapper.fixUmlauts(extKey.getHolderIssuer().toString()).replaceAll(", ", "\n");
           holderIssuer = new String (holderIssuer.getBytes(), "US-ASCII");
           // The subject area describes the holder as the localised word "Certificate", the holder
           // serial in hex and the holder's issuer, one part per line.
           String attrText = bundle.getString("Certificate")+" "+extKey.getHolderSerialNumber().toString(16)+"\nIssued by:\n"+holderIssuer;
           subjectArea.setText(attrText);
           attributeLabel.setText(bundle.getString("Certificate"));
           // Here the attribute row names the alias of the certificate this attribute certificate
           // refers to, so a click jumps back to it.
           String alias = ((KeyStoreListModel)certificateList.getModel()).findAlias(extKey);
           if (alias == null)
              attributeValueLabel.setText("");
           else
              attributeValueLabel.setText(alias);
           detailsCards.show(detailsPanel, "details");

           SwingUtilities.invokeLater(new Runnable () {
              public void run () {
                 detailsScroll.getHorizontalScrollBar().setValue(0);
                 detailsScroll.getVerticalScrollBar().setValue(0);
              }
           });
        }
     } catch (Exception ex) {
        log.error("Displaying certificate", ex);
        detailsCards.show(detailsPanel, "empty");
     }
  }
  
  /**
   * Blue on hover marks the alias as clickable; onAttributeExited restores black.
   */
  void onAttributeEntered (MouseEvent e) {
     attributeValueLabel.setForeground(Color.blue);
  }
  
  void onAttributeExited (MouseEvent e) {
     attributeValueLabel.setForeground(Color.black);
  }
  
  /**
   * Selects the list entry named by the attribute label and scrolls it into view. Blank or
   * whitespace-only text is ignored. The current selection is passed to findEntry along with the
   * name, and when no entry is found the selection stays unchanged.
   */
  void onAttributeClicked (MouseEvent e) {
     KeyStoreListModel model = (KeyStoreListModel)certificateList.getModel();
     String value = attributeValueLabel.getText();
     if (value == null)
        return;
     value = value.trim();
     if (value.equals(""))
        return;
     
     Object foundAlias = model.findEntry(value, certificateList.getSelectedValue());
     if (foundAlias != null)
        certificateList.setSelectedValue(foundAlias, true);
  }
  
  /**
   * Re-protects the ownKey entry with a new password and saves the key store under it.
   * PasswordChanger returns null when the dialog is abandoned, and nothing changes then. If
   * re-storing the key fails, the old password is still in force and only an error is shown.
   */
  void changePassword(ActionEvent e) {
     
     char[] newPassword = PasswordChanger.changePassword(this, bundle, Manager.storePassword);
     if (newPassword == null)
        return;
     Key ownKey = null;
     Certificate[] certificateChain = null;
     try {
        // Save old data in case we have to restore something
        ownKey = Manager.keyStore.getKey("ownKey", Manager.storePassword);
        certificateChain = Manager.keyStore.getCertificateChain("ownKey");
        Manager.keyStore.setKeyEntry("ownKey", ownKey, newPassword, certificateChain);
     }
     catch (Exception e1) {
        log.error("Changing password", e1);
        JOptionPane.showMessageDialog(this, bundle.getString("Psswd_not_changed"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        return;
     }
     // The old password is kept so that the RuntimeException handler can restore both
     // Manager.storePassword and the key entry.
     char[] oldPassword = Manager.storePassword;
     Manager.storePassword = newPassword;
     try {
        // Saving happens after Manager.storePassword is switched, so the store is written under
        // the new password.
        Manager.saveKeyStore(false, true);
        
        // Set password as system password
        System.setProperty("javax.net.ssl.keyStorePassword", new String(Manager.storePassword));
        Manager manager = Manager.getInstance(); 
        // Settings are saved again only when dontAskPassword is set in the manager's settings.
        if (manager.getSettings().dontAskPassword)
           manager.saveSettings();
        
     } catch (RuntimeException ex) {
        // Only runtime exceptions reach this rollback: the password and the key entry are set back
        // to the old values, and the user is told that the password was not changed.
        log.error("Changing password", ex);
        Manager.storePassword = oldPassword;
        try {
           // Restore old password
           Manager.keyStore.setKeyEntry("ownKey", ownKey, oldPassword, certificateChain);
        }
        catch (Exception ex2) {
           ;// Not much we can do
        }
        
        JOptionPane.showMessageDialog(this, bundle.getString("Psswd_not_changed"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
     }
  }
}
