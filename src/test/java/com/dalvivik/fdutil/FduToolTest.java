/*
 * Checks start-up, the About and Help dialogs and the I/O connection cards through SwingDriver. It
 * also checks that each way of closing the frame ends the JVM with status 0. That last check runs
 * this class's main in child JVMs, because closing is expected to end the whole process.
 */
package com.dalvivik.fdutil;

import static com.dalvivik.fdutil.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Test;

import com.dalvivik.product.AboutDialog;

public class FduToolTest {

  @After
  public void closeWindows() throws Exception {
    // Disposing every window, dialogs included, stops showing() in the next test from finding this
    // test's leftovers.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  /**
   * Cards are told apart by the title of their TitledBorder, and only the selected card is
   * showing.
   */
  private static boolean cardShows(FirmwareDownloadFrame frame, String title) {
    return find(frame, JPanel.class, p -> p.getBorder() instanceof TitledBorder
        && title.equals(((TitledBorder) p.getBorder()).getTitle())).isShowing();
  }

  private static String aboutText() throws Exception {
    return find(waitFor(() -> showing(AboutDialog.class, w -> true)), JTextArea.class, t -> true).getText();
  }

  @Test
  public void startsWithTheSplashAndTheDownloadWindow() throws Exception {
    // Cleared so that start shows the About dialog as a splash, whose text is read below.
    System.clearProperty("NOSPLASH");
    FirmwareDownloadFrame frame = start();
    // The line naming the running Java varies with the JVM, so it is stripped before comparing.
    assertEquals("\n   Firmware Download Utility\n"
        + "   Version 1.01B March 11, 2011 , P/N 369365\n"
        + "   Copyright (C) 2005, 2011 Example Printers, Inc.\n"
        + "   All Rights Reserved\n", aboutText().replaceAll("   Using Java.*\n", ""));
    assertEquals("Firmware Download Utility", frame.getTitle());
    JComboBox types = (JComboBox) after(frame, "I/O Connection:");
    assertEquals(2, types.getItemCount());
    assertEquals("tcp/ip", types.getItemAt(0));
    assertEquals("device", types.getItemAt(1));
    assertTrue(cardShows(frame, "Tcp/ip Setup"));
    assertEquals(" Enter file to download", status(frame));
  }

  @Test
  public void choosingAnIoConnectionShowsItsSetup() throws Exception {
    System.setProperty("NOSPLASH", "true");
    FirmwareDownloadFrame frame = start();
    JComboBox types = (JComboBox) after(frame, "I/O Connection:");
    SwingUtilities.invokeAndWait(() -> types.setSelectedItem("device"));
    assertTrue(cardShows(frame, "Device Setup"));
    assertFalse(cardShows(frame, "Tcp/ip Setup"));
  }

  @Test
  public void aboutShowsTheProductAndClosesOnAClickEscapeOrEnter() throws Exception {
    System.setProperty("NOSPLASH", "true");
    FirmwareDownloadFrame frame = start();
    click(button(frame, "About"));
    assertTrue(aboutText().contains("   Version 1.01B "));
    AboutDialog about = showing(AboutDialog.class, w -> true);
    // A mouse press inside the dialog, here at (5, 5), is expected to close it.
    SwingUtilities.invokeLater(() -> about.dispatchEvent(
        new MouseEvent(about, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    waitFor(() -> !about.isShowing());

    // Enter on the About button opens the dialog as a click does, and Escape and Enter each close
    // it.
    for (int key : new int[] {KeyEvent.VK_ESCAPE, KeyEvent.VK_ENTER}) {
      press(button(frame, "About"), KeyEvent.VK_ENTER);
      AboutDialog keyed = waitFor(() -> showing(AboutDialog.class, w -> true));
      press(keyed, key);
      waitFor(() -> !keyed.isShowing());
    }
  }

  @Test
  public void helpShowsTheHelpText() throws Exception {
    System.setProperty("NOSPLASH", "true");
    FirmwareDownloadFrame frame = start();
    String help = new String(getClass().getResourceAsStream(
        "/com/dalvivik/fdutil/resources/fdu_help.txt").readAllBytes(), StandardCharsets.UTF_8);
    click(button(frame, "Help"));
    HelpDialog shown = waitFor(() -> showing(HelpDialog.class, w -> true));
    assertEquals(help, find(shown, JTextArea.class, t -> true).getText());
    assertFalse(find(shown, JTextArea.class, t -> true).isEditable());
    press(button(frame, "Help"), KeyEvent.VK_ENTER);
    // Enter on Help opens a HelpDialog other than the first one.
    waitFor(() -> showing(HelpDialog.class, w -> w != shown));
  }

  /** Started in a JVM of its own: opens the program and closes it the way args[0] names. */
  public static void main(String[] args) throws Exception {
    System.setProperty("NOSPLASH", "true");
    FirmwareDownloadFrame frame = start();
    if (args[0].equals("button")) {
      click(button(frame, "Close"));
    } else if (args[0].equals("enter")) {
      press(button(frame, "Close"), KeyEvent.VK_ENTER);
    } else {
      SwingUtilities.invokeLater(() -> frame.dispatchEvent(
          new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }
    // If closing has not ended the JVM within 20 s, exit status 3 makes the parent test fail.
    Thread.sleep(20000);
    System.exit(3);
  }

  @Test
  public void closeAndClosingTheWindowEndTheProgramWithStatusZero() throws Exception {
    for (String how : new String[] {"button", "enter", "window"}) {
      // The child runs the same java binary and class path as this JVM, with the way of closing as
      // args[0].
      Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), FduToolTest.class.getName(), how).inheritIO().start();
      // 60 s covers the child's start-up plus its 20 s fallback.
      assertTrue(how, program.waitFor(60, TimeUnit.SECONDS));
      assertEquals(how, 0, program.exitValue());
    }
  }
}
