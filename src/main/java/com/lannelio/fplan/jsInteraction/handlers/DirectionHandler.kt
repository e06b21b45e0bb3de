/*
 * Turns direction JSON posted from the plan's web page into a LanneLioDirection and passes it,
 * with the current plan link, to the registered listener. Decoding runs in a launched coroutine,
 * by default on the main dispatcher. Any failure reaches the listener as a failure result instead
 * of escaping to the JavaScript caller.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioDirection
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DirectionHandler(private var planLink: LanneLioLinkType) : IMessageHandler {

    private var listener: ILanneLioPlanMessageListener? = null
    private var scope = CoroutineScope(Dispatchers.Main.immediate)

    override fun setListener(listener: ILanneLioPlanMessageListener?) {
        this.listener = listener
    }

    override fun setPlanLink(planLink: LanneLioLinkType) {
        this.planLink = planLink
    }

    override fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }

    @JavascriptInterface
    override fun postMessage(message: String?) {
        // The listener and planLink fields are read when this coroutine body runs, not when the
        // message arrives, so a setter call made in between takes effect for this message.
        scope.launch {
            try {
                val direction = message?.let {
                    require(it.isNotBlank()) { "Input JSON string is null or blank" }
                    JsonUtils.instance.decodeFromString(LanneLioDirection.serializer(), it)
                } ?: throw IllegalArgumentException("Direction decoded as null")

                listener?.directionDidBuild(LanneLioResult.success(direction), planLink)
            } catch (e: Exception) {
                listener?.directionDidBuild(LanneLioResult.failure(LanneLioError.PlanMessageError(e)), planLink)
            }
        }
    }
}
