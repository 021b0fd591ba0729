/*
 * Handles the widgets' previous, play/pause and next taps. If the com.ryanheise.audioservice
 * AudioService is found running, the tap becomes a down/up media key pair sent to that package's
 * MediaButtonReceiver. Otherwise MainActivity is launched with a "play_last" widget command,
 * whichever button was pressed. The companion builds the broadcast and launch PendingIntents that
 * the widget providers attach to their views.
 */
package com.pelderio.pelderio_client.widget

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import com.pelderio.pelderio_client.MainActivity

class PelderioWidgetActionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent or any other action does nothing.
    when (intent?.action) {
      ACTION_PREV -> {
        if (isAudioServiceActive(context)) {
          dispatchWarmMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        } else {
          launchWithPlayLastCommand(context)
        }
      }
      ACTION_NEXT -> {
        if (isAudioServiceActive(context)) {
          dispatchWarmMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT)
        } else {
          launchWithPlayLastCommand(context)
        }
      }
      ACTION_PLAY_PAUSE -> {
        if (isAudioServiceActive(context)) {
          dispatchWarmMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        } else {
          launchWithPlayLastCommand(context)
        }
      }
      else -> return
    }
  }

  /**
   * Whichever button was tapped, this path sends the same "play_last" command, and SINGLE_TOP lets
   * a MainActivity already on top receive it as a new intent.
   */
  private fun launchWithPlayLastCommand(context: Context) {
    val launch = Intent(context, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      putExtra(EXTRA_WIDGET_COMMAND, "play_last")
    }
    // Launch failures are swallowed, so the tap then has no effect.
    runCatching { context.startActivity(launch) }
  }

  private fun isAudioServiceActive(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (activityManager != null) {
      // The list holds at most 100 entries and, on recent Android versions, only this app's own
      // services. An exception yields an empty list.
      val running = runCatching { activityManager.getRunningServices(100) }.getOrNull().orEmpty()
      if (running.any {
          it.service.className == AUDIO_SERVICE_CLASS && (it.started || it.foreground)
        }
      ) {
        return true
      }
    }

    // As a fallback, peekService returns a binder only when the service is already bound, so a
    // non-null result also counts as active. An exception counts as inactive.
    val probe = runCatching {
      peekService(context, Intent().setClassName(context, AUDIO_SERVICE_CLASS))
    }.getOrNull()
    return probe != null
  }

  private fun dispatchWarmMediaKey(context: Context, keyCode: Int) {
    // Down must come before up so the receiver sees one complete key press.
    listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
      val mediaIntent = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
        // The explicit component keeps the broadcast inside this package and aimed at that one
        // receiver.
        component = ComponentName(context.packageName, MEDIA_BUTTON_RECEIVER_CLASS)
        putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode))
      }
      runCatching { context.sendBroadcast(mediaIntent) }
    }
  }

  companion object {
    const val ACTION_PREV = "com.pelderio.pelderio_client.widget.ACTION_PREV"
    const val ACTION_PLAY_PAUSE = "com.pelderio.pelderio_client.widget.ACTION_PLAY_PAUSE"
    const val ACTION_NEXT = "com.pelderio.pelderio_client.widget.ACTION_NEXT"
    const val EXTRA_WIDGET_COMMAND = "pelderio_widget_command"
    private const val MEDIA_BUTTON_RECEIVER_CLASS =
      "com.ryanheise.audioservice.MediaButtonReceiver"
    private const val AUDIO_SERVICE_CLASS = "com.ryanheise.audioservice.AudioService"

    fun createActionPendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
      val intent = Intent(context, PelderioWidgetActionReceiver::class.java).apply {
        this.action = action
        // The explicit class and package confine the broadcast to this receiver, and each action
        // constant yields its own PendingIntent.
        `package` = context.packageName
      }
      return PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    fun createOpenAppPendingIntent(context: Context, requestCode: Int): PendingIntent {
      val intent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_MAIN
        addCategory(Intent.CATEGORY_LAUNCHER)
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      }
      return PendingIntent.getActivity(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }
}
