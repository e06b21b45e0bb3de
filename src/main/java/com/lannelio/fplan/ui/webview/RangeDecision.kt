/*
 * Three outcomes of reading a Range header: pass through, 416, or an inclusive byte span.
 */
package com.lannelio.fplan.ui.webview

sealed class RangeDecision {
    object NotHandled : RangeDecision()
    object Unsatisfiable : RangeDecision()
    data class Partial(val start: Long, val endInclusive: Long) : RangeDecision()
}
