package com.dalvivik.fdutil;

import java.io.File;

import com.dalvivik.product.DemoLimiter;

/**
 * Starts the Firmware Download Utility with the product DemoLimiter picks. An optional first
 * argument names a firmware file to load.
 */
public class FduTool extends DemoLimiter {

  public FduTool() {
    super("com.dalvivik.fdutil.resources.", "Fdu_tool", new String[] {"STD_FduProduct"},
          "com.dalvivik.fdutil.");
  }

  public static void main(String[] args) {
    FirmwareDownloadFrame frame = new FirmwareDownloadFrame(new FduTool().getProduct());
    frame.setVisible(true);
    if (args.length > 0) {
      frame.loadFile(new File(args[0]));
    }
    frame.showAboutDialog(true);
  }
}
