// Stand-in for Firebase Cloud Messaging's entry point (not served by any registry here): no push
// server is reached; getToken() answers a registration token made once for this app process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();
  private final String token = UUID.randomUUID().toString();

  public static FirebaseMessaging getInstance() {
    return instance;
  }

  public Task<String> getToken() {
    // Complete at once with a local UUID, unlike Firebase, whose task finishes after the FCM
    // server replies.
    return Tasks.forResult(token);
  }
}
