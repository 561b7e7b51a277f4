/*
 * A Swing window that lets the user pick a firmware file, choose an output connection (parallel
 * port, serial port, TCP/IP socket or device path) and stream the file's image data to it. Loading
 * or typing a file leads to checkSelectedFile, which classifies the file on a background thread
 * and enables Download only when something sendable is found. Download asks for confirmation, then
 * a worker thread locks the inputs and calls sendFirmware, which opens the port through
 * openOutputPort and passes the file, or each qualifying archive entry, to sendFile. These threads
 * share selectedFile, fileType, cancelRequested, totalBytes and bytesSent, and Cancel works only
 * by setting cancelRequested, which sendFile polls before each buffer. Which connection types are
 * offered depends on the operating system detected once in the static block.
 */
package com.dalvivik.fdutil;

import com.dalvivik.common.firmware.ArchiveUtil;
import com.dalvivik.common.firmware.FirmwareImage;
import com.dalvivik.common.firmware.FirmwareImage.ImageEntry;
import com.dalvivik.product.AboutDialog;
import com.dalvivik.product.AppContext;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * The constructor builds the controls, centers the window and runs a first file check; all later
 * work is started from the button, key and combo listeners wired in buildUi.
 */
public class FirmwareDownloadFrame extends JFrame {

  /**
   * Static, so the context from the most recently constructed frame is the one showAboutDialog
   * uses; while it is null no About dialog appears.
   */
  private static AppContext context = null;

  private static final String helpFileName = "fduhelp.htm";

  /**
   * Set once by the static block; buildUi uses it to decide which connection types remain, and
   * openOutputPort uses it to choose how serial and device ports are opened.
   */
  private static int osKind;
  private static final int OS_WINDOWS_9X = 1;
  private static final int OS_WINDOWS_NT = 2;
  private static final int OS_OTHER = 3;

  /**
   * Start folder for the file chooser and base folder for relative paths typed into the path
   * field; the constructor sets it to the temp folder, and loadFile and browseForFile update it.
   */
  private File lastDirectory = null;
  /**
   * Stays null until loadFile stores a file; checkSelectedFile and sendFirmware both read it.
   */
  private File selectedFile = null;
  /**
   * Overwritten by the background check; sendFirmware uses it to choose between sending archive
   * entries and sending the whole file.
   */
  private int  fileType     = ArchiveUtil.TYPE_UNKNOWN;

