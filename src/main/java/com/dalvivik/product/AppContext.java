/*
 * Holds product identity and about-box text, mostly in static fields that subclass constructors
 * overwrite, so every instance reports whatever the most recently constructed subclass wrote. Only
 * the expiry time and status flags belong to each instance. The has-methods test bit masks against
 * the flag fields.
 */
package com.dalvivik.product;

import java.text.DateFormat;

public abstract class AppContext {
  public static final int FLAG_NONE = 0;
  public static final int FLAG_ONE = 1;
  public static final int FLAG_TWO = 2;
  public static final int FLAG_FOUR = 4;
  public static final int FLAG_EIGHT = 8;
  public static final int FLAG_SIXTEEN = 16;
  
  /**
   * Long date style in the default locale; subclasses use it to reformat release dates for the
   * about text.
   */
  protected static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
  protected static int featureFlags = AppContext.FLAG_NONE;
  protected static int mode = AppContext.FLAG_NONE;
  protected static String productName = null;
  protected static String partNumber = "xxxxxx";
  protected static String version = "1.00A";
  protected static String releaseDate = null;
  protected long expiryTime = 0;
  /**
   * The first two entries stay null until a subclass fills them; the about window skips null
   * entries.
   */
  protected static String[] aboutLines = {
                            null,
                            null,
                            "Copyright (C) 2005 Example Printers, Inc.",
                            "All Rights Reserved",
                            "Using Java version " + System.getProperty("java.version") +
                            " on " + System.getProperty("os.name") +
                            " " + System.getProperty("os.version") +
                            " " + System.getProperty("os.arch")
                            };
  protected static String iconPath = null;
  protected static String splashImage = null;
  protected static int extraFlags;
  public static final int FLAG_TRY = 1;
  public static final int FLAG_VOID = 2;
  protected int statusFlags = 0;

  public AppContext() {
  }

  public String getProductName() {
    return productName;
  }

  public String getPartNumber() {
    return partNumber;
  }

  public String getVersion() {
    return version;
  }

  public String getReleaseDate() {
    return releaseDate;
  }
  
  /**
   * Get expiry times if set....
   * @return >0 if expiry time set, otherwise 0.
   */
  public long getExpiryTime(){
    return expiryTime;
  }

  public String[] getAboutLines() {
    // Returns the shared static array itself, so writes to it are seen by every caller.
    return aboutLines;
  }

  public String getSplashImage() {
    return splashImage;
  }

  public String getIconPath() {
    return iconPath;
  }

  /**
   * Whether all of the given feature bits are set.
   */
  public boolean hasFeature(int type) {
    // True only when every bit in the mask is set: with flags 6, a mask of 2 gives true and a mask
    // of 3 gives false because 6 & 3 is 2; a mask of 0 is always true.
    return (AppContext.featureFlags & type) == type;
  }

  public int getMode() {
    return mode;
  }
  
  /**
   * Whether all of the given extra flag bits are set.
   */
  public boolean hasExtraFeature(int type) {
    return (AppContext.extraFlags & type) == type;
  }
  
  public boolean hasStatusFlag(int type) {
    return (statusFlags & type) == type;
  }
  
  
  /**
   * Convenience method.
   */
  public String toString() {
    return productName + " - Version: " + version + " P/N: " + partNumber;
  }
}
