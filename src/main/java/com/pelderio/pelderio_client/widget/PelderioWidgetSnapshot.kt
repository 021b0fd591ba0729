/*
 * Immutable track and playback state that is read when the widgets are drawn.
 */
package com.pelderio.pelderio_client.widget

data class PelderioWidgetSnapshot(
  val title: String,
  val artist: String,
  val genre: String,
  val isPlaying: Boolean,
  val routeLabel: String,
  val artFilePath: String,
  val accentArgb: Int,
)
