/*
 * Checks that AppStart.launch, which resolves the manifest's MAIN/LAUNCHER entry, builds a
 * SplashActivity.
 */
package com.calvaria.ybmecc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void launcherActivityStartsFromTheManifest() throws Exception {
    assertTrue(AppStart.launch() instanceof SplashActivity);
  }
}
