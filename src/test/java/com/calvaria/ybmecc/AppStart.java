/*
 * launch resolves and builds the launcher activity, optionally with every requested permission
 * pre-granted. start then alternates real sleeps with idled main-looper time and switches to each
 * activity the current one starts. print walks the front window's view tree and, when a dialog is
 * showing, that dialog's tree too.
 */
package com.calvaria.ybmecc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app: launches the manifest's MAIN/LAUNCHER activity, runs the main
 * looper until a dialog waits on the user or a few seconds pass, following the activities the app
 * starts, then prints what is on screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    Activity activity = launch();
    // At most 50 rounds of 100 ms, about five seconds of looper time, ending early once a showing
    // dialog is found.
    for (int i = 0; i < 50 && !waitsOnUser(); i++) {
      // The real sleep lets background threads progress; the paused main looper only advances when
      // idled on the next line.
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // Started activities are built and set up in turn; an intent without an explicit component
      // is not followed.
      Intent next = shadowOf(activity).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        activity = Robolectric.buildActivity(
            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
      }
    }
    System.out.println("Activity in front: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
    print(activity.getWindow().getDecorView(), "  ");
    if (waitsOnUser()) {
      System.out.println("Dialog:");
      print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
    }
  }

  static Activity launch() throws Exception {
    // -Dstart.granted=true: the user granted the app's permissions on an earlier start.
    Application app = RuntimeEnvironment.getApplication();
    if (Boolean.getBoolean("start.granted")) {
      shadowOf(app).grantPermissions(app.getPackageManager()
          .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // Resolved from the merged manifest, so the run follows whichever activity the manifest
    // declares as launcher.
    String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
  }

  static boolean waitsOnUser() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only the most recent dialog is checked; an earlier one still showing behind it is not seen.
    return dialog != null && dialog.isShowing();
  }

  static void print(View view, String indent) {
    // Invisible and gone views are skipped together with their whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Text views with empty text fall through to the ViewGroup branch and, not being groups, print
    // nothing.
    if (view instanceof WebView) {
      System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      // Children get the same indent, so the output is a flat list rather than an indented tree.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent);
      }
    }
  }
}
