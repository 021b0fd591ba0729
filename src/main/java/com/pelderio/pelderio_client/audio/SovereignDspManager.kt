/*
 * Attaches equalisation effects to one audio session and applies "recipe" maps to them. On API 28
 * and above it first tries DynamicsProcessing with a 10-band pre-EQ, input gain and limiter;
 * otherwise it uses a legacy Equalizer plus an optional BassBoost. A recipe is parsed into ten
 * clamped band gains, and a high-pass setting can reshape the lowest three bands. The last recipe
 * is kept and re-applied whenever a session is attached or re-attached. All state is shared under
 * one lock, and every public call returns the capabilities map.
 */
package com.pelderio.pelderio_client.audio

import android.media.audiofx.BassBoost
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.os.Build
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Audio policy seam for Android. We prefer DynamicsProcessing when available and
 * cleanly fall back to legacy Equalizer on older devices.
 */
object SovereignDspManager {
  private val lock = Any()
  private var activeSessionId = -1
  private var engineMode = "unavailable"
  private var activeBandCount = 0

  private var dynamicsProcessing: DynamicsProcessing? = null
  private var legacyEqualizer: Equalizer? = null
  private var legacyBassBoost: BassBoost? = null
  private var lastRecipePayload: Map<String, Any?>? = null

  // Upper cutoff of each of the 10 pre-EQ bands.
  private val BAND_UPPER_CUTOFFS_HZ = floatArrayOf(44f, 88f, 177f, 354f, 707f, 1414f, 2828f, 5657f, 11314f, 20000f)
  /**
   * Paired by index with the cutoffs above; used both for high-pass shaping and for mapping legacy
   * bands to the nearest of the ten.
   */
  private val BAND_CENTERS_HZ =
    doubleArrayOf(31.0, 62.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0)
  // Attenuation of a high-pass corner at a band centre.
  private fun computeHighPassAttenuationDb(
    centerHz: Double,
    highPassHz: Double,
  ): Double {
    // The 25 Hz threshold matches the check in applyRecipeLocked, so lower settings leave the
    // bands untouched.
    if (highPassHz < 25.0) return 0.0
    // 2nd-order style high-pass magnitude approximation in dB.
    val ratio = highPassHz / centerHz
    // For a 62 Hz corner at the 31 Hz band, the ratio is 2 and 10·log10(16+1) ≈ 12.3, giving -12.3
    // dB. At the 125 Hz band the ratio is 0.496, giving only about -0.26 dB.
    val attenuation = 10.0 * log10(ratio.pow(4.0) + 1.0)
    return -attenuation
  }

  private fun getCapabilitiesLocked(): Map<String, Any?> {
    // The limiter and preamp exist only on the DynamicsProcessing path.
    val dsp = engineMode == "dynamics_processing"
    return mapOf(
      "engine" to engineMode,
      "bandCount" to activeBandCount,
      "sessionId" to activeSessionId,
      "supportsLimiter" to dsp,
      "supportsPreamp" to dsp,
      "apiLevel" to Build.VERSION.SDK_INT,
    )
  }

