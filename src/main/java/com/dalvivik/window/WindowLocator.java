package com.dalvivik.window;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Collection of static methods to assist in centering windows.
 *
 */
public class WindowLocator {

  /**
   * Read once when the class loads, so later resolution changes are not seen here;
   * centerOnComponent queries the toolkit again on each call.
   */
  public static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

  /**
   * Place a floating window on top of a frame. The window is sized to a default size
   * based on the current desktop resolution.
   */
  public static void placeWindow(Frame f, Window w) {
    // Size first, because centering works from the window's current size.
    setDefaultSize(w);
    centerOnFrame(f, w);
  }

  private static void setDefaultSize(Window w) {
    // on screens at least 800 pixels wide use a fixed size of 640 by 400
    if (WindowLocator.screenSize.width >= 800) {
      w.setSize(640, 400);
    } else {
      // otherwise fill the screen, leaving a small margin
      w.setSize(
        WindowLocator.screenSize.width - 10,
        WindowLocator.screenSize.height - 10);
    }
  }

  /**
   * Place a window horizontally centered on the screen, a quarter of the way down,
   * resizing it to the default size first if it does not fit on the screen.
   */
  public  static void centerOnScreen(Window w) {
    Dimension wSize = w.getSize();
    // constrain to fit on screen
    if (wSize.width > WindowLocator.screenSize.width || wSize.height > WindowLocator.screenSize.height){
      // A window larger than the screen in either direction is reset to the default size before
      // being placed.
      setDefaultSize(w);
      wSize = w.getSize();
    }
    w.setLocation(WindowLocator.locationFor(wSize));
  }

 
  /**
   * Compute the location of a window relative to the point at half the screen width
   * and a quarter of the screen height.
   * @param windowSize size of the window, or null for the reference point itself
   * @return the reference point shifted left by half the width and up by a quarter of the height
   */
  public static Point locationFor(Dimension windowSize) {
    // Example: on a 1280x1024 screen the reference point is (640, 256), and a 640x400 window is
    // placed at (320, 156).
    Point location = new Point(WindowLocator.screenSize.width / 2,
                               WindowLocator.screenSize.height / 4);
    if (windowSize == null) {
      return location;
    }
    else {
      return new Point(location.x - (windowSize.width / 2),
                       location.y - (windowSize.height / 4));
    }
  }


  /**
   * Center a window over a frame.
   */
  public static void centerOnFrame(Frame f, Window w){
      WindowLocator.centerOnComponent(f, w);
  }

  /**
   * Center a window over a container, keeping the window on screen.
   */
  public static void centerOnComponent(Container c, Window w){
    Point mainLoc = c.getLocation();
    Dimension mainSize = c.getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // adjust coordinates if dialog is off screen
    Dimension wSize = w.getSize();
    // Example: a frame at (100, 50) sized 800x600 and a 640x400 window give (180, 150).
    int newXPos = mainLoc.x + (mainSize.width / 2) - (wSize.width / 2);
    int newYPos = mainLoc.y + (mainSize.height / 2) - (wSize.height / 2);
        // Negative positions go to 0; otherwise the window is pulled back so its right or bottom
        // edge fits. When the first test applies, the second is skipped.
        if (newXPos < 0){
          newXPos = 0;
        }
        else if (newXPos + wSize.width > screenSize.width){
          newXPos = screenSize.width - wSize.width;
        }
        if (newYPos < 0){
          newYPos = 0;
        }
        else if (newYPos + wSize.height > screenSize.height){
          newYPos = screenSize.height - wSize.height;
        }
    // center on passed in container
    w.setLocation(newXPos, newYPos);
  }

  /**
   * Enable or disable a container and all containers nested in it.
   */
  public static void setEnabledRecursive(Container c, boolean enabled){
    c.setEnabled(enabled);
    Component[] components = c.getComponents();
    for (int i = 0; i < components.length;i++){
      // Only Container children are recursed into, and children that are not Containers are left
      // unchanged.
      if (components[i] instanceof Container){
        setEnabledRecursive((Container)components[i], enabled);
      }
    }
  }
}
