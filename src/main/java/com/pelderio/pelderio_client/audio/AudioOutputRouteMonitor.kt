/*
 * Watches the device's audio outputs and reports which one is active, sorted into a "wired_usb",
 * "bluetooth" or "speaker" bucket together with the raw device type and a display label.
 * ensureStarted must run first: it stores the application context, registers a device callback on
 * the main looper and records an initial snapshot. Each add or remove event re-queries the route
 * under the shared lock and compares it with the last recorded bucket and type. Only a real change
 * is forwarded to MainActivity on the main thread. getCurrentRoute gives callers the same snapshot
 * on demand.
 */
package com.pelderio.pelderio_client.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.pelderio.pelderio_client.MainActivity
import com.pelderio.pelderio_client.ota.OtaPlatformHelper

/**
 * High-level output device bucket so callers do not have to parse vendor strings.
 * Raw [AudioDeviceInfo.type] is sent alongside it.
 */
object AudioOutputRouteMonitor {
  /**
   * Device callbacks are delivered on the main looper through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private val lock = Any()

  /**
   * Set only after registerAudioDeviceCallback returns without throwing, so a failed registration
   * lets a later ensureStarted try again.
   */
  @Volatile
  private var registered = false

  /**
   * Replaced on every ensureStarted call; emitIfChanged does nothing while it is still null.
   */
  private var appContext: Context? = null

  /**
   * Last route that was recorded or emitted; the -1 type stands for nothing recorded yet.
   */
  private var lastBucket: String? = null
  private var lastDeviceType: Int = -1

  private val deviceCallback =
    object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
        emitIfChanged()
      }

      override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
        emitIfChanged()
      }
    }

  private fun buildSnapshot(
    bucket: String,
    d: AudioDeviceInfo,
    defaultLabel: String,
  ): Map<String, Any?> {
    // Uses the trimmed product name, or the default label when that name is empty or matches
    // Build.MODEL ignoring case. For example, a built-in speaker that reports the phone's model
    // name is shown as "Phone Speaker".
    val raw = d.productName?.toString()?.trim().orEmpty()
    val deviceLabel =
      raw.ifEmpty { defaultLabel }.let { label ->
        if (label.equals(Build.MODEL, ignoreCase = true)) defaultLabel else label
      }
    return mapOf(
      "bucket" to bucket,
      "deviceType" to d.type,
      "deviceLabel" to deviceLabel,
    )
  }

  private fun isBluetoothOutput(type: Int): Boolean {
    return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        type == AudioDeviceInfo.TYPE_HEARING_AID) ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        (
          type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLE_SPEAKER
        ))
  }

  private fun isWiredOrUsbOutput(type: Int): Boolean {
    return type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
      type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
      type == AudioDeviceInfo.TYPE_USB_DEVICE ||
      type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && type == AudioDeviceInfo.TYPE_USB_HEADSET)
  }

  /** Must be invoked while [lock] is held (single-threaded snapshot after AudioManager query). */
  private fun queryActiveRouteLocked(context: Context): Map<String, Any?> {
    // Without an AudioManager the route is reported as the built-in speaker.
    val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      ?: return mapOf(
        "bucket" to "speaker",
        "deviceType" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        "deviceLabel" to "Phone Speaker",
      )
    // If the query throws, the list is empty and the method falls through to the speaker default
    // at the end.
    val outs = runCatching {
      am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    }.getOrDefault(arrayOf())

    var firstWired: AudioDeviceInfo? = null
    var firstBt: AudioDeviceInfo? = null
    var firstSpeaker: AudioDeviceInfo? = null
    // Keeps the first device of each class. Priority is then fixed below whatever the list order:
    // with both an A2DP device and a USB headset present, the bucket is "wired_usb".
    for (d in outs) {
      val t = d.type
      when {
        isWiredOrUsbOutput(t) -> if (firstWired == null) firstWired = d
        isBluetoothOutput(t) -> if (firstBt == null) firstBt = d
        t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> if (firstSpeaker == null) firstSpeaker = d
      }
    }

    firstWired?.let {
      return buildSnapshot("wired_usb", it, "Wired / USB DAC")
    }
    firstBt?.let {
      return buildSnapshot("bluetooth", it, "Bluetooth Audio")
    }
    firstSpeaker?.let {
      return buildSnapshot("speaker", it, "Phone Speaker")
    }

    return mapOf(
      "bucket" to "speaker",
      "deviceType" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
      "deviceLabel" to "Phone Speaker",
    )
  }

  fun ensureStarted(context: Context) {
    synchronized(lock) {
      val app = context.applicationContext
      appContext = app
      // The context is refreshed before this check, so repeat calls update it without registering
      // twice.
      if (registered) return
      val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
      runCatching {
        am.registerAudioDeviceCallback(deviceCallback, mainHandler)
        registered = true
        // Seeds the last route so the first device event compares against the real state.
        val snap = queryActiveRouteLocked(app)
        lastBucket = snap["bucket"] as? String
        lastDeviceType = (snap["deviceType"] as? Int) ?: -1
      }
    }
  }

  fun getCurrentRoute(context: Context): Map<String, Any?> {
    synchronized(lock) {
      // The JVM monitor is reentrant, so taking the lock again inside ensureStarted does not
      // deadlock.
      ensureStarted(context)
      return queryActiveRouteLocked(context.applicationContext)
    }
  }

  private fun emitIfChanged() {
    val ctx = appContext ?: return
    val changedRoute =
      synchronized(lock) {
        val snap = queryActiveRouteLocked(ctx)
        val bucket = snap["bucket"] as? String ?: "speaker"
        val dt = (snap["deviceType"] as? Int) ?: AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        // This return sits inside an inline lambda, so it leaves emitIfChanged entirely and
        // nothing is delivered when the route is unchanged.
        if (bucket == lastBucket && dt == lastDeviceType) return
        lastBucket = bucket
        lastDeviceType = dt
        snap
      }
    // Delivery happens outside the lock, using the snapshot captured inside it.
    OtaPlatformHelper.runOnMain {
      MainActivity.deliverAudioOutputRouteChanged(changedRoute)
    }
  }
}
