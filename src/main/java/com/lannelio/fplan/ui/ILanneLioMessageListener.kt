/*
 * Single-method callback that receives string messages from the plan page.
 */
package com.lannelio.fplan.ui

internal fun interface ILanneLioMessageListener {
    fun messageDidReceive(message: String)
}
