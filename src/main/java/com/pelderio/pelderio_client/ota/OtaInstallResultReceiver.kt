/*
 * Receives the package installer's status broadcast for an update session. It maps the status code
 * to a text label and passes status, session id, label and message to
 * MainActivity.dispatchOtaInstallResult through OtaPlatformHelper.runOnMain. When the installer
 * reports that user action is pending, it first launches the installer's confirmation intent, and
 * the result is still forwarded with the label "pending_user_action".
 */
package com.pelderio.pelderio_client.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import com.pelderio.pelderio_client.MainActivity

class OtaInstallResultReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent or any other action is dropped.
    if (intent?.action != ACTION_INSTALL_RESULT) return

    // Missing extras fall back to a failure status, an empty message and session id -1.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
    val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      @Suppress("DEPRECATION")
      val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
      } else {
        intent.getParcelableExtra(Intent.EXTRA_INTENT)
      }

      // The installer needs the user to confirm; show its confirmation screen.
      confirmIntent?.let { userIntent ->
        OtaPlatformHelper.runOnMain {
          // The receiver's context is not an activity, so starting the confirmation screen needs a
          // new task.
          userIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(userIntent)
        }
      }
    }

    // Codes not listed here, including plain STATUS_FAILURE, map to "failure".
    val statusLabel = when (status) {
      PackageInstaller.STATUS_SUCCESS -> "success"
      PackageInstaller.STATUS_PENDING_USER_ACTION -> "pending_user_action"
      PackageInstaller.STATUS_FAILURE_ABORTED -> "failure_aborted"
      PackageInstaller.STATUS_FAILURE_BLOCKED -> "failure_blocked"
      PackageInstaller.STATUS_FAILURE_INVALID -> "failure_invalid"
      PackageInstaller.STATUS_FAILURE_CONFLICT -> "failure_conflict"
      PackageInstaller.STATUS_FAILURE_STORAGE -> "failure_storage"
      PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "failure_incompatible"
      else -> "failure"
    }

    OtaPlatformHelper.runOnMain {
      MainActivity.dispatchOtaInstallResult(status, sessionId, statusLabel, message)
    }
  }

  companion object {
    const val ACTION_INSTALL_RESULT = "com.pelderio.pelderio_client.ota.ACTION_INSTALL_RESULT"
  }
}
