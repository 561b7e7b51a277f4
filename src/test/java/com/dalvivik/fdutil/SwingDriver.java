package com.dalvivik.fdutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program as its main class does and drives its windows as a user would.
 */
public class SwingDriver {

  public static FirmwareDownloadFrame start(String... args) throws Exception {
    FduTool.main(args);
    return waitFor(() -> showing(FirmwareDownloadFrame.class, w -> true));
  }

  public static <T extends Window> T showing(Class<T> type, Predicate<T> test) {
    for (Window w : Window.getWindows()) {
      if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
        return type.cast(w);
      }
    }
    return null;
  }

  /** Waits up to 20 seconds for the probe to give something other than null or false. */
  public static <T> T waitFor(Callable<T> probe) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      T value = probe.call();
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting");
  }

  /** The first component of the type under root, depth first, that passes the test. */
  public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && test.test(type.cast(c))) {
        return type.cast(c);
      }
      T found = c instanceof Container ? find((Container) c, type, test) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  public static JButton button(Container root, String text) {
    return find(root, JButton.class, b -> text.equals(b.getText()));
  }

  /** The component that follows the label with this text, as a field follows its label. */
  public static Component after(Container root, String label) {
    JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
    Container parent = l.getParent();
    return parent.getComponent(Arrays.asList(parent.getComponents()).indexOf(l) + 1);
  }

  public static void click(JButton b) {
    SwingUtilities.invokeLater(b::doClick);
  }

  public static void press(Component c, int keyCode) {
    SwingUtilities.invokeLater(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
  }

  /** Answers the dialog with this title by its button, once it shows. */
  public static void answer(String title, String buttonText) throws Exception {
    click(button(waitFor(() -> showing(JDialog.class, d -> title.equals(d.getTitle()))), buttonText));
  }

  public static String status(Container frame) {
    return ((JLabel) after(frame, "Status:")).getText();
  }

  public static void waitForStatus(Container frame, String expected) throws Exception {
    try {
      waitFor(() -> expected.equals(status(frame)));
    } catch (AssertionError e) {
      throw new AssertionError("status: expected <" + expected + "> but was <" + status(frame) + ">");
    }
  }
}