  JPanel contentPanel;
  private BorderLayout outerLayout = new BorderLayout();
  private JPanel mainPanel = new JPanel();
  private JPanel statusPanel = new JPanel();
  private BorderLayout mainLayout = new BorderLayout();
  private JPanel fileSelectPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private JPanel connectionPanel = new JPanel();
  private JButton downloadButton = new JButton();
  private JButton cancelButton = new JButton();
  private JButton closeButton = new JButton();
  private JButton helpButton = new JButton();
  private JButton aboutButton = new JButton();
  private JButton browseButton = new JButton();
  private JTextField filePathField = new JTextField();
  private JLabel partNumberLabel = new JLabel();
  private JLabel statusLabel = new JLabel();
  private JPanel ioPanel = new JPanel();
  private JPanel cardPanel = new JPanel();
  /**
   * onConnectionTypeChanged and openOutputPort match these same literals, and buildUi removes
   * items by them, so renaming an item means changing all three places.
   */
  Object[] connectionTypes = {"parallel","serial","tcp/ip","device"};
  private JComboBox connectionTypeCombo = new JComboBox(connectionTypes);
  private JLabel ioConnectionLabel = new JLabel();
  /**
   * Shows exactly one of the four setup panels, chosen by the card names given when they are added
   * to cardPanel.
   */
  private CardLayout cardLayout = new CardLayout();
  private JPanel parallelPanel = new JPanel();
  private JPanel serialPanel = new JPanel();
  private JPanel tcpipPanel = new JPanel();
  private JPanel devicePanel = new JPanel();
  private TitledBorder parallelBorder;
  private TitledBorder serialBorder;
  private TitledBorder tcpipBorder;
  private TitledBorder deviceBorder;
  Object[] serialPorts = {"com1","com2"};
  private JComboBox serialPortCombo = new JComboBox(serialPorts);
  Object[] baudRates = {"9600","19200","38400","115200"};
  private JComboBox baudRateCombo = new JComboBox(baudRates);
  private JLabel serialPortLabel = new JLabel();
  private JLabel baudRateLabel = new JLabel();
  Object[] parallelPorts = {"lpt1"};
  private JComboBox parallelPortCombo = new JComboBox(parallelPorts);
  private JLabel parallelPortLabel = new JLabel();
  private JTextField ipAddressField = new JTextField();
  private JLabel tcpPortLabel = new JLabel();
  private JLabel ipAddressLabel = new JLabel();
  private JTextField tcpPortField = new JTextField();
  private JLabel deviceNameLabel = new JLabel();
  private JTextField deviceNameField = new JTextField();
  /**
   * Set by confirmCancel on the event thread, cleared by each new download thread before sending,
   * and read by sendFile before every chunk.
   */
  private boolean cancelRequested;
  GridBagLayout fileSelectLayout = new GridBagLayout();
  GridBagLayout reserveLayout = new GridBagLayout();
  GridBagLayout reserveLayout2 = new GridBagLayout();
  GridBagLayout reserveLayout3 = new GridBagLayout();
  GridBagLayout statusLayout = new GridBagLayout();
  GridBagLayout buttonLayout = new GridBagLayout();
  GridBagLayout ioLayout = new GridBagLayout();
  BorderLayout connectionLayout = new BorderLayout();
  GridBagLayout parallelLayout = new GridBagLayout();
  /**
   * totalBytes is the denominator for the overall percentage and is set in sendFirmware before any
   * data is written; bytesSent counts across all files of one download and is reset at its start.
   */
  private long totalBytes = 0;
  private long bytesSent = 0;

  static {
    // Runs once when the class loads, so the detected kind applies to every frame created
    // afterwards.
    String osname = System.getProperty("os.name");
    if (osname.startsWith("Windows")) {
      // Windows 95, 98 and Me are treated as 9x. Every other Windows name is treated as NT.
      if (osname.startsWith("Windows 9") || osname.equalsIgnoreCase("Windows Me"))
        osKind = OS_WINDOWS_9X;
      else
        osKind = OS_WINDOWS_NT;
    } else {
      // Any non-Windows system ends up here; buildUi then offers only tcp/ip and device.
      osKind = OS_OTHER;
    }
  }

  //check the selected file in the background
  private void checkSelectedFile() {
    // Download is turned off first so it stays off while a check runs and whenever no usable file
    // is selected; the outcome is reported only through the status label and the button state.
    try {
      downloadButton.setEnabled(false);
      if ( selectedFile != null && selectedFile.isFile() ) {
        statusLabel.setText(" Checking file, please wait... ");
        
        // The check runs on its own thread so that listing an archive does not block the window;
        // Browse and the path field are locked at its start and unlocked at its end whatever the
        // result.
        new Thread() {
          public void run() {
            
            browseButton.setEnabled(false);
            filePathField.setEditable(false);
            // The type is stored in the field so that sendFirmware can later choose between
            // sending archive entries (zip, gzip) and sending the whole file.
            fileType = ArchiveUtil.getFileType(selectedFile.getPath());
            
            if ( hasDownloadableFiles(fileType, selectedFile.getPath()) ) {
              statusLabel.setText("Ready to download.");
              downloadButton.setEnabled(true);
            } else {
              statusLabel.setText("No downloadble file(s) found.");
            }
            
            browseButton.setEnabled(true);
            filePathField.setEditable(true);
          }
          
          // Unreadable, unknown and empty files are rejected, zip and gzip archives are accepted
          // only if some entry qualifies, and every other type counts as downloadable.
          private boolean hasDownloadableFiles(int ft, String path) {
            boolean result = false;
            switch ( ft ) {
              case ArchiveUtil.TYPE_UNREADABLE:
              case ArchiveUtil.TYPE_UNKNOWN:
              case ArchiveUtil.TYPE_EMPTY:
                //not downloadable
                break;
              case ArchiveUtil.TYPE_ZIP:
              case ArchiveUtil.TYPE_GZIP:
                {
                  statusLabel.setText("Checking archive content.");
                  //check archive content
                  Object[][] archContent = ArchiveUtil.listArchiveContent(path, ft);
                  // Each row from listArchiveContent holds an Integer type and a File; the loop
                  // stops at the first qualifying entry, and the recursive call lets an archive
                  // inside an archive be examined too. A zip holding only one empty and one
                  // unknown entry returns false.
                  for ( int i = 0; i < archContent.length && result == false; i++ ) {
                    int fileType = ((Integer)archContent[i][0]).intValue();
                    result = hasDownloadableFiles(fileType, ((File)archContent[i][1]).getPath());
                  }
                }
                break;
              default:
                // Any type not listed above, such as a plain firmware file, is accepted without
                // opening it.
                result = true;
            }
            return result;
          }
        }.start();
      } else {
        //no file selected
        statusLabel.setText(" Enter file to download");
      }
    } catch ( Exception ex ) {
      // Only exceptions raised while starting the check land here; failures inside the background
      // thread are not caught by this block.
      statusLabel.setText(" Exception: " + ex.getMessage());
    }
  }
  
