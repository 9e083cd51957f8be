/*
 * Tests the update flow against a local HttpServer on a free port, which serves /update.apk with a
 * body and status code that each case can change. The shadow package manager gives the installed
 * app the signer "app", and declareArchive describes the archive the download is saved as.
 * download runs UpdateInstaller.downloadAndInstall from a resumed MainActivity and returns null or
 * the error message. stored reads the "update_status" preferences, and deliver sends an install
 * result to UpdateInstallReceiver.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import ru.flowpass.connect.MainActivity
import ru.flowpass.connect.UpdateConfirmationActivity
import ru.flowpass.connect.UpdateInstallReceiver
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateInstallerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(context.packageManager)
    private val apk = ByteArray(300 * 1024) { it.toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var body = apk
    private var code = 200
    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)!!
    private val installerIntent = Intent("android.content.pm.action.CONFIRM_INSTALL")

    @Before
    fun setUp() {
        server.createContext("/update.apk") { exchange ->
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        packageManager.getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo("app")
        // download leaves a MainActivity resumed, which sets this static flag, so each test starts
        // from false.
        MainActivity.foreground = false
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * SigningInfo is created through Shadow.newInstanceOf and given one signature per name, built
     * from the name's bytes.
     */
    private fun signingInfo(vararg signers: String): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        .also { shadowOf(it).setSignatures(signers.map { name -> Signature(name.toByteArray()) }.toTypedArray()) }

    private fun declareArchive(packageName: String = context.packageName, signer: String = "app", version: Long = 2) {
        // Archive info is keyed by this path, so it must name the file the download is written to.
        val path = File(File(context.cacheDir, "updates"), "flowpass-update.apk").path
        packageManager.setPackageArchiveInfo(path, PackageInfo().apply {
            this.packageName = packageName
            signingInfo = signingInfo(signer)
            // The defaults match the installed app's package and signer and use version 2. Each
            // refused case changes one of these, and version 1 is rejected as already installed.
            longVersionCode = version
        })
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Downloads through MainActivity as the app's screens would; gives null or the error. */
    private fun download(sha256: String = sha256(apk)): String? {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The result is read right after the call, so a callback that has not run by then leaves
        // this sentinel and fails the assertion.
        var result: String? = "no callback"
        UpdateInstaller.downloadAndInstall(
            activity, "http://127.0.0.1:${server.address.port}/update.apk", sha256,
            object : UpdateCallback {
                override fun onComplete() {
                    result = null
                }

                override fun onError(message: String) {
                    result = message
                }
            })
        return result
    }

    private fun stored() = context.getSharedPreferences("update_status", Context.MODE_PRIVATE)
        .let { it.getString("status", null) to it.getInt("progress", -1) }

    private fun deliver(status: Int) {
        // The explicit component reaches the receiver directly, and EXTRA_INTENT carries the
        // intent the installer would have launched.
        context.sendBroadcast(
            Intent(context, UpdateInstallReceiver::class.java).setAction("ru.flowpass.connect.UPDATE_RESULT")
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, installerIntent)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadCommitsAnInstallSession() {
        declareArchive()
        val progress = mutableListOf<Int>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == "progress" && prefs.getString("status", null) == "downloading") progress += prefs.getInt(key, 0)
        }
        context.getSharedPreferences("update_status", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
        assertNull(download())
        assertEquals("pending" to 100, stored())
        // Exactly one session exists, and it is for this app's own package.
        val session = context.packageManager.packageInstaller.allSessions.single()
        assertEquals(context.packageName, session.appPackageName)
        // Listeners hear of each stored value on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // At least one value strictly between 0 and 100 shows that progress was reported during
        // the download, not only at its ends.
        assertTrue(progress.any { it in 1..99 })
    }

    @Test
    fun everyRefusedDownloadFails() {
        val checkFailed = "Проверка обновления не пройдена. Попробуйте снова."
        val otherSigner = "Подпись обновления не совпадает с Korvenlo."
        // Each case changes one input from a good download: a wrong digest, an empty body, a 404,
        // another package, another signer, or version 1. The "sha" marker selects the wrong-digest
        // case.
        val cases = listOf<Pair<() -> Unit, String>>(
            { declareArchive() } to "sha",
            { body = ByteArray(0) } to checkFailed,
            { code = 404 } to "Не удалось скачать обновление.",
            { declareArchive(packageName = "com.example.other") } to otherSigner,
            { declareArchive(signer = "someone else") } to otherSigner,
            { declareArchive(version = 1) } to "Эта версия уже установлена.",
        )
        for ((arrange, message) in cases) {
            // body and code are shared fields, so each case starts from a good response before
            // arranging its change.
            body = apk
            code = 200
            arrange()
            val expected = if (message == "sha") checkFailed else message
            // The digest is taken after arrange, so in every case except the marker it matches the
            // served body. The empty body still fails its check.
            assertEquals(expected, download(if (message == "sha") "0".repeat(64) else sha256(body)))
            assertEquals("failed" to 0, stored())
            assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
        }
    }

    @Test
    fun pendingUserActionShowsTheReadyNotificationThatConfirmsOnce() {
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION)
        val notification = shadowOf(notificationManager).getNotification(4092)
        assertEquals("updates", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(UpdateConfirmationActivity::class.java.name, opened.component!!.className)

        // Creating the confirmation activity must launch the installer intent exactly once, finish
        // the activity, and remove the ready notification.
        val confirmation = Robolectric.buildActivity(UpdateConfirmationActivity::class.java, opened).create().get()
        assertEquals(installerIntent.action, shadowOf(context).nextStartedActivity.action)
        assertNull(shadowOf(context).nextStartedActivity)
        assertTrue(confirmation.isFinishing)
        assertNull(shadowOf(notificationManager).getNotification(4092))
    }

    @Test
    fun pendingUserActionLaunchesAtOnceWhileTheAppIsInFront() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(MainActivity.foreground)
        // While an activity is in front, the installer intent is started directly and no ready
        // notification is posted.
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(installerIntent.action, shadowOf(context).nextStartedActivity.action)
        assertNull(shadowOf(notificationManager).getNotification(4092))
        activity.pause()
        assertFalse(MainActivity.foreground)
    }

    @Test
    fun mainActivityLaunchesAPendingUpdateOnResumeOnce() {
        UpdateInstaller.pendingIntent = installerIntent
        // setup resumes the activity once, and resume runs again after pause. Only one launch is
        // expected, so the first resume consumes the pending intent.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume()
        assertSame(installerIntent, shadowOf(context).nextStartedActivity)
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun installResultsStoreTheirStatus() {
        // STATUS_FAILURE_INCOMPATIBLE has no branch of its own, so it lands in the receiver's else
        // case.
        for ((status, expected) in listOf(
            PackageInstaller.STATUS_SUCCESS to ("installed" to 100),
            PackageInstaller.STATUS_FAILURE_ABORTED to ("cancelled" to 0),
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to ("failed" to 0),
        )) {
            deliver(status)
            assertEquals(expected, stored())
        }
    }

    @Test
    fun signatureSetIgnoresOrderAndIsEmptyWithoutSigners() {
        // The same two signers in either order give equal sets of size 2, and a PackageInfo
        // without signing info gives an empty set.
        val forward = UpdateInstaller.signatureSet(PackageInfo().apply { signingInfo = signingInfo("a", "b") })
        val backward = UpdateInstaller.signatureSet(PackageInfo().apply { signingInfo = signingInfo("b", "a") })
        assertEquals(2, forward.size)
        assertEquals(forward, backward)
        assertTrue(UpdateInstaller.signatureSet(PackageInfo()).isEmpty())
    }
}
