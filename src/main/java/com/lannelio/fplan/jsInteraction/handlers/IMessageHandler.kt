/*
 * Defines how string messages posted from WebView JavaScript are received, with setters for a
 * listener, a plan link and a coroutine scope.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import kotlinx.coroutines.CoroutineScope

interface IMessageHandler {
    /**
     * The annotation lets page script call this method once an implementation is registered with a
     * WebView; the message may arrive null.
     */
    @JavascriptInterface
    fun postMessage(message: String?)

    fun setListener(listener: ILanneLioPlanMessageListener?)
    fun setPlanLink(planLink: LanneLioLinkType)
    fun setScope(scope: CoroutineScope)
}