  private fun tryAttachDynamicsProcessingLocked(sessionId: Int): Boolean {
    return runCatching {
      // Builder arguments in order: variant, 2 channels, pre-EQ in use with 10 bands, multiband
      // compressor unused, post-EQ unused, limiter in use.
      val cfg = DynamicsProcessing.Config.Builder(
        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
        2,
        true,
        BAND_UPPER_CUTOFFS_HZ.size,
        false,
        0,
        false,
        0,
        true,
      ).build()
      // Effect priority 0 on the given session; the engine starts flat, with 0 dB input gain and a
      // limiter that is in use but disabled.
      val dp = DynamicsProcessing(0, sessionId, cfg)
      // Held at once, so that a failed setup below releases it.
      dynamicsProcessing = dp
      val eq = DynamicsProcessing.Eq(
        true,
        true,
        BAND_UPPER_CUTOFFS_HZ.size,
      )
      for (i in BAND_UPPER_CUTOFFS_HZ.indices) {
        val band = eq.getBand(i)
        band.isEnabled = true
        band.cutoffFrequency = BAND_UPPER_CUTOFFS_HZ[i]
        band.gain = 0f
      }
      dp.setPreEqAllChannelsTo(eq)
      dp.setInputGainAllChannelsTo(0f)
      dp.setLimiterAllChannelsTo(
        DynamicsProcessing.Limiter(
          true,
          false,
          0,
          0f,
          0f,
          0f,
          0f,
          0f,
        ),
      )
      // The effect stays off until a recipe enables it.
      dp.setEnabled(false)
      engineMode = "dynamics_processing"
      activeBandCount = BAND_UPPER_CUTOFFS_HZ.size
      true
    }.getOrElse {
      runCatching { dynamicsProcessing?.release() }
      dynamicsProcessing = null
      false
    }
  }

  private fun tryAttachLegacyEqualizerLocked(sessionId: Int): Boolean {
    return runCatching {
      val eq = Equalizer(0, sessionId)
      eq.enabled = false
      legacyEqualizer = eq
      // A BassBoost failure is tolerated; the equalizer alone still counts as attached.
      runCatching {
        legacyBassBoost = BassBoost(0, sessionId).also { it.enabled = false }
      }.getOrElse {
        legacyBassBoost = null
      }
      engineMode = "legacy_equalizer"
      // The band count comes from the device's equalizer rather than the ten-band layout.
      activeBandCount = eq.numberOfBands.toInt().coerceAtLeast(0)
      true
    }.getOrElse {
      runCatching { legacyEqualizer?.release() }
      runCatching { legacyBassBoost?.release() }
      legacyEqualizer = null
      legacyBassBoost = null
      false
    }
  }

