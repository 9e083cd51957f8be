package com.torleno.flutter_sing_box.cs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

object PluginManager {
    /**
     * The application context, handed over by the VPN service when it is created.
     */
    lateinit var context: Context

    val notification: NotificationManager
        get() = context.getSystemService(NotificationManager::class.java)!!

    /**
     * A new intent on every read, since callers set flags on it.
     */
    val launchIntent: Intent
        get() = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
}
