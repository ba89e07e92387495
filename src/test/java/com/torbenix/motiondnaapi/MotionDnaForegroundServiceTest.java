/*
 * Drives MotionDnaForegroundService through Robolectric's service controller and checks the
 * foreground notification it posts. The title, text and small icon come from the TITLE, SUBTITLE
 * and ICON extras of the start intent, and the channel is the service's CHANNEL_ID. Without an
 * ICON extra the icon falls back to android.R.drawable.ic_dialog_info, and after destroy no
 * foreground notification is recorded.
 */
package com.torbenix.motiondnaapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MotionDnaForegroundServiceTest {

  @Test
  public void postsItsNotificationFromTheExtrasAndRemovesItOnStop() {
    Intent intent = new Intent().putExtra("TITLE", "Walking").putExtra("SUBTITLE", "Tracking steps")
        .putExtra("ICON", android.R.drawable.ic_menu_mylocation);
    ServiceController<MotionDnaForegroundService> controller =
        Robolectric.buildService(MotionDnaForegroundService.class, intent).create().startCommand(0, 1);
    Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
    assertEquals("Walking", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Tracking steps", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(android.R.drawable.ic_menu_mylocation, notification.getSmallIcon().getResId());
    assertEquals(MotionDnaForegroundService.CHANNEL_ID, notification.getChannelId());

    controller.destroy();
    // A null last notification after destroy shows the service no longer holds a foreground
    // notification.
    assertNull(shadowOf(controller.get()).getLastForegroundNotification());
  }

  @Test
  public void noIconGivenFallsBackToThePlatformIcon() {
    MotionDnaForegroundService service =
        Robolectric.buildService(MotionDnaForegroundService.class, new Intent()).create().startCommand(0, 1).get();
    assertEquals(android.R.drawable.ic_dialog_info,
        shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
  }
}
