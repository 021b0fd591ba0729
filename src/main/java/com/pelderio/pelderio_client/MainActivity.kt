/*
 * The start of the app: a FlutterActivity whose engine gets the one bridge MethodChannel. Calls
 * from Dart reach handleMethodCall through CallbackDispatcher, each method named after the helper
 * function it runs and its argument keys after that function's parameters (a map parameter takes
 * the whole argument map). The companion also sends the helpers' events back to Dart.
 */
package com.pelderio.pelderio_client

import android.content.Context
import android.content.Intent
import android.os.Bundle

import app.channel.task.CallbackDispatcher
import app.channel.task.ChannelTask
import app.channel.task.DeferredTask
import app.channel.task.OtaResultTask

import com.pelderio.pelderio_client.audio.AudioOutputRouteMonitor
import com.pelderio.pelderio_client.audio.SovereignDspManager
import com.pelderio.pelderio_client.ota.OtaPlatformHelper
import com.pelderio.pelderio_client.widget.PelderioArtworkWidgetProvider
import com.pelderio.pelderio_client.widget.PelderioCompactWidgetProvider
import com.pelderio.pelderio_client.widget.PelderioWidgetActionReceiver
import com.pelderio.pelderio_client.widget.PelderioWidgetStore

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import lang.Done

class MainActivity : FlutterActivity() {

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // The application context is kept for deliver, which runs its work away from the activity. If
    // it were unset, the !! there would throw and the call would be answered with an error.
    appContext = applicationContext
    val channel = MethodChannel(flutterEngine.dartExecutor, BRIDGE_CHANNEL)
    channel.setMethodCallHandler(CallbackDispatcher(0, this))
    // Published for the companion and for forwardWidgetCommand, and it stays set until onDestroy
    // clears it.
    activeBridgeChannel = channel
    AudioOutputRouteMonitor.ensureStarted(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // super.onCreate comes first because the engine, and with it activeBridgeChannel, is
    // configured there. Forwarding any earlier would find no channel and drop the command.
    forwardWidgetCommand(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls see this intent rather than the one the activity was
    // launched with.
    setIntent(intent)
    forwardWidgetCommand(intent)
  }

  override fun onDestroy() {
    // Cleared before super.onDestroy, so later calls through activeBridgeChannel?. do nothing
    // instead of reaching an engine that is being torn down.
    activeBridgeChannel = null
    super.onDestroy()
  }

  private fun forwardWidgetCommand(intent: Intent?) {
    // A null intent, or one without the command extra, returns here and sends nothing. The command
    // goes to Dart as a bare string.
    val command = intent?.getStringExtra(PelderioWidgetActionReceiver.EXTRA_WIDGET_COMMAND) ?: return
    activeBridgeChannel?.invokeMethod("onWidgetCommand", command)
  }

  companion object {
    const val BRIDGE_CHANNEL = "pelderio/bridge"

    @JvmField
    var activeBridgeChannel: MethodChannel? = null

    private var appContext: Context? = null

    @JvmStatic
    fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
      @Suppress("UNCHECKED_CAST")
      val args = (call.arguments as? Map<String, Any?>).orEmpty()
      // The OTA verify and install calls leave the main thread through runOnIo. Every other branch
      // answers on the calling thread before returning.
      when (call.method) {
        "verifyApkFileSha256" -> OtaPlatformHelper.runOnIo { ChannelTask(result, args, ChannelTask.VERIFY_RESULT).invoke() }
        "installApkSession" -> OtaPlatformHelper.runOnIo { ChannelTask(result, args, 1).invoke() }
        "getInstalledPackageInfo" -> result.success(OtaPlatformHelper.getInstalledPackageInfo(activity))
        "abandonStaleSessions" -> result.success(OtaPlatformHelper.abandonStaleSessions(activity))
        "canRequestPackageInstalls" -> result.success(OtaPlatformHelper.canRequestPackageInstalls(activity))
        "openUnknownAppSourcesSettings" -> result.success(OtaPlatformHelper.openUnknownAppSourcesSettings(activity))
        "getAvailableStorageBytes" -> result.success(OtaPlatformHelper.getAvailableStorageBytes(activity))
        "consumePostUpdateMarker" -> result.success(OtaPlatformHelper.consumePostUpdateMarker(activity))
        "wipeOtaUpdatesCache" -> {
          // The pair is split into its count and its freed bytes, e.g. (3, 52428800) is answered
          // as {removedCount=3, freedBytes=52428800}.
          val (removed, freed) = OtaPlatformHelper.wipeOtaUpdatesCache(activity)
          result.success(mapOf("removedCount" to removed, "freedBytes" to freed))
        }
        "writePostUpdateMarker" -> {
          // A missing or non-string versionName writes an empty string.
          OtaPlatformHelper.writePostUpdateMarker(activity, args["versionName"] as? String ?: "")
          result.success(null)
        }
        "getCurrentRoute" -> result.success(AudioOutputRouteMonitor.getCurrentRoute(activity))
        "attachSession" ->
          result.success(SovereignDspManager.attachSession((args["sessionId"] as? Number)?.toInt() ?: -1))
        "releaseSession" -> result.success(SovereignDspManager.releaseSession())
        "applyRecipe" -> result.success(SovereignDspManager.applyRecipe(args))
        "getCapabilities" -> result.success(SovereignDspManager.getCapabilities())
        "saveState" -> {
          // The state is saved first and both widget kinds are refreshed after it, so a refresh
          // that reads the store finds the new values.
          PelderioWidgetStore.saveState(activity, args)
          PelderioArtworkWidgetProvider.refreshAll(activity)
          PelderioCompactWidgetProvider.refreshAll(activity)
          result.success(null)
        }
        else -> result.notImplemented()
      }
    }

    @JvmStatic
    fun deliverVerifyResult(result: MethodChannel.Result, args: Map<String, Any?>): Any =
      deliver(result, "verify_failed") {
        // Absent or mistyped arguments fall back to an empty string or 0. Numbers go through
        // Number, so an Integer 1048576 from the codec becomes 1048576L.
        OtaPlatformHelper.verifyApkFileSha256(
          it,
          args["apkPath"] as? String ?: "",
          args["expectedSha256"] as? String ?: "",
          (args["expectedSizeBytes"] as? Number)?.toLong() ?: 0L,
          args["expectedPackageId"] as? String ?: "",
          (args["minVersionCode"] as? Number)?.toLong() ?: 0L,
        )
      }

    @JvmStatic
    fun deliverInstallResult(result: MethodChannel.Result, args: Map<String, Any?>): Any =
      deliver(result, "install_failed") { OtaPlatformHelper.installApkSession(it, args["apkPath"] as? String ?: "") }

    /** Runs the work on the calling thread and replies on the main thread, an exception as an error. */
    private fun deliver(result: MethodChannel.Result, errorCode: String, work: (Context) -> Any): Any {
      // runCatching also catches the exception thrown by appContext!! when no context was stored,
      // so that case is answered as an error too.
      val outcome = runCatching { work(appContext!!) }
      // The reply is posted to the main thread, where Flutter expects channel results. A failure
      // sends errorCode with the exception's message and null details.
      OtaPlatformHelper.runOnMain {
        outcome.fold({ result.success(it) }, { result.error(errorCode, it.message, null) })
      }
      // Done.VALUE is what callers get back; the answer to Dart goes only through result.
      return Done.VALUE
    }

    @JvmStatic
    fun dispatchOtaInstallResult(status: Int, sessionId: Int, statusLabel: String, message: String) {
      OtaResultTask(status, sessionId, statusLabel, message).invoke()
    }

    @JvmStatic
    fun deliverAudioOutputRouteChanged(map: Map<String, Any?>) {
      DeferredTask(DeferredTask.AUDIO_ROUTE_CHANGED, map).invoke()
    }
  }
}
