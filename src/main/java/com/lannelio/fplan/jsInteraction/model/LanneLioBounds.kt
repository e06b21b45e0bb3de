/*
 * Serializable rectangle defined by its left-top and right-bottom corner points.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable data class LanneLioBounds(val leftTop: LanneLioPoint, val rightBottom: LanneLioPoint)
