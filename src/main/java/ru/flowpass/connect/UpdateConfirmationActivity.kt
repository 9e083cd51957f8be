package ru.flowpass.connect

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.IntentCompat
import unnamed.UpdateInstaller

/**
 * Opened from the ready notification: launches the installer's confirmation once and finishes.
 */
class UpdateConfirmationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UpdateInstaller.pendingIntent =
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
        UpdateInstaller.launchPendingUpdate(this)
        finish()
    }
}
