package unnamed

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuntimePiecesTest {
    @Test
    fun createHandlerRunsWorkOnItsLooper() {
        val handler = AsyncHandlers.createHandler(Looper.getMainLooper())
        var ran = false
        handler.post { ran = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
        assertSame(Looper.getMainLooper(), handler.looper)
    }

    @Test
    fun resumeCallbackForwardsCancellationOrResumesWithTheJobsResult() {
        val cause = IllegalStateException("cancelled")
        var cancelledWith: Throwable? = null
        ResumeCallback(0, CancelHandler { cancelledWith = it }).onCancelled(cause)
        assertSame(cause, cancelledWith)

        val results = mutableListOf<Any?>()
        val continuation = object : ContinuationImpl() {
            override fun resumeWith(result: Any?) {
                results += result
            }
        }
        for (state in listOf(Closeables.Box("value"), "plain", Failure(cause))) {
            ResumeCallback(1, continuation).apply { job = Job { state } }.onCancelled(null)
        }
        assertEquals(listOf("value", "plain"), results.take(2))
        assertSame(cause, (results[2] as ThrowableWrapper).exception)
    }
}
