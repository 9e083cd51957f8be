/*
 * Owns the foreground notification of a running service and keeps it current. `show` creates the
 * channel, records the connection start time the first time the started status arrives, and puts
 * the service in the foreground. `start` then connects a status `CommandClient` and a screen
 * on/off receiver, but only when dynamic notifications are enabled and permitted. Each status
 * message is re-rendered through `updateStatus`. `close` undoes all of this and clears the saved
 * start time.
 */
package io.nekohasekai.sfa.bg

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LiveData
import com.torleno.flutter_sing_box.R
import com.torleno.flutter_sing_box.cs.PluginManager
import com.torleno.flutter_sing_box.utils.SettingsManager
import com.tencent.mmkv.MMKV
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.utils.CommandClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("PrivateApi")
class ServiceNotification(
    private val status: LiveData<Status>, private val service: Service
) : BroadcastReceiver(), CommandClient.Handler {
    companion object {
        private const val notificationId = 1
        private const val notificationChannel = "service"
        /**
         * Android 12 and later require pending intents to declare mutability, and both intents
         * here are immutable.
         */
        val flags = PendingIntent.FLAG_IMMUTABLE

        fun checkPermission(): Boolean {
            // Below Android 13 there is no runtime notification permission, so the check always
            // passes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return true
            }
            return PluginManager.notification.areNotificationsEnabled()
        }
    }

    /**
     * This flag lets `close` unregister only after a registration, because unregistering an
     * unknown receiver throws.
     */
    private var receiverRegistered = false
    /**
     * The client delivers status messages back to this object's `updateStatus` and does its work
     * on the IO dispatcher.
     */
    private val commandClient =
        CommandClient(Dispatchers.IO, CommandClient.ConnectionType.Status, this)
    /**
     * The builder is created once and shared, so every `render` overwrites the title, text and
     * views on the same instance.
     */
    private val notificationBuilder by lazy {
        // `getIdentifier` returns 0 when the drawable is missing, and the icon then falls back to
        // `ic_menu`.
        val statusIcon = service.resources.getIdentifier(
            "ic_flowpass_status", "drawable", service.packageName
        )
        val builder = NotificationCompat.Builder(
            service,
            notificationChannel
        )
            .setShowWhen(false)
            .setOngoing(true)
            .setContentTitle("FlowPass")
            .setOnlyAlertOnce(true)
        builder.setSmallIcon(if (statusIcon == 0) R.drawable.ic_menu else statusIcon)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        builder.setContentIntent(
            PendingIntent.getActivity(
                service, 0,
                PluginManager.launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                flags
            )
        )
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        builder
    }
    private var profileName = "FlowPass"
    /**
     * The disconnect broadcast is limited to this app's own package.
     */
    private val disconnectIntent by lazy {
        PendingIntent.getBroadcast(
            service, 0,
            Intent("com.torleno.vpn.SERVICE_CLOSE").setPackage(service.packageName),
            flags
        )
    }
    /**
     * Uses the `elapsedRealtime` time base the chronometer needs, and 0 means no connection has
     * been recorded.
     */
    private var connectedAtMs = 0L

    private fun registerReceiver() {
        service.registerReceiver(this, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })
        receiverRegistered = true
    }

    /**
     * Turning the screen off stops the status stream, and turning it on resumes it, so no updates
     * are rendered while the screen is off.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> commandClient.connect()
            Intent.ACTION_SCREEN_OFF -> commandClient.disconnect()
            else -> {}
        }
    }

    private fun render(details: String): Notification {
        val builder = notificationBuilder
            .setContentTitle(profileName)
            .setContentText(details)
            .setCustomContentView(
                views(R.layout.flowpass_notification_compact, details)
            )
            .setCustomBigContentView(
                views(R.layout.flowpass_notification_expanded, details)
            )
        return builder.build()
    }

    private fun views(layout: Int, details: String) = RemoteViews(service.packageName, layout).apply {
        setTextViewText(R.id.flowpass_country, profileName)
        setTextViewText(R.id.flowpass_details, details)
        // Infix `and` binds tighter than `==`, so the night bits are masked before the comparison.
        val night = service.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val title = if (night) Color.WHITE else Color.rgb(32, 33, 36)
        val muted = if (night) Color.rgb(221, 225, 230) else Color.rgb(76, 80, 86)
        setTextColor(R.id.flowpass_country, title)
        setTextColor(R.id.flowpass_details, muted)
        setTextColor(R.id.flowpass_time, muted)
        // Once connected, the chronometer runs from `connectedAtMs`; before that it is based on
        // now and stays stopped.
        setChronometer(
            R.id.flowpass_time, if (connectedAtMs > 0) connectedAtMs else SystemClock.elapsedRealtime(),
            null, connectedAtMs > 0
        )
        // Only the expanded layout has the disconnect button.
        if (layout == R.layout.flowpass_notification_expanded) {
            setTextColor(R.id.flowpass_disconnect, title)
            setOnClickPendingIntent(R.id.flowpass_disconnect, disconnectIntent)
        }
    }

    @SuppressLint("WrongConstant")
    fun show(profileName: String, contentTextId: Int) {
        val pluginManager = PluginManager
        pluginManager.notification.createNotificationChannel(
            NotificationChannel(
                notificationChannel,
                "Подключение FlowPass",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // A blank profile name falls back to the default title.
        this.profileName = profileName.ifBlank { null } ?: "FlowPass"
        // The start time is recorded only once per connection, and the wall-clock value is saved
        // to multi-process MMKV so it can be read across processes.
        if (contentTextId == R.string.status_started && connectedAtMs == 0L) {
            connectedAtMs = SystemClock.elapsedRealtime()
            MMKV.mmkvWithID("cs_profile", MMKV.MULTI_PROCESS_MODE)
                .encode("flowpass_started_at", System.currentTimeMillis().toString())
        }
        service.startForeground(notificationId, render(
            if (contentTextId == R.string.status_started)
                "Подключено · Измеряем трафик…" else "Подключаемся…"
        ))
    }

    suspend fun start() {
        // This sets a start time even if `show` never received the started status.
        if (connectedAtMs == 0L) connectedAtMs = SystemClock.elapsedRealtime()
        // With dynamic notifications off or not permitted, neither the status stream nor the
        // receiver is started.
        if (!SettingsManager.dynamicNotification || !checkPermission()) {
            return
        }
        commandClient.connect()
        // The receiver is registered on the main thread.
        withContext(Dispatchers.Main) {
            registerReceiver()
        }
    }

    override fun updateStatus(status: StatusMessage) {
        // Integer division converts bytes to megabytes, so 52,428,800 bytes gives 50.
        val rss = status.memory / (1024 * 1024)
        val details = buildString {
            append("Подключено")
            append(" ↓ ${Libbox.formatBytes(status.downlink)}/s")
            append(" ↑ ${Libbox.formatBytes(status.uplink)}/s")
            append(" · RAM ${rss} MB")
        }
        // Reusing the foreground notification ID replaces the existing notification instead of
        // adding a new one.
        PluginManager.notification.notify(
            notificationId, render(details)
        )
    }

    fun close() {
        MMKV.mmkvWithID("cs_profile", MMKV.MULTI_PROCESS_MODE)
            .removeValueForKey("flowpass_started_at")
        // Resetting to 0 lets the next `show` record a fresh start time.
        connectedAtMs = 0L
        commandClient.disconnect()
        // The notification is removed along with the foreground state.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        if (receiverRegistered) {
            service.unregisterReceiver(this)
            receiverRegistered = false
        }
    }

}
