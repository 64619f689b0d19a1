/*
 * Carries the splash activity as an UpdateListener so update handlers and dialog button listeners
 * can reach its fields.
 */
package com.calvaria.ybmecc;

import app.update.UpdateChecker;

public class SplashUpdateCallback implements UpdateChecker.UpdateListener {
  public final SplashActivity activity;
  
  public SplashUpdateCallback(SplashActivity activity) {
    this.activity = activity;
  }
  
}
