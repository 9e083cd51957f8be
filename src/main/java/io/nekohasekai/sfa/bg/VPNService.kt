/*
 * Runs the VPN core as a started service whose single status value moves from Stopped through
 * Starting and Started to Stopping and back to Stopped. The binder and the notification built in
 * onCreate share that status, and onCreate must run before any start command because both fields
 * are lateinit. onStartCommand reads the name and configuration from the "cs_profile" store and
 * starts the core. Only if the core starts does it register a not-exported receiver for the close
 * broadcast, which leads to stopCore.
 */
package io.nekohasekai.sfa.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.tencent.mmkv.MMKV
import com.torleno.flutter_sing_box.R
import com.torleno.flutter_sing_box.cs.PluginManager
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.constant.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Runs the VPN core with the stored profile, shows its notification and answers bound clients.
 */
class VPNService : Service() {
    private val status = MutableLiveData(Status.Stopped)
    private lateinit var binder: ServiceBinder
    private lateinit var notification: ServiceNotification
    private var receiverRegistered = false
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopCore()
        }
    }

    override fun onCreate() {
        super.onCreate()
        PluginManager.context = applicationContext
        binder = ServiceBinder(status)
        notification = ServiceNotification(status, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start command while Starting, Started or Stopping returns at once, so the core is not
        // started a second time.
        if (status.value != Status.Stopped) return START_NOT_STICKY
        val profile = MMKV.mmkvWithID("cs_profile", MMKV.MULTI_PROCESS_MODE)
        val name = profile.decodeString("name") ?: ""
        status.value = Status.Starting
        notification.show(name, R.string.status_starting)
        try {
            // A null or non-object configuration makes startService throw, and the catch rolls the
            // status back to Stopped and ends the service.
            Libbox.startService(profile.decodeString("config"))
        } catch (e: Exception) {
            notification.close()
            status.value = Status.Stopped
            stopSelf()
            return START_NOT_STICKY
        }
        status.value = Status.Started
        notification.show(name, R.string.status_started)
        GlobalScope.launch(Dispatchers.Main) { notification.start() }
        ContextCompat.registerReceiver(
            this, closeReceiver, IntentFilter("com.torleno.vpn.SERVICE_CLOSE"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
        return START_NOT_STICKY
    }

    private fun stopCore() {
        // Only a Started core is stopped, so a close that arrives while Starting or already
        // Stopped does nothing.
        if (status.value != Status.Started) return
        status.value = Status.Stopping
        // unregisterReceiver throws for a receiver that is not registered, so the flag guards it.
        if (receiverRegistered) {
            unregisterReceiver(closeReceiver)
            receiverRegistered = false
        }
        notification.close()
        Libbox.stopService()
        status.value = Status.Stopped
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        binder.close()
        super.onDestroy()
    }
}