  private fun releaseLocked(resetPayload: Boolean) {
    // dynamicsProcessing can only be set on API 28+, so release is skipped below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      runCatching { dynamicsProcessing?.release() }
      dynamicsProcessing = null
    }
    runCatching { legacyEqualizer?.release() }
    legacyEqualizer = null
    runCatching { legacyBassBoost?.release() }
    legacyBassBoost = null
    activeSessionId = -1
    engineMode = "unavailable"
    activeBandCount = 0
    // With resetPayload false the stored recipe survives and is applied again on the next attach.
    if (resetPayload) {
      lastRecipePayload = null
    }
  }

  /**
   * Missing or mistyped fields fall back to defaults. Values are clamped: preamp to -12..0 dB,
   * loudness to 0..6 dB, high-pass to 0..120 Hz, bass boost to 0..1000.
   */
  private fun applyRecipeLocked(recipe: Map<String, Any?>) {
    val enabled = (recipe["enabled"] as? Boolean) ?: true
    val bypassed = (recipe["bypassed"] as? Boolean) ?: false
    val effectiveEnabled = enabled && !bypassed
    val preampGainDb = ((recipe["preampGainDb"] as? Number)?.toDouble() ?: 0.0).coerceIn(-12.0, 0.0)
    val loudnessGainDb = ((recipe["loudnessGainDb"] as? Number)?.toDouble() ?: 0.0).coerceIn(0.0, 6.0)
    // A high-pass corner of 25 Hz or more attenuates the lowest three bands.
    val highPassHz = ((recipe["highPassHz"] as? Number)?.toDouble() ?: 0.0).coerceIn(0.0, 120.0)
    val limiterEnabled = (recipe["limiterEnabled"] as? Boolean) ?: true
    val bassBoostStrength =
      ((recipe["bassBoostStrength"] as? Number)?.toInt() ?: 0).coerceIn(0, 1000)
    // Entries may be numbers or maps with "gainDb". Entries past the tenth are ignored, and absent
    // bands stay at 0 dB.
    val bands = (recipe["bands"] as? List<*>) ?: emptyList<Any>()
    val targetBandCount = min(BAND_UPPER_CUTOFFS_HZ.size, bands.size)
    val gainsDb = FloatArray(BAND_UPPER_CUTOFFS_HZ.size) { 0f }
    for (i in 0 until targetBandCount) {
      val band = bands[i]
      val baseGainDb =
        when (band) {
          is Number -> band.toDouble()
          is Map<*, *> -> (band["gainDb"] as? Number)?.toDouble() ?: 0.0
          else -> 0.0
        }.coerceIn(-12.0, 12.0)
      val shapedGainDb =
        if (highPassHz >= 25.0 && i <= 2) {
          val hpAttenuation = computeHighPassAttenuationDb(BAND_CENTERS_HZ[i], highPassHz)
          (hpAttenuation + baseGainDb).coerceIn(-12.0, 12.0)
        } else {
          baseGainDb
        }
      gainsDb[i] = shapedGainDb.toFloat()
    }

    // When DynamicsProcessing is attached it handles the recipe alone; the legacy path runs only
    // without it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      dynamicsProcessing
        ?.let { dp ->
          applyDynamicsProcessingLocked(
            dp = dp,
            enabled = effectiveEnabled,
            gainsDb = gainsDb,
            preampGainDb = preampGainDb,
            loudnessGainDb = loudnessGainDb,
            limiterEnabled = limiterEnabled,
          )
          return
        }
    }

    legacyEqualizer
      ?.let { eq ->
        applyLegacyEqualizerLocked(
          eq = eq,
          bb = legacyBassBoost,
          enabled = effectiveEnabled,
          gainsDb = gainsDb,
          preampGainDb = preampGainDb,
          bassBoostStrength = bassBoostStrength,
        )
      }
  }

  private fun applyDynamicsProcessingLocked(
    dp: DynamicsProcessing,
    enabled: Boolean,
    gainsDb: FloatArray,
    preampGainDb: Double,
    loudnessGainDb: Double,
    limiterEnabled: Boolean,
  ) {
    // Exceptions from the effect API are swallowed, so a failed apply leaves earlier settings in
    // place.
    runCatching {
      val eq =
        DynamicsProcessing.Eq(
          true,
          enabled,
          gainsDb.size,
        )
      for (i in gainsDb.indices) {
        val band = eq.getBand(i)
        band.isEnabled = enabled
        band.cutoffFrequency = BAND_UPPER_CUTOFFS_HZ[i]
        band.gain = if (enabled) gainsDb[i] else 0f
      }
      dp.setPreEqAllChannelsTo(eq)
      // For example, a -2 dB preamp plus 6 dB loudness gives 4 dB, which is clamped to 3 dB with
      // the limiter on and to 0 dB with it off.
      val totalInputGainDb =
        if (enabled) {
          // Preamp plus loudness, allowed up to +3 dB only while the limiter is on.
          val maxInputGainDb = if (limiterEnabled) 3.0 else 0.0
          (preampGainDb + loudnessGainDb).coerceIn(-12.0, maxInputGainDb).toFloat()
        } else {
          0f
        }
      dp.setInputGainAllChannelsTo(totalInputGainDb)
      dp.setLimiterAllChannelsTo(
        DynamicsProcessing.Limiter(
          true,
          enabled && limiterEnabled,
          0,
          0f,
          0f,
          0f,
          0f,
          0f,
        ),
      )
      dp.setEnabled(enabled)
    }
  }

  private fun applyLegacyEqualizerLocked(
    eq: Equalizer,
    bb: BassBoost?,
    enabled: Boolean,
    gainsDb: FloatArray,
    preampGainDb: Double,
    bassBoostStrength: Int,
  ) {
    runCatching {
      val bandCount = eq.numberOfBands.toInt()
      val range = eq.bandLevelRange
      // The level range is in millibels; ±1500 is used when the device reports none.
      val minLevel: Short = if (range.isNotEmpty()) range[0] else -1500
      val maxLevel: Short = if (range.size > 1) range[1] else 1500
      eq.enabled = enabled
      for (i in 0 until bandCount) {
        // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
        val legacyCenterHz = eq.getCenterFreq(i.toShort()) / 1000.0
        var bestBandIndex = 0
        var bestDistance = Double.MAX_VALUE
        for (j in BAND_CENTERS_HZ.indices) {
          // Picks the nearest of the ten centres on a log scale, treating centres below 20 Hz as
          // 20 Hz; a legacy band centred at 60 Hz maps to the 62 Hz gain.
          val distance = abs(log10(max(legacyCenterHz, 20.0)) - log10(BAND_CENTERS_HZ[j]))
          if (distance < bestDistance) {
            bestDistance = distance
            bestBandIndex = j
          }
        }
        // The equalizer has no separate input gain, so the preamp is added to each band. A 3 dB
        // band with a -2 dB preamp gives 1 dB, which is 100 mB after scaling.
        val mappedGainDb = if (enabled) gainsDb[bestBandIndex].toDouble() + preampGainDb else 0.0
        val level = (mappedGainDb * 100.0).roundToInt().coerceIn(minLevel.toInt(), maxLevel.toInt()).toShort()
        eq.setBandLevel(i.toShort(), level)
      }
      bb?.let {
        // The boost is disabled when its strength is 0 or when the recipe is off.
        val boundedStrength = if (enabled && bassBoostStrength > 0) bassBoostStrength.coerceIn(0, 1000) else 0
        it.enabled = enabled && boundedStrength > 0
        if (it.strengthSupported) {
          it.setStrength(boundedStrength.toShort())
        }
      }
    }
  }

  fun attachSession(sessionId: Int): Map<String, Any?> {
    synchronized(lock) {
      // A non-positive session id changes nothing.
      if (sessionId <= 0) return getCapabilitiesLocked()
      // Re-attaching the current session keeps the existing effects and only re-applies the stored
      // recipe.
      if (sessionId == activeSessionId && (dynamicsProcessing != null || legacyEqualizer != null)) {
        lastRecipePayload?.let { applyRecipeLocked(it) }
        return getCapabilitiesLocked()
      }

      // Effects of any previous session are released first; the stored recipe is kept.
      releaseLocked(resetPayload = false)
      activeSessionId = sessionId

      val attached = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        tryAttachDynamicsProcessingLocked(sessionId)
      } else {
        false
      }
      // When neither engine attaches, the session id is still recorded, but the mode reads
      // "unavailable".
      if (!attached && !tryAttachLegacyEqualizerLocked(sessionId)) {
        engineMode = "unavailable"
        activeBandCount = 0
      }

      lastRecipePayload?.let { applyRecipeLocked(it) }
      return getCapabilitiesLocked()
    }
  }

  fun releaseSession(): Map<String, Any?> {
    synchronized(lock) {
      releaseLocked(resetPayload = false)
      return getCapabilitiesLocked()
    }
  }

  fun applyRecipe(payload: Map<String, Any?>): Map<String, Any?> {
    synchronized(lock) {
      // The recipe is stored before the session switch, so attachSession, entered again under the
      // same reentrant lock, applies this payload to the new session.
      lastRecipePayload = payload
      val maybeSessionId = (payload["sessionId"] as? Number)?.toInt() ?: -1
      if (maybeSessionId > 0 && maybeSessionId != activeSessionId) {
        attachSession(maybeSessionId)
      } else {
        applyRecipeLocked(payload)
      }
      return getCapabilitiesLocked()
    }
  }

  fun getCapabilities(): Map<String, Any?> {
    synchronized(lock) {
      return getCapabilitiesLocked()
    }
  }
}
