/*
 * Checks WindowLocator's placement with real AWT windows. placeWindow sizes the window to 640 by
 * 400 and centres it over the frame, kept on the screen. centerOnScreen shrinks an oversize window
 * to the same size, and setEnabledRecursive walks containers.
 */
package com.dalvivik.window;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JButton;

import org.junit.Test;

public class WindowLocatorTest {

  private final Dimension screen = WindowLocator.screenSize;

  private Point placeOver(int x, int y, int width, int height) {
    Frame frame = new Frame();
    frame.setBounds(x, y, width, height);
    Window window = new Window(frame);
    WindowLocator.placeWindow(frame, window);
    assertEquals(new Dimension(640, 400), window.getSize());
    return window.getLocation();
  }

  @Test
  public void placesAWindowOverTheFrameAndKeepsItOnTheScreen() {
    assumeTrue(screen.width >= 800 && screen.height >= 600);
    // (800 − 640) / 2 + 100 = 180 and (600 − 400) / 2 + 50 = 150.
    assertEquals(new Point(180, 150), placeOver(100, 50, 800, 600));
    // Centred over this frame the window would start at (−620, −500), so it is pulled to (0, 0).
    assertEquals(new Point(0, 0), placeOver(-400, -400, 200, 200));
    assertEquals(new Point(screen.width - 640, screen.height - 400),
                 placeOver(screen.width - 100, screen.height - 100, 200, 200));
  }

  @Test
  public void centerOnScreenShrinksAWindowTooLargeForTheScreen() {
    assumeTrue(screen.width >= 800);
    Window window = new Window(new Frame());
    window.setSize(screen.width + 1, 100);
    WindowLocator.centerOnScreen(window);
    assertEquals(new Dimension(640, 400), window.getSize());
    // On a 1920 by 1080 screen this is (640, 170): centred across, with its top at a quarter of
    // the height less 100.
    assertEquals(new Point(screen.width / 2 - 320, screen.height / 4 - 100), window.getLocation());
  }

  @Test
  public void setEnabledRecursiveReachesNestedContainersOnly() {
    Panel outer = new Panel();
    Panel inner = new Panel();
    JButton button = new JButton();
    Label label = new Label();
    inner.add(button);
    outer.add(inner);
    outer.add(label);
    WindowLocator.setEnabledRecursive(outer, false);
    assertFalse(outer.isEnabled() || inner.isEnabled() || button.isEnabled());
    // Label is an AWT Component but not a Container, so it keeps its state. JButton is a Swing
    // Container, so it is switched with the panels.
    assertTrue(label.isEnabled());
    WindowLocator.setEnabledRecursive(outer, true);
    assertTrue(outer.isEnabled() && inner.isEnabled() && button.isEnabled());
  }
}
