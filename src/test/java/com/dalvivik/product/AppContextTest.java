/*
 * Sets the three protected flag fields of an anonymous AppContext in an instance initializer. It
 * checks that each query is true only when every bit asked for is set in its own field.
 */
package com.dalvivik.product;

import static org.junit.Assert.*;

import org.junit.Test;

public class AppContextTest {

  @Test
  public void flagChecksNeedEveryBitAsked() {
    AppContext product = new AppContext() {
      {
        featureFlags = FLAG_TWO | FLAG_FOUR;
        extraFlags = FLAG_TRY;
        statusFlags = FLAG_VOID;
      }
    };
    assertTrue(product.hasFeature(AppContext.FLAG_TWO));
    assertTrue(product.hasFeature(AppContext.FLAG_TWO | AppContext.FLAG_FOUR));
    // FLAG_EIGHT is not set, so FLAG_TWO alone is not enough.
    assertFalse(product.hasFeature(AppContext.FLAG_TWO | AppContext.FLAG_EIGHT));
    assertTrue(product.hasFeature(AppContext.FLAG_NONE));
    assertTrue(product.hasExtraFeature(AppContext.FLAG_TRY));
    assertFalse(product.hasExtraFeature(AppContext.FLAG_TRY | AppContext.FLAG_VOID));
    assertTrue(product.hasStatusFlag(AppContext.FLAG_VOID));
    assertFalse(product.hasStatusFlag(AppContext.FLAG_TRY));
  }
}
