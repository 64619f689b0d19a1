/*
 * Checks the push service in two ways. A data message must become an auto-cancelling notification
 * on ECC_channel whose tap target depends on whether the app is in the foreground. A new token
 * must be saved to shared preferences. appImportance fakes this process's importance through the
 * shadowed ActivityManager, and opens reads the intent saved in a notification's PendingIntent.
 */
package com.calvaria.ybmecc.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.calvaria.ybmecc.MainActivity;
import com.calvaria.ybmecc.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YBMFirebaseMessagingServiceTest {

  static void appImportance(Context context, int importance) {
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    // The entry carries this process's pid so a lookup of the app's own process finds it.
    // setProcesses replaces the whole list on each call.
    process.pid = Process.myPid();
    process.importance = importance;
    shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(process));
  }

  static Intent opens(Notification notification) {
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  @Test
  public void messagesBecomeNotificationsThatOpenTheirUrl() throws InterruptedException {
    YBMFirebaseMessagingService service = Robolectric.buildService(YBMFirebaseMessagingService.class).create().get();
    Map<String, String> data = new HashMap<>();
    data.put("title", "새 학습");
    data.put("body", "오늘의 학습이 준비되었습니다.");
    data.put("url", "https://www.study-site.example/push");

    // Cached importance makes the first message a background one, which must open SplashActivity
    // with the url. The foreground one, sent without url, must open MainActivity.
    appImportance(service, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    service.onMessageReceived(new RemoteMessage(data));
    Thread.sleep(5); // the notification id is the clock's millisecond
    appImportance(service, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    data.remove("url");
    service.onMessageReceived(new RemoteMessage(data));

    List<Notification> notifications = shadowOf((NotificationManager)
        service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    // Sorting by post time puts the background message first; the sleep above keeps the two times
    // apart.
    notifications.sort(Comparator.comparingLong(notification -> notification.when));
    assertEquals(2, notifications.size());
    Notification background = notifications.get(0);
    assertEquals("ECC_channel", background.getChannelId());
    assertEquals("새 학습", background.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The body is read from EXTRA_BIG_TEXT, so the notification must use a big-text style.
    assertEquals("오늘의 학습이 준비되었습니다.", background.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(Notification.FLAG_AUTO_CANCEL, background.flags & Notification.FLAG_AUTO_CANCEL);
    assertEquals(SplashActivity.class.getName(), opens(background).getComponent().getClassName());
    assertEquals("https://www.study-site.example/push", opens(background).getStringExtra("url"));
    assertEquals(MainActivity.class.getName(), opens(notifications.get(1)).getComponent().getClassName());
    // With the url key removed, the intent still carries the extra, as an empty string.
    assertEquals("", opens(notifications.get(1)).getStringExtra("url"));
  }

  @Test
  public void newTokenIsStored() {
    YBMFirebaseMessagingService service = Robolectric.buildService(YBMFirebaseMessagingService.class).create().get();
    // The token must land under key "token" in the private "push_token" preferences.
    service.onNewToken("token-2");
    assertEquals("token-2", service.getSharedPreferences("push_token", Context.MODE_PRIVATE).getString("token", null));
  }
}
