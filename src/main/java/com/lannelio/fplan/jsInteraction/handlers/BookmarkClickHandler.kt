/*
 * Receives bookmark JSON from the page script and reports it to the app listener. Inside the
 * handler's coroutine scope, the message is decoded into `LanneLioBookmark`. The listener then
 * gets either a success result or a `PlanMessageError`, together with the current plan link. The
 * setters replace the listener, plan link or scope for messages handled after the call.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface

import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.utils.JsonUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BookmarkClickHandler(planLink: LanneLioLinkType) : IMessageHandler {
    private var planLink: LanneLioLinkType
    private var listener: ILanneLioPlanMessageListener? = null
    /**
     * WebView calls JavaScript interface methods on a background thread, so launching on
     * `Main.immediate` delivers the listener callbacks on the main thread.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    init {
        this.planLink = planLink
    }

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
        // `planLink` and `listener` are read when the coroutine runs. A setter call made between
        // posting and running therefore affects this message.
        scope.launch {
            try {
                val bookmark = message
                    ?.let {
                        require(!it.isBlank()) { "Input JSON string is null or blank" }
                        JsonUtils.instance.decodeFromString(LanneLioBookmark.serializer(), it)
                    }
                    ?: throw IllegalArgumentException("Bookmark decoded as null")
                listener?.bookmarkDidClick(LanneLioResult.success(bookmark), planLink)
            } catch (e: Exception) {
                listener?.bookmarkDidClick(LanneLioResult.failure(LanneLioError.PlanMessageError(e)), planLink)
            }
        }
    }
}
