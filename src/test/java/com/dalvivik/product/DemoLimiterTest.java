/*
 * Asks DemoLimiter for a product it cannot find and checks the fallback. That fallback is a
 * time-limited demo of the Firmware Download Utility that expires half an hour out. Once the
 * expiry time has passed, a warning dialog shows.
 */
package com.dalvivik.product;

import static com.dalvivik.fdutil.SwingDriver.*;
import static org.junit.Assert.*;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

public class DemoLimiterTest {

  @Test
  public void fallsBackToTheTimeLimitedDemoAndWarnsWhenItExpires() throws Exception {
    DemoLimiter limiter = new DemoLimiter("com.dalvivik.fdutil.resources.", "Fdu_tool",
        new String[] {"NoSuchProduct"}, "com.dalvivik.fdutil.") {
      protected void terminate() {
      }
    };
    AppContext demo = limiter.getProduct();
    assertEquals("Firmware Download Utility", demo.getProductName());
    assertEquals("Time limited demo version", demo.getAboutLines()[1]);
    long left = demo.getExpiryTime() - System.currentTimeMillis();
    // Between 29 and 30 minutes, allowing for the time construction took.
    assertTrue(left > 29 * 60 * 1000 && left <= 30 * 60 * 1000);

    demo.expiryTime = System.currentTimeMillis();  // the half hour has passed
    JDialog warning = waitFor(() -> showing(JDialog.class,
        d -> "Demonstration Period Has Expired!".equals(d.getTitle())));
    String message = (String) find(warning, JOptionPane.class, p -> true).getMessage();
    assertTrue(message.startsWith("This application has exceed its demonstration period."));
    // Pushed far out before OK, so the warning does not come back.
    demo.expiryTime = Long.MAX_VALUE;
    click(button(warning, "OK"));
  }
}
