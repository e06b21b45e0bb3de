/*
 * Lets page JavaScript call postMessage, and passes each message string to the listener inside a
 * coroutine.
 */
package com.lannelio.fplan.ui

import android.webkit.JavascriptInterface

import androidx.annotation.MainThread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LanneLioMessageHandler(
    private val listener: ILanneLioMessageListener,
    private val scope: CoroutineScope,
) {
    @JavascriptInterface
    @MainThread
    fun postMessage(message: String) {
        // The call returns at once, and the listener runs later on the scope's dispatcher.
        scope.launch {
            listener.messageDidReceive(message)
        }
    }
}
