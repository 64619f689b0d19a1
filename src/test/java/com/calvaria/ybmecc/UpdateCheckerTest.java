/*
 * Runs the splash's update check against a local version server started as a separate JVM, and
 * checks which dialog, toast or next activity each answer leads to. The server parses a temporary
 * XML file on every request, so each test writes its own records through startGranted before
 * building the activity. startGranted also points the update URL property at the server.
 * noticeShown and versionComparison call UpdateChecker's parsing and its Version class directly,
 * without the server. The server is started once for the whole class and stopped after it.
 */
package com.calvaria.ybmecc;

import static com.calvaria.ybmecc.SplashActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.update.UpdateChecker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against the version server replacement, stubs/VersionServer.java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
  static File data;
  static Process server;
  static String serverUrl;

  @BeforeClass
  public static void startServer() throws Exception {
    data = File.createTempFile("versions", ".xml");
    // Port 0 lets the OS pick a free port. The JDK launcher runs the single source file directly,
    // and error output is merged so the first line read below is always the server's own.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VersionServer.java", "0",
        data.getPath()).redirectErrorStream(true).start();
    serverUrl = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replaceAll(".* at ", "");
  }

  @AfterClass
  public static void stopServer() {
    // Killing the server process comes first, then the temporary data file is removed.
    server.destroy();
    data.delete();
  }

  static String record(String appid, String osverMin, String appver, String... notices) {
    // The server matches appid, store and platform against the query, so any attribute that
    // differs from the app's request gets a 404. Each notice id becomes a noti_info whose message
    // is "notice " plus the id; id 0005 gives "notice 0005".
    StringBuilder xml = new StringBuilder("<app appid='" + appid + "' store='0000' platform='0003'><osver_min>"
        + osverMin + "</osver_min><appver>" + appver + "</appver>");
    for (String notice : notices) {
      xml.append("<noti_info><noticeid>").append(notice).append("</noticeid><message>notice ").append(notice)
          .append("</message></noti_info>");
    }
    return xml.append("</app>").toString();
  }

  static SplashActivity startGranted(String... records) throws Exception {
    // The file is written before the activity starts, so the first request already sees these
    // records.
    Files.write(data.toPath(), ("<apps>" + String.join("", records) + "</apps>").getBytes(StandardCharsets.UTF_8));
    System.setProperty("update.url", serverUrl);
    // The permissions are granted up front, read from a throwaway SplashActivity's field, so the
    // splash reaches the update check without any permission answer.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new SplashActivity().permissions);
    return Robolectric.buildActivity(SplashActivity.class).setup().get();
  }

  @Test
  public void requiredUpdateNoticeOpensTheStore() throws Exception {
    // Server version 1.10 is above the app's, so notice 0005 is shown rather than 0002. Its
    // positive button opens the store link and finishes the splash.
    SplashActivity splash = startGranted(record("0020", "23", "1.10", "0002", "0005"));
    runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("notice 0005", shadowOf(dialog).getMessage().toString());
    assertEquals("취소", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent store = shadowOf(splash).getNextStartedActivity();
    assertEquals("market://details?id=com.example.sampleapp", store.getDataString());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void plainNoticeGoesOnToMainActivity() throws Exception {
    // Version 1.0 is not above the app's, so only plain notice 0002 is shown, and confirming it
    // continues to MainActivity.
    SplashActivity splash = startGranted(record("0020", "23", "1.0", "0002"));
    runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    runUntil(() -> splash.isFinishing());
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void unknownAppGoesOnToMainActivity() throws Exception {
    // appid 0021 matches no request from the app, so the server answers 404 and the splash moves
    // on without any dialog.
    SplashActivity splash = startGranted(record("0021", "23", "1.10", "0004"));
    runUntil(() -> splash.isFinishing());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void tooOldOsToastsAndGoesOn() throws Exception {
    // An osver_min of 99 is above the OS level the test runs on, so the check only toasts and
    // moves on. No dialog appears even though version 1.10 and notice 0005 would otherwise prompt.
    SplashActivity splash = startGranted(record("0020", "99", "1.10", "0005"));
    runUntil(() -> splash.isFinishing());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("최신버전의 운영체제를 사용하셔야 모든 기능을 사용하실 수 있습니다.", ShadowToast.getTextOfLatestToast());
  }

  /** Parses a version answer as the check does, and gives the notice it would show. */
  static String noticeShown(String xml) throws Exception {
    // The checker is built with a null second argument and given a main-looper handler by hand,
    // which is enough to call parseVersionDocument directly. notices stays null when nothing would
    // be shown; otherwise its first entry is the one displayed.
    UpdateChecker checker = new UpdateChecker(RuntimeEnvironment.getApplication(), null);
    checker.handler = new Handler(Looper.getMainLooper());
    checker.parseVersionDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    return checker.notices == null ? null : checker.notices.get(0);
  }

  @Test
  public void noticeRules() throws Exception {
    // Priority order, and the update prompts only when the server's version is above the app's 1.0.
    assertEquals("0004", noticeShown(record("0020", "", "1", "0002", "0003", "0004", "0005")));
    // Version 2 is above 1.0, so update notice 0006 is kept and outranks 0002.
    assertEquals("0006", noticeShown(record("0020", "", "2", "0002", "0006")));
    // 1.0.0 compares equal to 1.0, so 0006 is dropped and 0002 is shown even though it is listed
    // second.
    assertEquals("0002", noticeShown(record("0020", "", "1.0.0", "0006", "0002")));
  }

  @Test
  public void versionComparison() {
    UpdateChecker checker = new UpdateChecker(RuntimeEnvironment.getApplication(), null);
    // Version is an inner class, so it is made through a checker. Parts compare as numbers, not
    // text: 2 is below 10, so 1.2 is below 1.10.
    assertEquals(-1, checker.new Version("1.2").compareTo(checker.new Version("1.10")));
    // Missing parts count as zero, so 1 equals 1.0 under equals as well as compareTo.
    assertEquals(checker.new Version("1"), checker.new Version("1.0"));
    try {
      // A non-numeric part must be rejected with IllegalArgumentException.
      checker.new Version("1.x");
      throw new AssertionError("accepted a bad version");
    } catch (IllegalArgumentException expected) {
    }
  }
}
