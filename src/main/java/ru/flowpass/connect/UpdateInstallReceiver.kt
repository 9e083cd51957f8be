/*
 * Turns the installer's result broadcast into an action. A pending user action passes the
 * confirmation intent to UpdateInstaller.showReadyNotification, success stores "installed" at 100,
 * and an abort stores "cancelled" at 0. Every other status stores "failed" at 0.
 */
package ru.flowpass.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import unnamed.UpdateInstaller

/**
 * Receives the result of an install session committed by UpdateInstaller.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status defaults to STATUS_FAILURE, so it is stored as failed.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> UpdateInstaller.showReadyNotification(
                context, IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            )
            PackageInstaller.STATUS_SUCCESS -> UpdateInstaller.saveStatus(context, "installed", 100)
            PackageInstaller.STATUS_FAILURE_ABORTED -> UpdateInstaller.saveStatus(context, "cancelled", 0)
            else -> UpdateInstaller.saveStatus(context, "failed", 0)
        }
    }
}
