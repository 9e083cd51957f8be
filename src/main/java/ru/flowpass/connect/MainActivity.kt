package ru.flowpass.connect

import android.app.Activity
import unnamed.UpdateInstaller

/**
 * The launcher. The app's own screens live outside this repository.
 */
class MainActivity : Activity() {
    companion object {
        /**
         * True while the activity is in front, so a ready update is launched at once.
         */
        @JvmField
        @Volatile
        var foreground = false
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        UpdateInstaller.launchPendingUpdate(this)
    }

    override fun onPause() {
        foreground = false
        super.onPause()
    }
}
