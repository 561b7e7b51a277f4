/*
 * Picks the application's product context at startup and, for a product with an expiry time,
 * schedules escalating expiry warnings that end in termination. The constructor records package
 * prefixes and candidate class names in static fields, loads the resource strings, then
 * instantiates the first candidate class that loads; if none does, it falls back to a half-hour
 * time-limited product. All fields are static, so each new instance replaces what earlier ones
 * set.
 */
package com.dalvivik.product;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

import com.dalvivik.common.resource.ResourceStrings;

/**
 * Provide runtime demonstration version limits.
 */
abstract public class DemoLimiter {
  protected static String productPackage = "com.dalvivik.pma.products.";
  public static String resourcePackage = "com.dalvivik.pma.resources.";
  public static String imagePackage = "com.dalvivik.pma.images.";
  protected static ResourceStrings resources;
  protected static AppContext activeProduct = null;
  protected static String[] productClasses;

  public DemoLimiter(String classAddress, String[] classAddresses) {
    this(DemoLimiter.resourcePackage, classAddress, classAddresses, DemoLimiter.productPackage);
  }

  public DemoLimiter(String classAddress, String[] classAddresses, String packagePref) {
    this(DemoLimiter.resourcePackage, classAddress, classAddresses, packagePref);
  }

  /**
   * Resources must load before the fallback product is built, since its constructor reads the
   * product name from them; a load failure prints the exception and exits with status 1.
   */
  public DemoLimiter(String rPackageName, String classAddress, String[] classAddresses, String packagePref) {
    DemoLimiter.productClasses = classAddresses;
    DemoLimiter.productPackage = packagePref;
    DemoLimiter.resourcePackage = rPackageName;
    try {
      DemoLimiter.resources = new ResourceStrings('e', rPackageName + classAddress);
    }
    catch (Exception e) {
      System.out.println(e);
      System.exit(1);
    }
    for (int i = 0; i < classAddresses.length; i++) {
      try {
        // Each name is appended to the package prefix; any exception, including a class that is
        // missing or not an AppContext, moves on to the next name.
        DemoLimiter.activeProduct =
            (AppContext) Class.forName(packagePref + classAddresses[i]).newInstance();
        break;
      }
      catch (Exception e) {
        // try the next candidate product class
      }
    }
    if (DemoLimiter.activeProduct == null) {
      DemoLimiter.activeProduct = new TimeLimitedProduct();
    }
    // Only a product with a positive expiry time gets warnings, as the fallback does.
    if (DemoLimiter.activeProduct.expiryTime > 0) {
      scheduleWarnings();
    }
  }

  void scheduleWarnings() {
    Timer expiryClock = new Timer();
    // The first check runs after 10 seconds, then every 30 seconds. Each run rereads the deadline;
    // before it passes nothing happens, and after it each run advances the stage, with dialogs at
    // stages 0, 1 and 3 and terminate called from stage 4 on.
    expiryClock.schedule(new TimerTask() {
      int stage = 0;
      long deadline;
      public void run() {
        deadline = (DemoLimiter.activeProduct.getExpiryTime());
        if (System.currentTimeMillis() >= deadline) {
          if (stage == 0) {
            JOptionPane.showMessageDialog(null,
                "This application has exceed its demonstration period.\n" +
                "Please save all your files or you will lose your work.\n",
                "Demonstration Period Has Expired!", JOptionPane.ERROR_MESSAGE);
          }
          else if (stage == 1) {
            JOptionPane.showMessageDialog(null,
                "This program will close in one minute.\n" +
                "Please save all your files or " +
                "you will lose your work.\n ",
                "Demonstration Period Has Expired!", JOptionPane.ERROR_MESSAGE);
          }
          else if (stage == 3) {
            JOptionPane.showMessageDialog(null,
                "Closing now!\n" + "Call Example Printers for more information on getting a released version.\n",
                "Demonstration Period Has Expired!", JOptionPane.ERROR_MESSAGE);
          }
          else if (stage >= 4) {
            terminate();
          }
          ++stage;
        }
      }
    }, 10 * 1000, 30 * 1000);
  }

  public AppContext getProduct() {
    return DemoLimiter.activeProduct;
  }

  /* Over-ridable mechanism for closing this app.*/
  protected void terminate() {
    System.exit(2);
  }

  /**
   * Fallback product used when no product class could be loaded;
   * it expires half an hour after creation.
   */
  private class TimeLimitedProduct
      extends AppContext {
    public TimeLimitedProduct() {
      AppContext.productName = DemoLimiter.resources.getString("product");
      this.expiryTime = System.currentTimeMillis() +
          1800 * 1000; // milliseconds in half hour
      AppContext.aboutLines[0] =  AppContext.productName;
      AppContext.aboutLines[1] = "Time limited demo version";
      splashImage = "/com/dalvivik/pma/images/gpiomgr_splash.jpg";
      iconPath = "/com/dalvivik/pma/images/frameicon.gif";
    }
  }

}
