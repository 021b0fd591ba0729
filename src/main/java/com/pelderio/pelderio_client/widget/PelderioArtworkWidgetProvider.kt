/*
 * Draws the large artwork widget from stored state. refreshAll loads one PelderioWidgetSnapshot
 * and one cover bitmap from PelderioWidgetStore, then pushes a freshly built RemoteViews to every
 * placed instance of this provider. The root and the three transport buttons are wired to
 * PendingIntents from PelderioWidgetActionReceiver.
 */
package com.pelderio.pelderio_client.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

import com.pelderio.pelderio_client.R

class PelderioArtworkWidgetProvider : AppWidgetProvider() {
  /**
   * The given ids are ignored because refreshAll looks up and redraws every instance itself, which
   * also lets other code call it outside a widget update.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    refreshAll(context)
  }

  companion object {
    fun refreshAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, PelderioArtworkWidgetProvider::class.java))
      // With no widgets placed, the store is not read and no bitmap is decoded.
      if (ids.isEmpty()) return

      val state = PelderioWidgetStore.loadState(context)
      // The bitmap is decoded once and shared by all instances, and a null result leads to the
      // fallback icon in buildViews.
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
      return RemoteViews(context.packageName, R.layout.widget_pelderio_artwork).apply {
        setTextViewText(R.id.widget_track_title, state.title)
        setTextViewText(R.id.widget_track_artist, state.artist)
        // Genre "Rock" with route "Speaker" gives "Rock · Speaker", and an empty genre gives
        // "PELDERIO · Speaker".
        setTextViewText(
          R.id.widget_track_meta,
          if (state.genre.isNotEmpty()) "${state.genre} · ${state.routeLabel}" else "PELDERIO · ${state.routeLabel}",
        )
        setImageViewResource(
          R.id.widget_play_pause,
          if (state.isPlaying) R.drawable.ic_widget_pause else R.drawable.ic_widget_play,
        )

        if (artwork != null) {
          setImageViewBitmap(R.id.widget_cover, artwork)
        } else {
          setImageViewResource(R.id.widget_cover, R.drawable.ic_stat_notification_music)
        }

        // Request codes 10611 to 10614 differ from the compact widget's 10601 to 10604, so the two
        // providers never share a PendingIntent and FLAG_UPDATE_CURRENT in one cannot overwrite
        // the other's.
        setOnClickPendingIntent(R.id.widget_root, PelderioWidgetActionReceiver.createOpenAppPendingIntent(context, 10611))
        setOnClickPendingIntent(
          R.id.widget_prev,
          PelderioWidgetActionReceiver.createActionPendingIntent(context, PelderioWidgetActionReceiver.ACTION_PREV, 10612),
        )
        setOnClickPendingIntent(
          R.id.widget_play_pause,
          PelderioWidgetActionReceiver.createActionPendingIntent(context, PelderioWidgetActionReceiver.ACTION_PLAY_PAUSE, 10613),
        )
        setOnClickPendingIntent(
          R.id.widget_next,
          PelderioWidgetActionReceiver.createActionPendingIntent(context, PelderioWidgetActionReceiver.ACTION_NEXT, 10614),
        )
      }
    }
  }
}
