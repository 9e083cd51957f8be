/*
 * Drives VPNService under Robolectric. setUp writes a profile to the same "cs_profile" store the
 * service reads, then creates the service. start sends one start command and drains the main
 * looper. disconnect sends the close broadcast, and tearDown repeats it so that no core stays
 * running into the next test. The tests check the notification's title, text and layouts, live
 * text that follows the screen state, the disconnect button, the binder's status callbacks and a
 * refused configuration.
 */
package io.nekohasekai.sfa.bg

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import com.tencent.mmkv.MMKV
import com.torleno.flutter_sing_box.R
import com.torleno.flutter_sing_box.utils.SettingsManager
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.aidl.IService
import io.nekohasekai.sfa.aidl.IServiceCallback
import io.nekohasekai.sfa.constant.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class VPNServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val profile = MMKV.mmkvWithID("cs_profile", MMKV.MULTI_PROCESS_MODE)
    private lateinit var controller: ServiceController<VPNService>
    private val service get() = controller.get()
    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(notificationManager)

    @Before
    fun setUp() {
        // SettingsManager is a process-wide object and some tests turn this flag off, so each test
        // resets it.
        SettingsManager.dynamicNotification = true
        profile.encode("name", "Frankfurt")
        profile.encode("config", "{\"outbounds\": []}")
        controller = Robolectric.buildService(VPNService::class.java, connectIntent(context)).create()
    }

    @After
    fun tearDown() {
        disconnect()
    }

    private fun start() {
        controller.startCommand(0, 1)
        idle()
    }

    private fun disconnect() {
        // The broadcast is addressed to this app's package so that it reaches the not-exported
        // receiver. If the service is not Started, it has no effect.
        context.sendBroadcast(Intent("com.torleno.vpn.SERVICE_CLOSE").setPackage(context.packageName))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tries up to 100 times, 50 ms apart, for about five seconds in all. It idles the looper
     * before each check because status updates arrive over real time.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) {
            idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun text(notification: Notification?) =
        notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun shown() = text(notifications.getNotification(1))

    @Test
    fun connectShowsTheProfileAndStoresTheConnectTime() {
        SettingsManager.dynamicNotification = false
        start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Frankfurt", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Подключено · Измеряем трафик…", text(notification))
        assertEquals(R.layout.flowpass_notification_compact, notification.contentView.layoutId)
        assertEquals(R.layout.flowpass_notification_expanded, notification.bigContentView.layoutId)
        assertNotNull(profile.decodeString("flowpass_started_at"))
        // With dynamic notifications off the text stays static.
        Thread.sleep(1500)
        // The sleep lasts longer than a second, so any periodic update would have had time to
        // replace the text.
        idle()
        assertEquals("Подключено · Измеряем трафик…", shown())
    }

    @Test
    fun blankProfileNameGivesTheDefaultTitle() {
        // A name made of a single space counts as blank, so the title falls back to the default.
        profile.encode("name", " ")
        start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("FlowPass", notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun liveStatusRerendersTheNotificationWhileTheScreenIsOn() {
        start()
        val live = Regex("Подключено ↓ .+/s ↑ .+/s · RAM \\d+ MB")
        assertTrue(waitFor { shown()?.matches(live) == true })

        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        Thread.sleep(300)
        // The test cancels the notification by hand after the screen goes off. The 300 ms wait
        // lets an update already under way land first, and the notification's absence 1.5 s later
        // shows that updates stopped.
        notificationManager.cancel(1)
        Thread.sleep(1500)
        assertNull(notifications.getNotification(1))

        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(waitFor { shown()?.matches(live) == true })
    }

    @Test
    fun statusMessageRendersRatesAndMemory() {
        SettingsManager.dynamicNotification = false
        start()
        // A second notifier renders one chosen message under the id that shown reads. Memory is
        // 157286400 = 150 × 1024 × 1024, which gives RAM 150 MB. Uplink is 1536 = 1.5 × 1024,
        // which gives 1.5 KB/s after ↑. Downlink is 0, which stays 0 B/s after ↓.
        ServiceNotification(MutableLiveData(Status.Started), service)
            .updateStatus(StatusMessage(157286400, 1536, 0))
        assertEquals("Подключено ↓ 0 B/s ↑ 1.5 KB/s · RAM 150 MB", shown())
    }

    @Test
    fun disconnectButtonStopsTheService() {
        SettingsManager.dynamicNotification = false
        start()
        val expanded = shadowOf(service).lastForegroundNotification.bigContentView
        // The expanded layout is inflated into a real view tree so that its disconnect button can
        // be clicked.
        val view = expanded.apply(context, FrameLayout(context))
        view.findViewById<Button>(R.id.flowpass_disconnect)!!.performClick()
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(profile.decodeString("flowpass_started_at"))
    }

    @Test
    fun binderReportsEveryStatusChangeToRegisteredCallbacks() {
        // asInterface on a binder from the same process returns the stub itself, so these calls
        // run directly on the test thread.
        val binder = IService.Stub.asInterface(service.onBind(connectIntent(context)))
        assertEquals(Status.Stopped.ordinal, binder.getStatus())
        val received = mutableListOf<Int>()
        // The throwing callback is registered before the recording one, to check that a failing
        // client does not keep later clients from hearing status changes.
        val failing = object : IServiceCallback.Stub() {
            override fun onServiceStatusChanged(status: Int) = throw IllegalStateException("client gone")
        }
        val recording = object : IServiceCallback.Stub() {
            override fun onServiceStatusChanged(status: Int) {
                received += status
            }
        }
        binder.registerCallback(failing)
        binder.registerCallback(recording)
        // Anything sent on registration is drained and then discarded, which leaves only the start
        // and disconnect cycle in the list.
        idle()
        received.clear()

        start()
        disconnect()
        assertEquals(listOf(Status.Starting, Status.Started, Status.Stopping, Status.Stopped).map { it.ordinal }, received)
        assertEquals(Status.Stopped.ordinal, binder.getStatus())

        // After unregistering, another start must add nothing, so the count stays at four.
        binder.unregisterCallback(recording)
        start()
        assertEquals(4, received.size)
    }

    @Test
    fun refusedConfigStopsTheServiceAgain() {
        // Text that is not a JSON object makes the core refuse to start, which takes the service's
        // rollback path.
        profile.encode("config", "not json")
        val binder = IService.Stub.asInterface(service.onBind(connectIntent(context)))
        start()
        assertEquals(Status.Stopped.ordinal, binder.getStatus())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
