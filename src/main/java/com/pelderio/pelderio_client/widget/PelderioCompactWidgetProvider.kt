/*
 * Draws the compact widget like the artwork widget but without the genre and route line.
 * refreshAll reads one snapshot and one cover bitmap from PelderioWidgetStore and pushes freshly
 * built RemoteViews to each placed instance. Its root and transport buttons fire PendingIntents
 * made by PelderioWidgetActionReceiver.
 */
package com.pelderio.pelderio_client.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

import com.pelderio.pelderio_client.R

class PelderioCompactWidgetProvider : AppWidgetProvider() {
  /**
   * Every instance is redrawn, not only appWidgetIds, since refreshAll fetches the ids on its own.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    refreshAll(context)
  }

  companion object {
    fun refreshAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, PelderioCompactWidgetProvider::class.java))
      // Returning here avoids loading state and decoding artwork when nothing would show them.
      if (ids.isEmpty()) return

      val state = PelderioWidgetStore.loadState(context)
      val artwork = PelderioWidgetStore.decodeBoundedCoverBitmap(state.artFilePath)

      for (appWidgetId in ids) {
        manager.updateAppWidget(appWidgetId, buildViews(context, state, artwork))
      }
    }

    private fun buildViews(
      context: Context,
      state: PelderioWidgetSnapshot,
      artwork: Bitmap?,
    ): RemoteViews {
      return RemoteViews(context.packageName, R.layout.widget_pelderio_compact).apply {
        setTextViewText(R.id.widget_track_title, state.title)
        setTextViewText(R.id.widget_track_artist, state.artist)
        setImageViewResource(
          R.id.widget_play_pause,
          if (state.isPlaying) R.drawable.ic_widget_pause else R.drawable.ic_widget_play,
        )

        // When no bitmap came back, the notification icon stands in for the cover.
        if (artwork != null) {
          setImageViewBitmap(R.id.widget_cover, artwork)
        } else {
          setImageViewResource(R.id.widget_cover, R.drawable.ic_stat_notification_music)
        }

        // Request codes 10601 to 10604 are kept apart from the artwork widget's 10611 to 10614 so
        // each provider's PendingIntents stay distinct.
        setOnClickPendingIntent(R.id.widget_compact_root, PelderioWidgetActionReceiver.createOpenAppPendingIntent(context, 10601))
        setOnClickPendingIntent(
          R.id.widget_prev,
          PelderioWidgetActionReceiver.createActionPendingIntent(context, PelderioWidgetActionReceiver.ACTION_PREV, 10602),
        )
        setOnClickPendingIntent(
          R.id.widget_play_pause,
          PelderioWidgetActionReceiver.createActionPendingIntent(context, PelderioWidgetActionReceiver.ACTION_PLAY_PAUSE, 10603),
        )
        setOnClickPendingIntent(
          R.id.widget_next,
          PelderioWidgetActionReceiver.createActionPendingIntent(context, PelderioWidgetActionReceiver.ACTION_NEXT, 10604),
        )
      }
    }
  }
}
