/*
 * Robolectric tests of the splash screen's start-up. The activity is built with a push URL extra
 * and its guide dialog is confirmed. The permission answer then decides whether the splash hands
 * off to MainActivity or just closes. runUntil pumps the main looper until a condition holds, and
 * UpdateCheckerTest reuses it.
 */
package com.calvaria.ybmecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.dialog.SizedDialog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ybmsisa.ybmecc.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  /** Runs the main looper, with the app's clock, until done or ten seconds have passed. */
  static void runUntil(BooleanSupplier done) throws InterruptedException {
    // 200 rounds of a 50 ms real sleep give about ten seconds of wall time. The sleep lets work on
    // other threads progress, and each idleFor advances the fake clock by 100 ms so delayed posts
    // run too.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    // The condition is checked again after the loop, so one that turns true in the last round
    // still passes.
    assertTrue("timed out", done.getAsBoolean());
  }

  @Before
  public void noVersionServer() {
    // Port 1 on the local host normally has no listener, so the update check gets no answer.
    // UpdateCheckerTest points this property at its own server instead.
    System.setProperty("update.url", "http://localhost:1/mobile/version/version_chk.asp");
  }

  SplashActivity startAndConfirmGuide() {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
        new Intent().putExtra("url", "https://www.study-site.example/push")).setup().get();
    Dialog guide = ShadowDialog.getLatestDialog();
    assertTrue(guide instanceof SizedDialog && guide.isShowing());
    // The guide is expected to be nine tenths of the decor view's width, within one pixel for
    // integer rounding; a 320-pixel decor gives 288.
    assertEquals(splash.getWindow().getDecorView().getWidth() * 9 / 10, guide.getWindow().getAttributes().width, 1);
    guide.findViewById(R.id.btn_confirm).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(guide.isShowing());
    // Confirming the guide must request exactly the activity's permissions array, in the same
    // order.
    assertArrayEquals(splash.permissions, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    return splash;
  }

  @Test
  public void allGrantedRunsTheUpdateCheckIntoMainActivity() throws Exception {
    SplashActivity splash = startAndConfirmGuide();
    // One result per requested permission; 0 is PackageManager.PERMISSION_GRANTED for each.
    splash.onRequestPermissionsResult(0, splash.permissions, new int[] {0, 0, 0, 0});

    // No version server answers, so the splash hands off to MainActivity with its extras.
    runUntil(() -> splash.isFinishing());
    Intent main = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertEquals("https://www.study-site.example/push", main.getStringExtra("url"));
    // getResult is read without waiting, so this relies on the token task being already complete.
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), MainActivity.token);
  }

  @Test
  public void aDeniedPermissionClosesTheSplash() throws Exception {
    NotificationManager notificationManager = (NotificationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // A channel with the splash's id exists before start-up, and the assertion below requires that
    // its name is still the test's own.
    notificationManager.createNotificationChannel(
        new NotificationChannel("ECC_channel", "kept", NotificationManager.IMPORTANCE_LOW));
    SplashActivity splash = startAndConfirmGuide();
    assertEquals("kept", notificationManager.getNotificationChannel("ECC_channel").getName());

    // Only the second result is -1 (PERMISSION_DENIED), yet that single denial finishes the splash
    // at once, without running the looper.
    splash.onRequestPermissionsResult(0, splash.permissions, new int[] {0, -1, 0, 0});
    assertTrue(splash.isFinishing());
    // Two seconds of fake time let any delayed hand-off run, so the check below shows none was
    // posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // The permission request stays the last activity the splash started: no MainActivity.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
  }
}
