/*
 * Declares a callback that receives custom string messages on the main thread.
 */
package com.lannelio.fplan.api.app

import androidx.annotation.MainThread

interface ILanneLioCustomMessageHandler {
    @MainThread
    fun onMessage(message: String)
}
