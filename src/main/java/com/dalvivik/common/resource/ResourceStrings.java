package com.dalvivik.common.resource;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The strings of a resource bundle in one language, named by its letter ('e' is English).
 */
public class ResourceStrings {

  private ResourceBundle bundle;

  public ResourceStrings(char language, String bundleName) {
    bundle = ResourceBundle.getBundle(bundleName,
                                      language == 'e' ? Locale.ENGLISH : Locale.getDefault());
  }

  public String getString(String key) {
    return bundle.getString(key);
  }
}
