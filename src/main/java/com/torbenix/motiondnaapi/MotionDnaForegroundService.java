/*
 * The service builds a single ongoing notification each time a start command arrives and promotes
 * itself to the foreground with it. Every missing extra falls back to a default. It stays in the
 * foreground until it is destroyed, and it cannot be bound.
 */
package com.torbenix.motiondnaapi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while MotionDna runs, showing a notification built from the
 * TITLE, SUBTITLE and ICON extras of the intent that started it.
 */
public class MotionDnaForegroundService extends Service {
  static final String CHANNEL_ID = "MotionDnaForegroundService";
  static final int NOTIFICATION_ID = 1;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String title = intent != null ? intent.getStringExtra("TITLE") : null;
    String subtitle = intent != null ? intent.getStringExtra("SUBTITLE") : null;
    // An icon of 0, or no intent at all, falls back to the platform's info icon, because a
    // notification cannot be built without a small icon.
    int icon = intent != null ? intent.getIntExtra("ICON", 0) : 0;
    Notification.Builder builder;
    // From Android O on, a notification needs a channel. Creating the same channel id again does
    // nothing new, so repeated starts are harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, "MotionDna", NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    Notification notification = builder
        .setContentTitle(title)
        .setContentText(subtitle)
        .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
        .setOngoing(true)
        .build();
    startForeground(NOTIFICATION_ID, notification);
    // After the process is killed, a sticky service can be restarted with a null intent, which is
    // why the extras above are read null-safely.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Removes the ongoing notification along with the foreground state.
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
