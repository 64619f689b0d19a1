/*
 * Splash screen that prepares notifications, asks for camera, audio and storage permissions, runs
 * the update check and then hands off to MainActivity. onCreate creates the notification channel,
 * requests a push token, and either shows the permission dialog or starts the check at once; the
 * system's permission answer continues through permissionCallback. startUpdateCheck runs
 * UpdateChecker on a background thread, and finishHandler, reached after splashDelay from the
 * update or dialog flow, opens MainActivity with this intent's extras and finishes the splash.
 */
package com.calvaria.ybmecc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.dialog.DismissListener;
import app.dialog.SizedDialog;
import app.dialog.TokenListener;
import app.update.StoreLauncher;
import app.update.UpdateChecker;

import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.ybmsisa.ybmecc.R;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

  public StoreLauncher storeLauncher;
  /**
   * Milliseconds between the end of the update flow and the switch to MainActivity; the
   * constructor sets it to 800.
   */
  public int splashDelay;
  /**
   * Created in onCreate on the main looper; NegativeButtonListener.next posts to it, so it must
   * not be used before onCreate.
   */
  public Handler delayHandler;
  /**
   * Non-null once a notice dialog is built; UpdateChecker's message 3 checks it to decide whether
   * to move on by itself.
   */
  public AlertDialog.Builder alertBuilder;
  public UpdateChecker.UpdateListener updateCallback;
  public String[] permissions = {
          "android.permission.CAMERA",
          "android.permission.RECORD_AUDIO",
          "android.permission.READ_EXTERNAL_STORAGE",
          "android.permission.WRITE_EXTERNAL_STORAGE",
  };
  /**
   * Copies this activity's extras, such as a url from a push notification, into the MainActivity
   * intent; the start is skipped if the splash is already finishing, but the splash is finished
   * either way.
   */
  public Handler finishHandler = new Handler() {
    @Override
    public void handleMessage(Message message) {
      Intent intent = new Intent(SplashActivity.this, MainActivity.class);
      intent.replaceExtras(SplashActivity.this.getIntent());
      if (!SplashActivity.this.isFinishing()) {
        SplashActivity.this.startActivity(intent);
      }
      SplashActivity.this.finish();
    }
  };
  /**
   * Any denied permission closes the splash; when all are granted the update check starts.
   */
  public PermissionListener permissionCallback = new PermissionListener()
  {
    @Override
    public void onPermissionGranted()
    {
      SplashActivity.proceedAfterPermissions(SplashActivity.this);
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions)
    {
      SplashActivity.this.finish();
    }
  };

  public SplashActivity() {
    this.splashDelay = 800;
    this.updateCallback = new SplashUpdateCallback(this);
  }

  /**
   * The handler is created here on the calling main thread before the thread starts, so parse
   * results arrive on the main looper.
   */
  public final void startUpdateCheck() {
    UpdateChecker updateChecker = new UpdateChecker(this, this.updateCallback);
    updateChecker.storeName = "0000";
    updateChecker.appId = "0020";
    updateChecker.handler = updateChecker.new NoticeHandler();
    updateChecker.thread = new Thread(updateChecker.fetchTask);
    updateChecker.thread.start();
    storeLauncher = new StoreLauncher(this, "com.example.sampleapp");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    // Channels exist only from Android O; the id matches the one the messaging service posts to,
    // and an existing channel is left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final String id = "ECC_channel";
      final NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager.getNotificationChannel(id) == null) {
        NotificationChannel notificationChannel = new NotificationChannel(
                id, "Example App 알림", NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription("Example App 알림 메세지");

        // 디바이스 알림 등이 켜져있을 때 LED 색상
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);

        // 잠금 화면에서의 알림 가시화 설정
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // 알림시 진동 설정
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});

        notificationManager.createNotificationChannel(notificationChannel);
      }
    }

    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
            new TokenListener(this));
    this.delayHandler = new Handler(Looper.myLooper());
    // True if at least one of the four permissions is missing.
    boolean anyNotGranted = false;
    for (String permission : this.permissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        anyNotGranted = true;
      }
    }
    if (anyNotGranted) {
      Rect rect = new Rect();
      getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
      // The dialog takes 90% of the visible width and 91% of the height: a 1080 by 2000 frame
      // gives 972 by 1820.
      int mw = (int) (0.9F * rect.width());
      int mh = (int) (rect.height() * 0.91F);
      Dialog permissionDialog = new SizedDialog(this, mw, mh);
      permissionDialog.setOnDismissListener(new DismissListener(this));
      permissionDialog.show();
    }
    else {
      startUpdateCheck();
    }
  }

  /**
   * The system's answer to the permissions asked by DismissListener goes to permissionCallback.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Collects every permission whose result is not granted; an empty result array counts as all
    // granted.
    List<String> deniedPermissions = new ArrayList<String>();
    for (int i = 0; i < grantResults.length; i++) {
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        deniedPermissions.add(permissions[i]);
      }
    }
    if (deniedPermissions.isEmpty()) {
      permissionCallback.onPermissionGranted();
    } else {
      permissionCallback.onPermissionDenied(deniedPermissions);
    }
  }

  public static void proceedAfterPermissions(SplashActivity activity) {
      activity.startUpdateCheck();
  }
}
