package com.lannelio.fplan.jsInteraction

import com.lannelio.fplan.ui.ILanneLioMessageListener
import com.lannelio.fplan.utils.decodeOrThrow
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable

/**
 * Receives the page's window.LanneLioJsBridge.postMessage(json) calls (through a
 * LanneLioMessageHandler) and hands each answer to the callback registered under its queryId. The
 * "windowOnError:<name>" reports of failed commands go to [onWindowError] with their error body.
 */
internal class JsBridge(
    private val onWindowError: (String) -> Unit,
) : ILanneLioMessageListener {
    private val callbacks = ConcurrentHashMap<String, (Result<String?>) -> Unit>()

    fun registerCallback(queryId: String, callback: (Result<String?>) -> Unit) {
        callbacks[queryId] = callback
    }

    fun unregisterCallback(queryId: String) {
        callbacks.remove(queryId)
    }

    override fun messageDidReceive(message: String) {
        val decoded = runCatching { message.decodeOrThrow<Message>() }.getOrNull() ?: return
        if (decoded.queryId.startsWith(WINDOW_ON_ERROR_PREFIX)) {
            decoded.error?.let(onWindowError)
            return
        }
        // Each query is answered once, so its callback goes with its answer.
        val callback = callbacks.remove(decoded.queryId) ?: return
        callback(
            if (decoded.error != null) Result.failure(IllegalStateException(decoded.error))
            else Result.success(decoded.payload)
        )
    }

    @Serializable
    private data class Message(val queryId: String, val payload: String? = null, val error: String? = null)

    companion object {
        /** The global the page posts to. */
        const val NAME = "LanneLioJsBridge"
        private const val WINDOW_ON_ERROR_PREFIX = "windowOnError:"
    }
}
