/*
 * Drives the real download frame through SwingDriver. Each test writes firmware images or archives
 * into a temporary folder, types a path into the file field, and waits for the status text and
 * button states. It then downloads to a loopback ServerSocket, or to a file named as the device.
 * What arrives is compared with the entries' data joined in table order, which image returns, so
 * image headers and tables are never expected to be sent.
 */
package com.dalvivik.fdutil;

import static com.dalvivik.fdutil.SwingDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private FirmwareDownloadFrame frame;

  @Before
  public void startProgram() throws Exception {
    // Suppresses the About splash that FduTool.main asks for; FduToolTest clears it to see that
    // splash.
    System.setProperty("NOSPLASH", "true");
    frame = start();
  }

  @After
  public void closeProgram() throws Exception {
    // Disposed on the event thread so the next test's start cannot find this frame.
    SwingUtilities.invokeAndWait(frame::dispose);
  }

  /** Writes a firmware image holding the entries and gives the data that goes to the printer. */
  private static byte[] image(File file, byte[]... entries) throws Exception {
    // Data start right after the table. The 4 magic bytes and the 4-byte count make 8, and each
    // row is writeUTF("e") at 3 bytes plus two ints, 11 in all. With two entries the first offset
    // is 30, and the second is 30 plus the first entry's length.
    int offset = 8 + 11 * entries.length;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeBytes("FWIM");
      out.writeInt(entries.length);
      for (byte[] entry : entries) {
        out.writeUTF("e");
        out.writeInt(offset + data.size());
        out.writeInt(entry.length);
        data.write(entry);
      }
      data.writeTo(out);
    }
    return data.toByteArray();
  }

  private static void zip(File archive, File... files) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
      // A directory entry comes first, so every archive also holds an entry that
      // listArchiveContent skips.
      out.putNextEntry(new ZipEntry("firmware/"));
      for (File f : files) {
        out.putNextEntry(new ZipEntry("firmware/" + f.getName()));
        out.write(Files.readAllBytes(f.toPath()));
      }
    }
  }

  private void choose(String path) throws Exception {
    // The file field is the first JTextField in the frame; once it is editable, the frame takes a
    // new path.
    JTextField field = find(frame, JTextField.class, f -> true);
    waitFor(field::isEditable);
    SwingUtilities.invokeAndWait(() -> {
      field.setText(path);
      // postActionEvent fires the field's action listeners as Enter would, which makes the frame
      // judge the file.
      field.postActionEvent();
    });
  }

  private void expectDownloadable(String path, boolean downloadable) throws Exception {
    choose(path);
    waitForStatus(frame, downloadable ? "Ready to download." : "No downloadble file(s) found.");
    waitFor(() -> button(frame, "Download").isEnabled() == downloadable);
  }

  private void connectTo(String port) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      ((JTextField) after(frame, "IP Address:")).setText("127.0.0.1");
      ((JTextField) after(frame, "Port Number:")).setText(port);
    });
  }

  private void toDevice(String name) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      ((JComboBox) after(frame, "I/O Connection:")).setSelectedItem("device");
      ((JTextField) after(frame, "Device Name:")).setText(name);
    });
  }

  private void download(String endStatus) throws Exception {
    click(button(frame, "Download"));
    answer("Download", "Yes");
    waitForStatus(frame, endStatus);
    // The download counts as over only when Download and Close are enabled again and Cancel is
    // not.
    waitFor(() -> button(frame, "Download").isEnabled() && button(frame, "Close").isEnabled());
    assertFalse(button(frame, "Cancel").isEnabled());
  }

  @Test
  public void choosingAFileTellsWhetherItCanBeDownloaded() throws Exception {
    File firmware = folder.newFile("fw.img");
    image(firmware, "data".getBytes());
    Files.write(folder.newFile("notes.txt").toPath(), "not firmware".getBytes());
    folder.newFile("empty.img");

    expectDownloadable(firmware.getPath(), true);
    // The bare names below are expected to resolve against the folder of the path chosen before.
    // notes.txt and empty.img are judged by their content, while missing.img is reported as not
    // found.
    expectDownloadable("notes.txt", false);
    expectDownloadable("empty.img", false);
    expectDownloadable("fw.img", true);
    choose("missing.img");
    waitForStatus(frame, " Enter file to download");
    assertFalse(button(frame, "Download").isEnabled());

    click(button(frame, "Browse"));
    JDialog browse = waitFor(() -> showing(JDialog.class, d -> true));
    SwingUtilities.invokeLater(() -> {
      JFileChooser chooser = find(browse, JFileChooser.class, c -> true);
      chooser.setSelectedFile(firmware);
      chooser.approveSelection();
    });
    waitForStatus(frame, "Ready to download.");
  }

  @Test
  public void archivesAreDownloadableWhenTheyHoldFirmware() throws Exception {
    File firmware = folder.newFile("fw.img");
    image(firmware, "data".getBytes());
    File notes = folder.newFile("notes.txt");
    Files.write(notes.toPath(), "not firmware".getBytes());
    File withFirmware = folder.newFile("fw.zip");
    zip(withFirmware, notes, firmware);
    File withoutFirmware = folder.newFile("notes.zip");
    zip(withoutFirmware, notes);
    try (OutputStream out = new GZIPOutputStream(new FileOutputStream(folder.newFile("fw.img.gz")))) {
      out.write(Files.readAllBytes(firmware.toPath()));
    }
    // It starts with the zip signature, so it is typed as zip, but it cannot be read as one, so
    // listArchiveContent gives no rows.
    Files.write(folder.newFile("broken.zip").toPath(), "PK\3\4 cut short".getBytes());
    zip(folder.newFile("nested.zip"), withFirmware);

    expectDownloadable(withFirmware.getPath(), true);
    expectDownloadable("fw.img.gz", true);
    expectDownloadable("notes.zip", false);
    expectDownloadable("broken.zip", false);
    // fw.zip inside nested.zip holds the firmware, so archives inside archives are expected to be
    // opened too.
    expectDownloadable("nested.zip", true);
  }

  @Test
  public void downloadsOverTcpIpEveryEntryInTableOrder() throws Exception {
    byte[] second = new byte[3000];
    // (byte) i wraps every 256, so the 3000 bytes repeat 0 to 255, and any loss or reordering
    // shows.
    for (int i = 0; i < second.length; i++) {
      second[i] = (byte) i;
    }
    byte[] expected = image(folder.newFile("fw.img"), "first".getBytes(), second);
    expectDownloadable(folder.getRoot() + "/fw.img", true);
    // A backlog of 1 lets the frame's connection be queued, and its small payload buffered, before
    // accept. accept runs only after the status says the download is complete. The 20 s timeout
    // stops accept from hanging.
    try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      printer.setSoTimeout(20000);
      connectTo(String.valueOf(printer.getLocalPort()));
      for (int i = 0; i < 2; i++) {
        download("Download complete.");
        try (Socket connection = printer.accept()) {
          // readAllBytes returns only when the frame closes the connection, so this also checks
          // that it closes.
          assertArrayEquals(expected, connection.getInputStream().readAllBytes());
        }
      }
    }
  }

  @Test
  public void tcpIpErrorsShowInTheStatus() throws Exception {
    image(folder.newFile("fw.img"), "data".getBytes());
    expectDownloadable(folder.getRoot() + "/fw.img", true);
    connectTo("91x0");
    download("Invalid Port: For input string: \"91x0\"");
    // Binding and then closing frees a port with no listener, so connecting there is expected to
    // be refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    connectTo(String.valueOf(closed.getLocalPort()));
    download("Could not connect");
  }

  @Test
  public void downloadsToADevice() throws Exception {
    byte[] expected = image(folder.newFile("fw.img"), "first".getBytes(), "second".getBytes());
    expectDownloadable(folder.getRoot() + "/fw.img", true);
    File device = folder.newFile("printer.out");
    toDevice(device.getPath());
    download("Download complete.");
    assertArrayEquals(expected, Files.readAllBytes(device.toPath()));

    // A path inside a missing folder cannot be opened, which gives the invalid device status.
    toDevice(folder.getRoot() + "/no/such/device");
    download(" Invalid device name.");
  }

  @Test
  public void downloadsEveryFileOfAnArchive() throws Exception {
    File one = folder.newFile("one.img");
    File two = folder.newFile("two.img");
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    byte[] first = image(one, "a1".getBytes(), "a2".getBytes());
    expected.write(first);
    expected.write(image(two, "b1".getBytes()));
    File archive = folder.newFile("fw.zip");
    zip(archive, one, two);
    File device = folder.newFile("printer.out");
    toDevice(device.getPath());
    expectDownloadable(archive.getPath(), true);
    download("Download complete.");
    assertArrayEquals(expected.toByteArray(), Files.readAllBytes(device.toPath()));

    File notes = folder.newFile("notes.txt");
    // notes.txt is skipped as non-firmware. The device file is overwritten, not appended to, so
    // only one.img's data remain.
    zip(archive, notes, one);
    expectDownloadable(archive.getPath(), true);
    download("Download complete.");
    assertArrayEquals(first, Files.readAllBytes(device.toPath()));
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    // 8 << 20 is 8 MiB, far more than the socket buffers hold, so the download blocks part way.
    image(folder.newFile("fw.img"), new byte[8 << 20]);
    expectDownloadable(folder.getRoot() + "/fw.img", true);
    try (ServerSocket printer = new ServerSocket()) {
      // Set before bind so that the small receive buffer applies to the accepted connection and
      // fills quickly.
      printer.setReceiveBufferSize(2048);
      printer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
      connectTo(String.valueOf(printer.getLocalPort()));
      click(button(frame, "Download"));
      answer("Download", "Yes");
      try (Socket connection = printer.accept()) {
        // the printer reads nothing until the user has cancelled, so the download keeps running
        waitFor(() -> status(frame).startsWith(" Downloading: "));
        click(button(frame, "Cancel"));
        answer("Cancel", "Yes");
        waitForStatus(frame, " Canceling download");
        // Once the frame stops, it closes the connection with fewer than all bytes sent.
        assertTrue(connection.getInputStream().readAllBytes().length < 8 << 20);
        waitForStatus(frame, "Cancelled by user.");
        waitFor(() -> button(frame, "Download").isEnabled());
      }
    }
  }
}
