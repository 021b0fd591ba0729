/*
 * Keeps the home-screen widget's now-playing state in private SharedPreferences and loads its
 * cover art at a bounded size. saveState turns a loosely typed map into fixed keys, and loadState
 * reads those keys back into a PelderioWidgetSnapshot. Both use the same default values, and
 * decodeBoundedCoverBitmap turns the stored art path into a small bitmap or null.
 */
package com.pelderio.pelderio_client.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object PelderioWidgetStore {
    private const val PREFS_NAME = "pelderio_home_widget_prefs"
    private const val KEY_TITLE = "title"
    private const val KEY_ARTIST = "artist"
    private const val KEY_GENRE = "genre"
    private const val KEY_PLAYING = "isPlaying"
    private const val KEY_ROUTE = "routeLabel"
    private const val KEY_ART_PATH = "artFilePath"
    private const val KEY_ACCENT = "accentArgb"
    private const val MAX_BITMAP_DIM = 256

    fun loadState(context: Context): PelderioWidgetSnapshot {
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // These fallbacks match the ones saveState writes, so a missing key and a blank saved
        // value give the same snapshot; genre and art path may stay empty.
        return PelderioWidgetSnapshot(
            title = p.getString(KEY_TITLE, "TUNEBOX") ?: "TUNEBOX",
            artist = p.getString(KEY_ARTIST, "Tap to listen") ?: "Tap to listen",
            genre = p.getString(KEY_GENRE, "") ?: "",
            isPlaying = p.getBoolean(KEY_PLAYING, false),
            routeLabel = p.getString(KEY_ROUTE, "SPK") ?: "SPK",
            artFilePath = p.getString(KEY_ART_PATH, "") ?: "",
            accentArgb = p.getInt(KEY_ACCENT, 0xFFD97706.toInt()),
        )
    }

    fun saveState(context: Context, payload: Map<String, Any?>) {
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ed = p.edit()
        // Non-string or blank entries fall back to the default; whitespace is trimmed before
        // storing.
        ed.putString(KEY_TITLE, (payload["title"] as? String)?.trim().orEmpty().ifEmpty { "TUNEBOX" })
        ed.putString(KEY_ARTIST, (payload["artist"] as? String)?.trim().orEmpty().ifEmpty { "Tap to listen" })
        ed.putString(KEY_GENRE, (payload["genre"] as? String)?.trim().orEmpty())
        ed.putBoolean(KEY_PLAYING, (payload["isPlaying"] as? Boolean) ?: false)
        ed.putString(KEY_ROUTE, (payload["routeLabel"] as? String)?.trim().orEmpty().ifEmpty { "SPK" })
        ed.putString(KEY_ART_PATH, (payload["artFilePath"] as? String)?.trim().orEmpty())
        // Any Number is accepted; toInt keeps the low 32 bits, so a Long such as 0xFFD97706
        // becomes a negative Int with the same ARGB bits.
        val ac = (payload["accentArgb"] as? Number)?.toLong() ?: 0xFFD97706L
        ed.putInt(KEY_ACCENT, ac.toInt())
        ed.apply()
    }

    /** Decodes the cover downsampled by powers of two until both sides fit within MAX_BITMAP_DIM. */
    fun decodeBoundedCoverBitmap(artFilePath: String): Bitmap? {
        if (artFilePath.isEmpty()) return null
        val f = File(artFilePath)
        if (!f.exists() || !f.isFile || f.length() <= 0L) return null
        // Any exception during decoding turns into null instead of propagating.
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            val w = bounds.outWidth
            val h = bounds.outHeight
            // A file that is not a decodable image leaves these sizes non-positive, which gives
            // null.
            if (w <= 0 || h <= 0) return@runCatching null
            var sample = 1
            // For a 1000×600 image, sample goes 1, 2, 4; at 4 the sides are 250×150, both within
            // 256.
            while (w / sample > MAX_BITMAP_DIM || h / sample > MAX_BITMAP_DIM) {
                sample *= 2
            }
            val decode = BitmapFactory.Options().apply { inSampleSize = sample }
            // RGB_565 uses two bytes per pixel and drops alpha.
            decode.inPreferredConfig = Bitmap.Config.RGB_565
            BitmapFactory.decodeFile(f.absolutePath, decode)
        }.getOrNull()
    }
}
