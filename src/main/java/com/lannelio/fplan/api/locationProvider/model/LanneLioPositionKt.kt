@file:JvmName("LanneLioPositionKt")

package com.lannelio.fplan.api.locationProvider.model

/**
 * Returns true if the position contains usable coordinates.
 *
 * Requires either:
 * - [x] and [y], or
 * - [lat] and [lng]
 *
 * Additionally, any available values are checked to not be
 * Infinity or NaN, which can otherwise break location processing.
 */
internal fun LanneLioPosition.isValid() = (x != null && y != null && !x.isInfinite() && !x.isNaN() && !y.isInfinite() && !y.isNaN()) ||
        (lat != null && lng != null && !lat.isInfinite() && !lat.isNaN() && !lng.isInfinite() && !lng.isNaN())

/**
 * Sanitizes invalid numeric values in the position.
 *
 * Currently replaces NaN/Infinity angle with null
 * to avoid propagating invalid rotation data.
 *
 * Returns a new instance when changes are applied.
 */
internal fun LanneLioPosition.sanitized() = angle?.let{ if (it.isInfinite() || it.isNaN()) this.copy(angle = null) else this } ?: this
