/*
 * Serializable record of a script error: its name, line and column, stack trace, error name and
 * message.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioWindowError(
    val name: String,
    val column: Int,
    val line: Int,
    val stack: String,
    val errorName: String,
    val errorMessage: String
)
