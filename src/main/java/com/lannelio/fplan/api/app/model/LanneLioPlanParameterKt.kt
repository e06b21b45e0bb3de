/*
 * Gives boolean type checks for AllowConsent and DisableGps that match whatever the wrapped value
 * is; JvmName fixes the Java class name.
 */
@file:JvmName("LanneLioPlanParameterKt")

package com.lannelio.fplan.api.app.model

fun LanneLioPlanParameter.isAllowConsent(): Boolean {
    return when(this) {
        is LanneLioPlanParameter.AllowConsent -> true
        else -> false
    }
}

internal fun LanneLioPlanParameter.isDisableGps(): Boolean {
    return when(this) {
        is LanneLioPlanParameter.DisableGps -> true
        else -> false
    }
}
