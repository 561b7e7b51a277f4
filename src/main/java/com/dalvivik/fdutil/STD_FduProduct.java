package com.dalvivik.fdutil;

import com.dalvivik.product.AppContext;
import com.dalvivik.common.resource.ResourceStrings;
import java.text.DateFormat;
import java.util.Locale;

public class STD_FduProduct extends AppContext {
    /**
     * Loaded when the class is initialised, before any constructor runs.
     */
    static ResourceStrings resources = new ResourceStrings('e',"com.dalvivik.fdutil.resources.Fdu_tool");

  public STD_FduProduct() {
    productName = resources.getString("product");
    AppContext.featureFlags = AppContext.FLAG_NONE;
    version = "1.01B";
    releaseDate = "Mar 11, 2011";
    partNumber = "369365";
    splashImage = "/com/dalvivik/fdutil/images/Fdu_splash.jpg";
    aboutLines[0] =  productName;
    try {
      // The release date is parsed as US English and reformatted with the default locale's long
      // date format. If that throws, the message is printed and entries 1 and 2 keep their earlier
      // values.
      aboutLines[1] = "Version " + version +
                      " " + dateFormat.format(DateFormat.getDateInstance(DateFormat.LONG, Locale.US).parse(releaseDate))
                      + " , P/N " + partNumber;
      aboutLines[2] =  "Copyright (C) 2005, 2011 Example Printers, Inc.";
    }
    catch (Exception e) {
        System.out.println(e.getMessage());
    }
  }
}
