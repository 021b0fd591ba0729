/*
 * Runs once the app itself has been replaced by an update. It calls OtaPlatformHelper to wipe the
 * OTA updates cache and abandon stale sessions, reads the installed version name, writes a
 * post-update marker with it and then posts a notification that reopens the app. The steps run in
 * that order within one onReceive call. The notification is skipped when the app's notifications
 * are disabled.
 */
package com.pelderio.pelderio_client.ota

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.pelderio.pelderio_client.MainActivity
import com.pelderio.pelderio_client.R

class OtaPackageReplacedReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

    OtaPlatformHelper.wipeOtaUpdatesCache(context)
    OtaPlatformHelper.abandonStaleSessions(context)
    // A missing, non-String or blank versionName becomes "latest", so the title then reads
    // "PELDERIO updated to vlatest".
    val versionName = (OtaPlatformHelper.getInstalledPackageInfo(context)["versionName"] as? String).orEmpty()
      .ifBlank { "latest" }
    OtaPlatformHelper.writePostUpdateMarker(context, versionName)
    postBalSafeUpdatedNotification(context, versionName)
  }

  private fun postBalSafeUpdatedNotification(context: Context, versionName: String) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    if (!nm.areNotificationsEnabled()) return

    // Channels exist only from Android O, and creating one whose id already exists does not add a
    // second, so this can run on every update.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val updateChannel = NotificationChannel(
        "pelderio_updates",
        "App updates",
        NotificationManager.IMPORTANCE_DEFAULT,
      )
      updateChannel.description = "Shown after the app has been updated"
      nm.createNotificationChannel(updateChannel)
    }

    val launchIntent = Intent(context, MainActivity::class.java).apply {
      action = Intent.ACTION_MAIN
      addCategory(Intent.CATEGORY_LAUNCHER)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // NOTIFICATION_ID doubles as the request code, and FLAG_UPDATE_CURRENT refreshes any matching
    // PendingIntent with this intent's extras.
    val pendingIntent = PendingIntent.getActivity(
      context,
      NOTIFICATION_ID,
      launchIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, "pelderio_updates")
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context)
    }

    val notification = builder
      .setSmallIcon(R.drawable.ic_stat_notification_music)
      .setContentTitle("PELDERIO updated to v$versionName")
      .setContentText("Tap to reopen with the latest features.")
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build()

    // A failure to post is swallowed so the receiver still returns normally.
    runCatching { nm.notify(NOTIFICATION_ID, notification) }
  }

  companion object {
    private const val NOTIFICATION_ID = 10501
  }
}
