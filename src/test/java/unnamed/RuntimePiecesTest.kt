/*
 * Checks that AsyncHandlers.createHandler gives a handler bound to the given looper. It also
 * checks that ResumeCallback either passes a cancellation cause to its CancelHandler or resumes a
 * waiting coroutine with its job's final state.
 */
package unnamed

import android.os.Looper
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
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
        // The main looper is paused, so posted work runs only when the looper is idled.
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

        // The job's final state, as a real waiting coroutine receives it
        fun resumeWith(state: Any) = runCatching {
            runBlocking {
                suspendCancellableCoroutine<Any?> {
                    // Job is a Java single-method interface, so the lambda supplies getState. With
                    // a job attached, onCancelled(null) is expected to resume the real
                    // continuation with that state.
                    ResumeCallback(1, it).apply { job = Job { state } }.onCancelled(null)
                }
            }
        }
        assertEquals("plain", resumeWith("plain").getOrNull())
        // CompletedExceptionally is internal to kotlinx.coroutines, so the test builds it by
        // reflection. Resuming with it should make the coroutine throw the cause, which is
        // compared by message.
        val failed = Class.forName("kotlinx.coroutines.CompletedExceptionally")
            .getConstructor(Throwable::class.java, Boolean::class.java).newInstance(cause, false)
        assertEquals(cause.message, resumeWith(failed).exceptionOrNull()?.message)
    }
}
