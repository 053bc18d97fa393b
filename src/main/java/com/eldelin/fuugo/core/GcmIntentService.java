/*
 * Turns incoming cloud-messaging intents into a status-bar notification. onHandleIntent reads the
 * message type and the optional title and message extras, chooses the notification text by type,
 * and passes it to sendNotification. sendNotification builds a notification that reopens the app's
 * launcher activity. Every intent ends with GcmBroadcastReceiver.completeWakefulIntent, whether or
 * not anything was shown.
 */
package com.eldelin.fuugo.core;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * A service that handles GCM-related intents for the app. 
 */
public class GcmIntentService extends IntentService {

  /**
   * Every notification is posted under this one id, so a newer message replaces the one still
   * showing instead of adding a second.
   */
  public static final int NOTIFICATION_ID = 1;
  private NotificationManager notificationManager;
         
  public GcmIntentService() {
    super("GcmIntentService");
  }

  /**
   * Called whenever the service start receiving an intent.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);

    // An empty extras bundle posts nothing and falls through to the completion call below.
    if (!extras.isEmpty()) {
      // A missing key leaves an empty string, and an empty title later falls back to the app name.
      String title = "";
      if (extras.containsKey("title")) {
        title = extras.getString("title");
      }

      String message = "";
      if (extras.containsKey("message")) {
        message = extras.getString("message");
      }

      // Send errors and server-side deletions show the whole extras bundle instead of the title
      // and message. Ordinary messages and the "send_event" type show the extracted title and
      // message, and any other type posts nothing.
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        this.sendNotification("Error", "Send error: " + extras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        this.sendNotification("Server says", "Deleted messages on server: " + extras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) ||
          "send_event".equals(messageType)) {
        this.sendNotification(title, message);
      }
    }

    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  /**
   * Generates notification depending on the received user message intent.
   * 
   * @param title the title of the notification 
   * @param message the message of the notification
   */
  private void sendNotification(String title, String message) {
    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    
    final String packageName = this.getPackageName();
    final Intent intent = this.getPackageManager().getLaunchIntentForPackage(packageName);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    final PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, 0);      

    String newTitle;
    // For example, a message that carries only a "message" key arrives here with title "" and is
    // shown under the app_name string.
    if (title.equals("")) {
      newTitle = this.getString(R.string.app_name);
    } else {
      newTitle = title;
    }
        
    NotificationCompat.Builder mBuilder =  
        new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).
            setContentTitle(newTitle).setAutoCancel(true).
            setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentText(message);
    mBuilder.setContentIntent(contentIntent);
    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
  }
}
