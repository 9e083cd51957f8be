/*
 * Exposes the service status over the AIDL binder and pushes every status change to remote
 * callbacks. The constructor subscribes to the status `LiveData`, and each new value is sent as
 * its enum ordinal. `broadcast` runs on the main thread under a mutex, because a
 * `RemoteCallbackList` allows only one broadcast at a time. `close` kills the list so that no
 * further callbacks are delivered.
 */
package io.nekohasekai.sfa.bg

import android.os.RemoteCallbackList
import androidx.lifecycle.LiveData
import io.nekohasekai.sfa.aidl.IService
import io.nekohasekai.sfa.aidl.IServiceCallback
import io.nekohasekai.sfa.constant.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServiceBinder(private val status: LiveData<Status>) : IService.Stub() {
    private val callbacks = RemoteCallbackList<IServiceCallback>()
    private val broadcastLock = Mutex()

    /**
     * `observeForever` must run on the main thread, so the binder has to be constructed there.
     */
    init {
        status.observeForever { status ->
            broadcast { callback -> callback.onServiceStatusChanged(status.ordinal) }
        }
    }

    fun broadcast(work: (IServiceCallback) -> Unit) {
        // Each broadcast is a separate coroutine, and the mutex makes them run one after another
        // rather than nesting `beginBroadcast` calls.
        GlobalScope.launch(Dispatchers.Main) {
            broadcastLock.withLock {
                val count = callbacks.beginBroadcast()
                try {
                    for (i in 0 until count) {
                        // An exception from one callback, such as a dead remote process, is
                        // swallowed so the remaining callbacks still get the update.
                        try {
                            work(callbacks.getBroadcastItem(i))
                        } catch (_: Exception) {
                        }
                    }
                } finally {
                    // `finishBroadcast` must pair with `beginBroadcast` even if the loop throws,
                    // or the next broadcast would fail.
                    callbacks.finishBroadcast()
                }
            }
        }
    }

    fun close() {
        callbacks.kill()
    }

    /**
     * A status that has not been set yet is reported as `Stopped`.
     */
    override fun getStatus(): Int = (status.value ?: Status.Stopped).ordinal
    override fun registerCallback(callback: IServiceCallback) {
        callbacks.register(callback)
    }

    override fun unregisterCallback(callback: IServiceCallback?) {
        callbacks.unregister(callback)
    }
}
