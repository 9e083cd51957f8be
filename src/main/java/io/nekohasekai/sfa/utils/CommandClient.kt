package io.nekohasekai.sfa.utils

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Reads the running core's status about once a second and hands each message to the handler.
 */
class CommandClient(
    private val context: CoroutineContext,
    private val connectionType: ConnectionType,
    private val handler: Handler,
) {
    enum class ConnectionType {
        Status,
    }

    interface Handler {
        fun updateStatus(status: StatusMessage)
    }

    @Volatile
    private var job: Job? = null

    fun connect() {
        disconnect()
        job = CoroutineScope(context).launch {
            while (isActive) {
                val status = when (connectionType) {
                    // Without a running core there is nothing to read, and polling ends.
                    ConnectionType.Status -> runCatching { Libbox.readStatus() }.getOrNull() ?: break
                }
                handler.updateStatus(status)
                delay(1000)
            }
        }
    }

    fun disconnect() {
        job?.cancel()
        job = null
    }
}
