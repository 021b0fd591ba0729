/*
 * Supports self-update of the app on Android: it checks downloaded APKs in the cache's updates
 * folder, installs them through a PackageInstaller session, reports the installed package's
 * version and signing-certificate digest, keeps a one-shot post-update marker in shared
 * preferences and clears the updates folder. Blocking work is meant to go through runOnIo, and
 * results come back through runOnMain. Both verification and installation accept only files whose
 * canonical path lies inside the canonical updates folder. Verification runs its checks in a fixed
 * order: path, existence, size, expected-hash format, SHA-256, archive parse, package id, version
 * code. It returns at the first failure with a "reason" key. The install outcome arrives later as
 * a broadcast to OtaInstallResultReceiver.
 */
package com.pelderio.pelderio_client.ota

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

internal object OtaPlatformHelper {
  const val OTA_UPDATES_DIR = "pelderio_updates"
  const val NOTIFICATION_CHANNEL_ID = "pelderio_ota_updates"
  const val NOTIFICATION_ID = 10_501
  /**
   * writePostUpdateMarker and consumePostUpdateMarker both use this preferences file and key.
   */
  const val OTA_PREFS_NAME = "pelderio_ota_native_prefs"
  const val KEY_POST_UPDATE_VERSION = "post_update_version_name"
  /**
   * The hashing loop and the session copy loop both use this chunk size, so an APK is never held
   * whole in memory.
   */
  private const val STREAM_BUFFER_BYTES = 8_192
  /**
   * A single worker thread runs tasks one at a time, in the order they were submitted. Because the
   * thread is a daemon, queued work does not keep the process alive.
   */
  private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor(::newIoThread)
  private val mainHandler: Handler = Handler(Looper.getMainLooper())

  fun runOnIo(task: () -> Unit) {
    ioExecutor.execute { task() }
  }