  public FirmwareDownloadFrame(AppContext context) {
    this.context = context;
    // Needed so processWindowEvent receives window events and can end the program on close.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try  {
      buildUi();
      centerWindow();
      //get a temp file to initialize the last folder
      File tmp = File.createTempFile("test","tmp");
      lastDirectory = tmp.getParentFile();
      tmp.deleteOnExit();
      // No file is selected yet, so this call only disables Download and prompts for a file.
      checkSelectedFile();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Packs before reading the size so the computed position uses the laid-out size; a 500x300 frame
   * on a 1920x1080 screen lands at (710, 390).
   */
  protected void centerWindow() {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screen = toolkit.getScreenSize();
    // pack replaces the fixed size set in buildUi with the preferred size of the contents.
    pack();
    Dimension size = getSize();
    setLocation((screen.width-size.width)/2, (screen.height-size.height)/2);
  }

  private void buildUi() throws Exception {
    contentPanel = (JPanel) getContentPane();
    // The four setup borders share the same etched colours and differ only in their titles.
    parallelBorder = new TitledBorder(BorderFactory.
                     createEtchedBorder(Color.white,new Color(148, 145, 140)) ,
                     "Parallel Setup");
    serialBorder = new TitledBorder(BorderFactory.
                     createEtchedBorder(Color.white,new Color(148, 145, 140)) ,
                     "Serial Setup");
    tcpipBorder = new TitledBorder(BorderFactory.
                     createEtchedBorder(Color.white,new Color(148, 145, 140)) ,
                     "Tcp/ip Setup");
    deviceBorder = new TitledBorder(BorderFactory.
                     createEtchedBorder(Color.white,new Color(148, 145, 140)) ,
                     "Device Setup");
    contentPanel.setLayout(outerLayout);
    setTitle("Firmware Download Utility");
    setResizable(false);
    setSize(new Dimension(500, 299));
    statusPanel.setBorder(BorderFactory.createEtchedBorder());
    statusPanel.setLayout(statusLayout);
    mainPanel.setLayout(mainLayout);
    fileSelectPanel.setLayout(fileSelectLayout);
    connectionPanel.setBorder(BorderFactory.createEtchedBorder());
    connectionPanel.setLayout(connectionLayout);
    JLabel statusTextLabel = new JLabel("Status:");
    downloadButton.setText("Download");
    // Each of the six buttons gets both an action listener and a key listener, so pressing Enter
    // while the button has focus calls the same handler as a click.
    downloadButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        startDownload(e);
      }
    });
    downloadButton.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        onDownloadKey(e);
      }
    });
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confirmCancel(e);
      }
    });
    cancelButton.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        onCancelKey(e);
      }
    });
    closeButton.setText("Close");
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exitApplication(e);
      }
    });
    closeButton.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        onCloseKey(e);
      }
    });
    helpButton.setText("Help");
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showHelp(e);
      }
    });
    helpButton.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        onHelpKey(e);
      }
    });
    aboutButton.setText("About");
    aboutButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showAboutDialog(false);
      }
    });
    aboutButton.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        onAboutKey(e);
      }
    });
    browseButton.setText("Browse");
    browseButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        browseForFile(ae);
      }
    });

    browseButton.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent ke)
      {
        onBrowseKey(ke);
      }
    });

    filePathField.setText("");
    // Enter in the path field loads the typed path through onFilePathEntered.
    filePathField.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        onFilePathEntered(ae);
      }
    });

    partNumberLabel.setToolTipText("");
    partNumberLabel.setText("Enter Part Number:");
    statusLabel.setBackground(Color.white);
    statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    statusLabel.setOpaque(true);
    statusLabel.setText("");
    cardPanel.setLayout(cardLayout);
    ioConnectionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    ioConnectionLabel.setText("I/O Connection:");
    serialPanel.setBorder(serialBorder);
    parallelPanel.setBorder(parallelBorder);
    parallelPanel.setLayout(parallelLayout);
    connectionTypeCombo.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ae)
          {
            onConnectionTypeChanged(ae);
          }
        });
    tcpipPanel.setBorder(tcpipBorder);
    ipAddressLabel.setRequestFocusEnabled(true);
    ipAddressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    ipAddressLabel.setText("IP Address:");
    serialPortLabel.setRequestFocusEnabled(true);
    serialPortLabel.setToolTipText("");
    serialPortLabel.setVerifyInputWhenFocusTarget(true);
    serialPortLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    serialPortLabel.setText("Port:");
    baudRateLabel.setRequestFocusEnabled(true);
    baudRateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    baudRateLabel.setText("Baud Rate:");
    parallelPortLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    parallelPortLabel.setText("Port:");
    tcpPortLabel.setOpaque(false);
    tcpPortLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    tcpPortLabel.setText("Port Number:");
    tcpPortField.setOpaque(true);
    // Default TCP port offered to the user; openOutputPort parses whatever the field holds when
    // the download starts.
    tcpPortField.setText("9100");
    deviceNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    deviceNameLabel.setText("Device Name:");
    devicePanel.setBorder(deviceBorder);
    // Prefilled for non-Windows systems, where device names usually live under that folder.
    deviceNameField.setText("/dev/");
    buttonPanel.setLayout(buttonLayout);
    ioPanel.setLayout(ioLayout);
    connectionTypeCombo.setMinimumSize(new Dimension(100, 23));
    connectionTypeCombo.setPreferredSize(new Dimension(100, 23));
    mainLayout.setHgap(5);
    mainLayout.setVgap(5);
    outerLayout.setHgap(5);
    outerLayout.setVgap(5);
    cardLayout.setHgap(5);
    cardLayout.setVgap(5);
    baudRateCombo.setPreferredSize(new Dimension(100, 23));
    serialPortCombo.setPreferredSize(new Dimension(100, 23));
    parallelPortCombo.setPreferredSize(new Dimension(100, 23));
    contentPanel.add(mainPanel,  BorderLayout.CENTER);
    mainPanel.add(fileSelectPanel,  BorderLayout.NORTH);
    // The constraint arguments are gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
    // fill, insets, ipadx and ipady; only the path field has a horizontal weight here, so it takes
    // all spare width.
    fileSelectPanel.add(partNumberLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
    fileSelectPanel.add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
    fileSelectPanel.add(filePathField, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 0, 6, 5), 0, 0));
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(downloadButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    buttonPanel.add(closeButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    buttonPanel.add(aboutButton, new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    mainPanel.add(connectionPanel,  BorderLayout.CENTER);
    connectionPanel.add(ioPanel,  BorderLayout.NORTH);
    ioPanel.add(ioConnectionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
    ioPanel.add(connectionTypeCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
    connectionPanel.add(cardPanel,  BorderLayout.CENTER);
    parallelPanel.add(parallelPortLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
    parallelPanel.add(parallelPortCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    serialPanel.setLayout(new GridBagLayout());
    serialPanel.add(baudRateLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 11), 0, 0));
    serialPanel.add(baudRateCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    serialPanel.add(serialPortLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
    serialPanel.add(serialPortCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    tcpipPanel.setLayout(new GridBagLayout());
    tcpipPanel.add(ipAddressLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
    tcpipPanel.add(ipAddressField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    tcpipPanel.add(tcpPortLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
    tcpipPanel.add(tcpPortField, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    devicePanel.setLayout(new GridBagLayout());
    devicePanel.add(deviceNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
    devicePanel.add(deviceNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    // These card names must match the ones passed to cardLayout.show in onConnectionTypeChanged;
    // the first card added is the one shown initially.
    cardPanel.add(parallelPanel, "parallelPanel");
    cardPanel.add(serialPanel, "serialPanel");
    cardPanel.add(tcpipPanel, "tcpipPanel");
    cardPanel.add(devicePanel, "devicePanel");
    contentPanel.add(statusPanel, BorderLayout.SOUTH);
    statusPanel.add(statusTextLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
    statusPanel.add(statusLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    // Result by system: other systems keep tcp/ip and device, NT keeps parallel, serial and
    // tcp/ip, and 9x keeps parallel and tcp/ip.
    if (osKind == OS_OTHER) {
      connectionTypeCombo.removeItem("parallel");
      connectionTypeCombo.removeItem("serial");
    } else {
      connectionTypeCombo.removeItem("device");
      if (osKind == OS_WINDOWS_9X) {
        connectionTypeCombo.removeItem("serial");
      }
    }
    // Both stay off until a checked file exists or a download is running.
    cancelButton.setEnabled(false);
    downloadButton.setEnabled(false);
  }
  
  /**Overridden so we can exit when window is closed*/
  protected void processWindowEvent(WindowEvent e)
  {
    // The base handling runs first so normal window listeners still fire; closing the window then
    // ends the whole JVM, even during a download.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      System.exit(0);
    }
  }
  
  /**
   * Switches the visible setup card to match the combo; an item that matches no branch leaves the
   * current card in place.
   */
  void onConnectionTypeChanged(ActionEvent e)
  {
    if (connectionTypeCombo.getSelectedItem() == "parallel")
    {
      cardLayout.show(cardPanel, "parallelPanel");
    }
    else if (connectionTypeCombo.getSelectedItem() == "serial")
    {
      cardLayout.show(cardPanel, "serialPanel");
    }
    else if (connectionTypeCombo.getSelectedItem() == "tcp/ip")
    {
      cardLayout.show(cardPanel, "tcpipPanel");
    }
    else if (connectionTypeCombo.getSelectedItem() == "device")
    {
      cardLayout.show(cardPanel, "devicePanel");
    }
  }

  /**
   * The typed text is tried first as given and otherwise relative to lastDirectory; "fw.bin" after
   * browsing in /home/u/fw resolves to /home/u/fw/fw.bin when no fw.bin exists in the working
   * folder. If neither exists, loadFile still stores the path and the check reports that a file
   * must be entered.
   */
  void onFilePathEntered(ActionEvent e) {
    String filePath = filePathField.getText();
    File typedFile = new File(filePath);
    if ( typedFile.isFile() ) {
      loadFile(typedFile);
    } else {
      typedFile = new File(lastDirectory, filePath);
      loadFile(typedFile);
    }
  }

  void onBrowseKey(KeyEvent ke)
  {
    if (ke.getKeyCode() == KeyEvent.VK_ENTER)
    {
      browseForFile(null);
    }
  }

  /**
   * lastDirectory takes the folder the chooser ended in even when the dialog is cancelled, so the
   * next browse starts where the user left off.
   */
  void browseForFile(ActionEvent ae) {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setCurrentDirectory(lastDirectory);
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int result = fileChooser.showOpenDialog(contentPanel);
    if ( result == JFileChooser.APPROVE_OPTION ) {
      loadFile(fileChooser.getSelectedFile());
    }
    lastDirectory = fileChooser.getCurrentDirectory();
  }
  
  /**
   * Null is ignored. The field is set to the bare name, not the full path, and a repeated Enter
   * still works through the lastDirectory fallback in onFilePathEntered.
   */
  public void loadFile(File file) {
    if ( file != null ) {
      this.selectedFile = file;
      lastDirectory = selectedFile.getParentFile();
      filePathField.setText(file.getName());
      checkSelectedFile();
    }
  }

  void onDownloadKey(KeyEvent ke)
  {
    if (ke.getKeyCode() == KeyEvent.VK_ENTER)
    {
      startDownload(null);
    }
  }

  /**
   * Nothing happens unless the user answers Yes. The worker thread locks the inputs, clears any
   * earlier cancel so it cannot abort this run, sends, and then restores the inputs; sendFirmware
   * reports failures through the status label instead of throwing.
   */
  void startDownload(ActionEvent ae) {
    if ( JOptionPane.showConfirmDialog(this, "Is the printer in download mode?"
                                    ,"Download",JOptionPane.YES_NO_OPTION
                                    ,JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION ) {
      new Thread() {
        public void run(){
          setControlsEnabled(true);
          cancelRequested = false;
          sendFirmware();
          setControlsEnabled(false);
        }
      }.start();
    }
  }

  /**
   * The argument means a download is running; Cancel is the only control switched the opposite way
   * from the rest.
   */
  private void setControlsEnabled(boolean downloading) {
      cancelButton.setEnabled(downloading);
      filePathField.setEnabled(!downloading);
      browseButton.setEnabled(!downloading);
      connectionTypeCombo.setEnabled(!downloading);
      parallelPortCombo.setEnabled(!downloading);
      serialPortCombo.setEnabled(!downloading);
      baudRateCombo.setEnabled(!downloading);
      ipAddressField.setEnabled(!downloading);
      tcpPortField.setEnabled(!downloading);
      deviceNameField.setEnabled(!downloading);
      downloadButton.setEnabled(!downloading);
      closeButton.setEnabled(!downloading);
  }
  
  /**
   * Sends the selected file or archive to the chosen port and always tries to close the port
   * afterwards; the outcome is shown only in the status label.
   */
  private void sendFirmware() {
    Object port = null;
    try {
      port = openOutputPort();
      OutputStream outPort = null;
      // openOutputPort returns either a Socket or an OutputStream, so the writer is taken from the
      // socket or used directly.
      if ( port instanceof Socket ) {
        outPort = ((Socket)port).getOutputStream();
      } else {
        outPort = (OutputStream)port;
      }

      // Reset so the overall percentage starts from zero for each download.
      bytesSent = 0;
      switch ( fileType ) {
        case ArchiveUtil.TYPE_ZIP:
        case ArchiveUtil.TYPE_GZIP:
          // The archive is listed again here rather than reusing the result from the background
          // check.
          Object[][] archContent = ArchiveUtil.listArchiveContent(selectedFile.getPath(), fileType);
          // All entry sizes are summed before anything is sent, so the overall percentage covers
          // the whole archive. For example, entries of 300 and 700 bytes give totalBytes = 1000.
          // Entries of the rejected types are neither counted nor sent.
          totalBytes = 0;
          for ( int i = 0; i < archContent.length; i++ ) {
            int entryType = ((Integer)archContent[i][0]).intValue();
            if ( entryType != ArchiveUtil.TYPE_UNREADABLE && entryType != ArchiveUtil.TYPE_UNKNOWN
                 && entryType != ArchiveUtil.TYPE_EMPTY )
              totalBytes += ((File)archContent[i][1]).length();
          }
          for ( int i = 0; i < archContent.length; i++ ) {
            int entryType = ((Integer)archContent[i][0]).intValue();
            if ( entryType != ArchiveUtil.TYPE_UNREADABLE && entryType != ArchiveUtil.TYPE_UNKNOWN
                 && entryType != ArchiveUtil.TYPE_EMPTY )
              sendFile((File)archContent[i][1], outPort);
          }
          break;
        default:
          // A non-archive file is sent whole, so its length is the total.
          totalBytes = selectedFile.length();
          sendFile(selectedFile, outPort);
          break;
      }

      // Reached only when every write succeeded; a user cancel arrives as an exception, and its
      // message is shown by the catch below.
      statusLabel.setText("Download complete.");
    } catch ( Exception ex ) {
      statusLabel.setText(ex.getMessage());
    } finally {
      // The port is closed whatever happened; any exception from closing, including when no port
      // was opened, is swallowed so it cannot replace the status message.
      try {
        if ( port instanceof Socket ) {
          ((Socket)port).close();
        } else {
          ((OutputStream)port).close();
        }
      } catch ( Exception ex ) {
      }
    }
  }

  /**
   * Branches on the selected connection type; every failure is raised as an Exception whose
   * message ends up in the status label.
   */
  private Object openOutputPort() throws Exception {
    statusLabel.setText("Opening selected port, please wait.");
    // port can be a normal file output stream or an internet socket
    Object port    = null;
    
    if (connectionTypeCombo.getSelectedItem() == "parallel")
    {
      // The parallel port is opened by name as a file, such as "lpt1".
      port = new FileOutputStream(parallelPortCombo.getSelectedItem().toString());
    }
    else if (connectionTypeCombo.getSelectedItem() == "device")
    {
      String deviceName = deviceNameField.getText();
      
      // On non-Windows systems the path must be writable before it is opened; on Windows the name
      // is opened directly and any failure comes from FileOutputStream.
      if (osKind == OS_OTHER) {

        File devFile = new File(deviceName);

        if (devFile.canWrite())
          port = new FileOutputStream(deviceName);
        else
           throw new Exception(" Invalid device name.");
      } else {
         port = new FileOutputStream(deviceName);
      }
    }
    else if (connectionTypeCombo.getSelectedItem() == "serial")
    {
      // the port is configured with the Windows mode command, e.g.:
      // C:\WINDOWS>mode com2: baud=19200 parity=n data=8 stop=1 to=off xon=on

      String portName = serialPortCombo.getSelectedItem().toString();
      String command = "";

      if (osKind == OS_WINDOWS_NT) {
        // With com2 and 19200 selected this builds: cmd /c "mode com2 baud=19200 parity=n data=8
        // stop=1 to=off xon=on".
        command = "cmd /c \"mode " + portName + " baud="
                    + baudRateCombo.getSelectedItem().toString()
                    + " parity=n data=8 stop=1 to=off xon=on\"";
      } else if (osKind == OS_WINDOWS_9X) {
          //C:\WINDOWS>start /w command /c mode COM1:96,n,8,1,p
          command = "start /w command /c mode " + portName + ":"
                    + baudRateCombo.getSelectedItem().toString().substring(0,2)
                    + ",n,8,1,p";
      } else {
        // The serial item is not offered on other systems, so this branch runs only if that choice
        // is still selected there.
        throw new Exception ("Serial only supported on Windows systems.");
      }

      Process p = Runtime.getRuntime().exec(command);
      BufferedReader outputReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      
      String line;

      // print the response of the mode command, if any
      
      if (osKind == OS_WINDOWS_NT)
        while((line = outputReader.readLine()) != null)
        {
           System.out.println(line);
        }
      // On 9x the output is not read. waitFor blocks until the mode command finishes, so the port
      // is configured before it is opened below; the exit code is not checked.
      outputReader.close();
      p.getErrorStream().close();
      p.getOutputStream().close();
      p.waitFor();

       // After configuration the serial port is opened by its name as a file, just like the
       // parallel port.
       port = new FileOutputStream(portName);
    }
    else
    {
      // Every remaining selection, in practice tcp/ip, connects a socket; a port text such as
      // "abc" gives "Invalid Port", and other connection errors lose their own message behind
      // "Could not connect".
      try
      {
        int portNum = Integer.parseInt(tcpPortField.getText());
        port = new Socket(ipAddressField.getText(), portNum);
      }
      catch (NumberFormatException ex)
      {
        throw new Exception ("Invalid Port: " + ex.getMessage());
      }
      catch (UnknownHostException ex)
      {
        throw new Exception ("Unknown Host: " + ex.getMessage());
      }
      catch (IOException ex)
      {
        throw new Exception ("Could not connect");
      }
    }
    
    return port;
  }

  /**
   * FirmwareImage splits the file into entries; each entry's bytes are read with readData(offset,
   * length) and written in chunks of at most 1024 bytes. Cancel is checked before each chunk, so
   * it takes effect after the current chunk and data already written stays sent.
   */
  private void sendFile(File file, OutputStream port) throws Exception {
    byte[] buf = new byte[1024];
    FirmwareImage firmwareImage = new FirmwareImage(file);
    Enumeration e = firmwareImage.getEntries().elements();
    while ( e.hasMoreElements() ) {
      ImageEntry image = (ImageEntry)e.nextElement();
      long fileSentBytes = 0;
      ByteArrayInputStream data =
          new ByteArrayInputStream(firmwareImage.readData(image.offset, image.length));
      while ( data.available() > 0 ) {
        if ( cancelRequested ) {
          throw new Exception("Cancelled by user.");
        }
        // While bytes remain available, read returns between 1 and 1024.
        int length = data.read(buf);
        port.write(buf, 0, length);
        bytesSent += length;
        fileSentBytes += length;
        // F is progress in the current entry and T in the whole download, computed in long before
        // dividing; after the first 1024-byte chunk of a 2048-byte entry F is 1024*100/2048 = 50.
        statusLabel.setText(" Downloading: '" + image.name + "'"
                + " F:" + (fileSentBytes * 100 / image.length) + " %"
                + " T: " + (bytesSent * 100 / totalBytes) + " %");
      }
    }
  }


  /**
   * Only sets the text; nothing is loaded or checked until Enter is pressed in the field.
   */
  public void setFilePathText(String filePath)
  {
    filePathField.setText(filePath);
  }

  void onCancelKey(KeyEvent ke)
  {
    if (ke.getKeyCode() == KeyEvent.VK_ENTER)
    {
      confirmCancel(null);
    }
  }

  /**
   * Shows a modal Yes/No dialog; closing it without choosing leaves the value null and does
   * nothing. Yes only sets the flag and the status text, so with no download running it has no
   * further effect and the next download clears it.
   */
  void confirmCancel(ActionEvent ae)
  {
    JOptionPane optionPane = new JOptionPane("Are you sure?",
                                             JOptionPane.WARNING_MESSAGE,
                                             JOptionPane.YES_NO_OPTION);
    JDialog dialog = optionPane.createDialog(contentPanel, "Cancel");
    dialog.setVisible(true);
    Object selectedValue = optionPane.getValue();

    if (selectedValue == null) return;
    
    if (selectedValue instanceof Integer && ((Integer)selectedValue).intValue()
                                                              == JOptionPane.YES_OPTION)
    {
      statusLabel.setText(" Canceling download");
      cancelRequested = true;
    }
  }

  void onCloseKey(KeyEvent ke)
  {
    if (ke.getKeyCode() == KeyEvent.VK_ENTER)
    {
      exitApplication(null);
    }
  }

  /**
   * Ends the JVM at once, the same way closing the window does.
   */
  void exitApplication(ActionEvent ae)
  {
    System.exit(0);
  }

  void onHelpKey(KeyEvent ke)
  {
    if (ke.getKeyCode() == KeyEvent.VK_ENTER)
    {
      showHelp(null);
    }
  }

  void showHelp(ActionEvent ae) {
    // The help text is loaded as a resource from the classpath and handed to HelpDialog.
    URL helpURL = getClass().getResource("/com/dalvivik/fdutil/resources/fdu_help.txt");
    new HelpDialog(this, helpURL).setVisible(true);
  }

  void onAboutKey(KeyEvent ke)
  {
    if (ke.getKeyCode() == KeyEvent.VK_ENTER)
    {
      showAboutDialog(false);
    }
  }

  public void showAboutDialog(boolean isSplash) {
    // Only the splash call can be suppressed, by setting the NOSPLASH system property to true in
    // any letter case; the About button ignores the property.
    if (isSplash && System.getProperty("NOSPLASH", "false").toLowerCase().equals("true")) return;
    if ( context != null ) {
      AboutDialog aboutDialog = new AboutDialog(this, context);
      aboutDialog.setVisible(true);    
    }
  }

}
