/*
 * Receives a position as JSON from the plan's JavaScript, decodes it into LanneLioPosition and
 * forwards success or failure to currentPositionDidChange with the current plan link. setListener,
 * setPlanLink and setScope may be called at any time; each message uses the values present when
 * its coroutine runs.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CurrentPositionChangedHandler(private var planLink: LanneLioLinkType) : IMessageHandler {

    override fun setListener(listener: ILanneLioPlanMessageListener?) {
        this.listener = listener
    }

    override fun setPlanLink(planLink: LanneLioLinkType) {
        this.planLink = planLink
    }

    override fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }

    private var listener: ILanneLioPlanMessageListener? = null
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Exposes method to js
     */
    @JavascriptInterface
    override fun postMessage(message: String?) {
        scope.launch {
            try {
                if (message == null) throw IllegalArgumentException("Position decoded as null")
                // Null was rejected above, so only empty or whitespace input such as "  " fails
                // here, with an IllegalArgumentException.
                require(message.isNotBlank()) { "Input JSON string is null or blank" }
                val adv = JsonUtils.instance.decodeFromString<LanneLioPosition>(message)
                listener?.currentPositionDidChange(LanneLioResult.success(adv),planLink)
            } catch (e: Exception) {
                listener?.currentPositionDidChange(LanneLioResult.failure(LanneLioError.PlanMessageError(e)),planLink)
            }
        }
    }
}