  fun runOnMain(task: () -> Unit) {
    // On the main thread the task runs at once, before this call returns; from any other thread it
    // is queued and runs later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task()
      return
    }
    mainHandler.post { task() }
  }

  private val Byte.hexUpper: String
    get() = "%02X".format(Locale.US, this)

  private val Byte.hexLower: String
    get() = "%02x".format(Locale.US, this)

  private fun newIoThread(runnable: Runnable): Thread {
    return Thread(runnable, "pelderio-ota-io").apply { isDaemon = true }
  }

  /**
   * On P and newer it uses apkContentsSigners when there are several signers, otherwise
   * signingCertificateHistory, and takes the first entry. The result is 32 uppercase hex pairs
   * joined by colons, such as "AB:01:…". A null info, no signature, empty bytes or a digest
   * failure all give an empty string.
   */
  private fun extractSigningCertSha256(info: PackageInfo?): String {
    if (info == null) return ""
    val signature: Signature? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val signingInfo = info.signingInfo
        when {
          signingInfo?.hasMultipleSigners() == true -> signingInfo.apkContentsSigners
          signingInfo != null -> signingInfo.signingCertificateHistory
          else -> null
        }?.firstOrNull()
      } else {
        @Suppress("DEPRECATION")
        info.signatures?.firstOrNull()
      }
    val certBytes = signature?.toByteArray() ?: return ""
    if (certBytes.isEmpty()) return ""
    return runCatching {
      val digest = MessageDigest.getInstance("SHA-256").digest(certBytes)
      digest.joinToString(":") { byte -> byte.hexUpper }
    }.getOrDefault("")
  }

  /**
   * Null info gives 0. Before P the int versionCode is widened to a Long.
   */
  private fun extractVersionCode(info: PackageInfo?): Long {
    if (info == null) return 0L
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      info.versionCode.toLong()
    }
  }

  /**
   * Any exception, such as an unknown package name, becomes null instead of propagating.
   */
  private fun getPackageInfoCompat(
    packageManager: PackageManager,
    packageName: String,
    flags: Int,
  ): PackageInfo? {
    return runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
      } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, flags)
      }
    }.getOrNull()
  }

  /**
   * Flags are 0, so only the package name and version fields of the result are read later. A parse
   * failure gives null.
   */
  private fun getPackageArchiveInfoCompat(
    packageManager: PackageManager,
    apkPath: String,
  ): PackageInfo? {
    return runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageArchiveInfo(apkPath, PackageManager.PackageInfoFlags.of(0L))
      } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageArchiveInfo(apkPath, 0)
      }
    }.getOrNull()
  }

  fun verifyApkFileSha256(
    context: Context,
    apkPath: String,
    expectedSha256: String,
    expectedSizeBytes: Long,
    expectedPackageId: String,
    minVersionCode: Long,
  ): Map<String, Any> {
    // Both paths are made canonical before the prefix test. Appending the separator stops a
    // sibling folder such as "pelderio_updates2" from matching, and the folder itself fails the
    // test too.
    val otaDir = File(context.cacheDir, OTA_UPDATES_DIR).canonicalFile
    val apkFile = File(apkPath).canonicalFile
    if (!apkFile.path.startsWith(otaDir.path + File.separator)) {
      return mapOf("verified" to false, "reason" to "path_outside_ota_cache")
    }
    if (!apkFile.exists() || !apkFile.isFile) {
      return mapOf("verified" to false, "reason" to "file_missing")
    }

    val actualSize = apkFile.length()
    // An expected size of zero or less skips the size check.
    if (expectedSizeBytes > 0 && actualSize != expectedSizeBytes) {
      return mapOf(
        "verified" to false,
        "reason" to "size_mismatch",
        "actualSizeBytes" to actualSize,
      )
    }

    // The expected hash is trimmed and lowercased so it matches the lowercase hex built below. It
    // must be exactly 64 hex characters.
    val normalizedExpectedSha256 = expectedSha256.trim().lowercase(Locale.US)
    val hexPattern = Pattern.compile("^[0-9a-f]{64}$")
    if (!hexPattern.matcher(normalizedExpectedSha256).matches()) {
      return mapOf("verified" to false, "reason" to "invalid_expected_sha256")
    }

    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(STREAM_BUFFER_BYTES)
    FileInputStream(apkFile).use { input ->
      while (true) {
        val read = input.read(buffer)
        // read returns -1 at end of stream, which ends the loop.
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }

    // The hash is lowercase hex with no separator, unlike the colon-separated uppercase
    // certificate format.
    val actualSha256 = digest.digest().joinToString(separator = "") { byte -> byte.hexLower }
    if (actualSha256 != normalizedExpectedSha256) {
      return mapOf(
        "verified" to false,
        "reason" to "sha256_mismatch",
        "actualSha256" to actualSha256,
        "actualSizeBytes" to actualSize,
      )
    }

    val packageManager = context.packageManager
    val archiveInfo = getPackageArchiveInfoCompat(
      packageManager = packageManager,
      apkPath = apkFile.absolutePath,
    ) ?: return mapOf(
      "verified" to false,
      "reason" to "invalid_apk_archive",
      "actualSha256" to actualSha256,
      "actualSizeBytes" to actualSize,
    )

    val archivePackageId = archiveInfo.packageName?.trim().orEmpty()
    val archiveVersionCode = extractVersionCode(archiveInfo)
    val archiveVersionName = archiveInfo.versionName?.trim().orEmpty()
    // The comparison is exact and case-sensitive. Only the archive side is trimmed, not
    // expectedPackageId.
    if (archivePackageId != expectedPackageId) {
      return mapOf(
        "verified" to false,
        "reason" to "package_id_mismatch",
        "archivePackageId" to archivePackageId,
        "actualSha256" to actualSha256,
      )
    }
    // An equal version code passes: with a minimum of 42, code 42 is accepted and 41 is blocked.
    if (archiveVersionCode < minVersionCode) {
      return mapOf(
        "verified" to false,
        "reason" to "archive_downgrade_blocked",
        "archiveVersionCode" to archiveVersionCode,
        "actualSha256" to actualSha256,
      )
    }

    return mapOf(
      "verified" to true,
      "reason" to "ok",
      "actualSha256" to actualSha256,
      "actualSizeBytes" to actualSize,
      "archivePackageId" to archivePackageId,
      "archiveVersionCode" to archiveVersionCode,
      "archiveVersionName" to archiveVersionName,
    )
  }

  /**
   * If the package info lookup fails, the map still holds the package name, an empty versionName,
   * versionCode 0 and an empty certificate digest.
   */
  fun getInstalledPackageInfo(context: Context): Map<String, Any> {
    val packageManager = context.packageManager
    val packageName = context.packageName
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }

    val packageInfo = getPackageInfoCompat(packageManager, packageName, flags)

    return mapOf(
      "packageName" to packageName,
      "versionName" to (packageInfo?.versionName?.trim().orEmpty()),
      "versionCode" to extractVersionCode(packageInfo),
      "distributionChannel" to "direct",
      "selfUpdaterEnabled" to true,
      "signingCertSha256" to extractSigningCertSha256(packageInfo),
    )
  }

  /**
   * It counts only the sessions this app owns that were abandoned without throwing. A failure
   * while listing them gives 0.
   */
  fun abandonStaleSessions(context: Context): Int {
    return runCatching {
      val installer = context.packageManager.packageInstaller
      installer.mySessions.count { session ->
        runCatching { installer.abandonSession(session.sessionId) }.isSuccess
      }
    }.getOrDefault(0)
  }

  /**
   * Before O there is no per-app install-sources permission, so the result is true.
   */
  fun canRequestPackageInstalls(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.packageManager.canRequestPackageInstalls()
    } else {
      true
    }
  }

  /**
   * It returns true whether or not a settings screen was opened; before O nothing is started. A
   * startActivity failure is not caught here.
   */
  fun openUnknownAppSourcesSettings(activity: Activity): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
    activity.startActivity(intent)
    return true
  }

  fun installApkSession(context: Context, apkPath: String): Map<String, Any> {
    if (!canRequestPackageInstalls(context)) {
      return mapOf("started" to false, "reason" to "permission_required")
    }
    val otaDir = File(context.cacheDir, OTA_UPDATES_DIR).canonicalFile
    val apkFile = File(apkPath).canonicalFile
    // Both a path outside the folder and a missing file report apk_file_missing. No hash or
    // package check happens here; that is done only by verifyApkFileSha256.
    if (!apkFile.path.startsWith(otaDir.path + File.separator) || !apkFile.exists()) {
      return mapOf("started" to false, "reason" to "apk_file_missing")
    }

    // Any earlier sessions are dropped before a new one is created, and the returned count is
    // ignored. createSession below sits outside the try, so its exceptions reach the caller.
    abandonStaleSessions(context)
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
      setAppPackageName(context.packageName)
      setSize(apkFile.length())
      // On S and newer this asks the system to skip the confirmation prompt; the platform decides
      // whether to honour it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
      }
    }

    val sessionId = installer.createSession(params)
    var session: PackageInstaller.Session? = null
    return try {
      session = installer.openSession(sessionId)
      FileInputStream(apkFile).use { input ->
        session.openWrite("pelderio_ota.apk", 0, apkFile.length()).use { output ->
          val buffer = ByteArray(STREAM_BUFFER_BYTES)
          while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            output.write(buffer, 0, read)
          }
          // fsync flushes the written bytes to storage before the stream closes and commit runs.
          session.fsync(output)
        }
      }

      val callbackIntent =
        Intent(context, OtaInstallResultReceiver::class.java).apply {
          setPackage(context.packageName)
          action = OtaInstallResultReceiver.ACTION_INSTALL_RESULT
        }

      // Mutability on S and newer lets the installer add status extras to the broadcast. Using
      // sessionId as the request code keeps each session's PendingIntent distinct, and
      // FLAG_UPDATE_CURRENT refreshes a reused one.
      val mutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      val callbackFlags = PendingIntent.FLAG_UPDATE_CURRENT or mutableFlag
      val pendingIntent = PendingIntent.getBroadcast(context, sessionId, callbackIntent, callbackFlags)
      session.commit(pendingIntent.intentSender)
      mapOf("started" to true, "sessionId" to sessionId)
    } catch (error: Exception) {
      // Each abandon call is wrapped on its own, so a failure in the first still lets the second
      // run. The reason is the exception message, or a fixed fallback.
      runCatching { session?.abandon() }
      runCatching { installer.abandonSession(sessionId) }
      mapOf("started" to false, "reason" to (error.message ?: "session_commit_failed"))
    } finally {
      // The session handle is closed on success as well as on failure.
      runCatching { session?.close() }
    }
  }

  fun getAvailableStorageBytes(context: Context): Long {
    val cacheDir = context.cacheDir
    // The cache folder is created if needed so that StatFs gets an existing path.
    if (!cacheDir.exists()) {
      cacheDir.mkdirs()
    }
    val stat = StatFs(cacheDir.absolutePath)
    return stat.availableBytes
  }

  /**
   * The marker is read once: a stored value is returned and removed. A missing or blank value
   * gives null and leaves the preferences untouched. apply writes asynchronously.
   */
  fun consumePostUpdateMarker(context: Context): String? {
    val prefs = context.getSharedPreferences(OTA_PREFS_NAME, Context.MODE_PRIVATE)
    val value = prefs.getString(KEY_POST_UPDATE_VERSION, null)?.trim().orEmpty()
    if (value.isEmpty()) return null
    prefs.edit().remove(KEY_POST_UPDATE_VERSION).apply()
    return value
  }

  /**
   * It returns the number of top-level entries fully deleted and the bytes freed. Only plain files
   * add to the byte count, so a deleted subfolder counts as removed but adds 0 bytes. An exception
   * on one entry is swallowed and the loop moves on.
   */
  fun wipeOtaUpdatesCache(context: Context): Pair<Int, Long> {
    val updatesDir = File(context.cacheDir, OTA_UPDATES_DIR)
    if (!updatesDir.exists() || !updatesDir.isDirectory) {
      return 0 to 0L
    }
    val entries = updatesDir.listFiles() ?: return 0 to 0L
    var removed = 0
    var freed = 0L
    for (entry in entries) {
      runCatching {
        val size = if (entry.isFile) entry.length() else 0L
        var fullyDeleted = true
        // walkBottomUp deletes children before their parent folder, so folders are empty by the
        // time they are deleted.
        entry.walkBottomUp().forEach { file ->
          val ok = file.delete()
          // A failed delete only counts against the entry if the file still exists afterwards.
          if (!ok && file.exists()) {
            fullyDeleted = false
          }
        }
        if (fullyDeleted) {
          removed += 1
          freed += size
        }
      }
    }
    return removed to freed
  }

  fun writePostUpdateMarker(context: Context, versionName: String) {
    val clean = versionName.trim()
    // Blank names are ignored, so no empty marker is stored; consumePostUpdateMarker treats empty
    // as absent anyway.
    if (clean.isBlank()) return
    context.getSharedPreferences(OTA_PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_POST_UPDATE_VERSION, clean)
      .apply()
  }
}
