/*
 * Receives push messages and new tokens. onMessageReceived turns a data message into a
 * notification whose tap opens SplashActivity when the app is in the background or the screen is
 * locked, and MainActivity otherwise, passing the url along; onNewToken saves each new token to
 * preferences.
 */
package com.calvaria.ybmecc.fcm;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvaria.ybmecc.MainActivity;
import com.calvaria.ybmecc.SplashActivity;
import com.ybmsisa.ybmecc.R;

public class YBMFirebaseMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // 푸쉬 메시지를 수신하였을 때 동작하는 함수입니다.
    int notifyId = (int) System.currentTimeMillis();

    // Keys other than title, body and url are ignored; missing ones stay empty strings.
    String title = "", body = "", url = "";
    for (String key : remoteMessage.getData().keySet()) {
      String keyValue = remoteMessage.getData().get(key);
      switch (key) {
        case "title":
          title = keyValue;
          break;
        case "body":
          body = keyValue;
          break;
        case "url":
          url = keyValue;
          break;
      }
    }

    Context context = getApplicationContext();
    ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();

    ActivityManager.getMyMemoryState(appProcessInfo);
    Intent intent;
    if (
            appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
                            .inKeyguardRestrictedInputMode() ) {
      // The splash goes through the update check and hands its extras on via finishHandler, so the
      // url still reaches MainActivity.
      intent = new Intent(getApplicationContext(), SplashActivity.class);
    }
    else {
      intent = new Intent(getApplicationContext(), MainActivity.class);
    }
    intent.putExtra("url", url);

    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "ECC_channel");
    // Before Android O there are no channels, so sound and vibration are set on the notification
    // itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    }
    notificationBuilder.setSmallIcon(R.drawable.ecc_icon)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(notifyId, notificationBuilder.build());
  }

  @Override
  public void onNewToken(String refreshedToken) {
    // SharedPreferences 설정
    SharedPreferences pref = this.getSharedPreferences("push_token", MODE_PRIVATE);
    SharedPreferences.Editor edit = pref.edit();
    edit.putString("token", refreshedToken);
    // commit writes the token synchronously, before this method returns.
    edit.commit();
  }
}
