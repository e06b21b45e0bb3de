package com.lannelio.fplan.utils

import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.app.model.isAllowConsent
import com.lannelio.fplan.api.app.model.isDisableGps
import com.lannelio.fplan.jsInteraction.model.URLQueryItem
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * Builds URL parameters for a plan:
 *  - add defaults:
 *      AllowConsent(false)      (if not specified)
 *      DisableGps(true)         (if not specified and a location provider is attached)
 *  - serialize parameters to query items
 */
object PlanUrlBuilder {

    fun buildParamsWithDefaults(
        additionalParams: List<LanneLioPlanParameter>,
        hasLocationProvider: Boolean,
    ): List<URLQueryItem> {
        val params = additionalParams.toMutableList()
        // A caller's AllowConsent wins whatever its value; false is only the fallback.
        if (params.none { it.isAllowConsent() }) params.add(LanneLioPlanParameter.AllowConsent(false))
        // DisableGps(true) is added only when a location provider is attached and the caller gave
        // no DisableGps.
        if (params.none { it.isDisableGps() } && hasLocationProvider) params.add(LanneLioPlanParameter.DisableGps(true))
        return params.map { it.toQueryItem() }
    }

    fun appendQueryItems(url: URL, items: List<URLQueryItem>): URL {
        val query = items.joinToString("&") { qi ->
            val name = URLEncoder.encode(qi.name, Charsets.UTF_8.name())
            val value = qi.value?.let { URLEncoder.encode(it, Charsets.UTF_8.name()) }
            // URLEncoder uses form encoding, so a space becomes "+". A null or empty value gives
            // the bare name, e.g. "flag".
            if (value.isNullOrEmpty()) name else "$name=$value"
        }

        // If there is a fragment (#...), preserve it at the end and place the query before it.
        val s = url.toString()
        // Only the first '#' splits; everything after it stays in the fragment.
        val fragmentIndex = s.indexOf('#').takeIf { it >= 0 }
        val baseNoFrag = fragmentIndex?.let { s.substring(0, it) } ?: s
        val fragment = fragmentIndex?.let { s.substring(it) } ?: ""

        val sep = if (baseNoFrag.contains('?')) '&' else '?'
        return URL(baseNoFrag + sep + query + fragment)
    }
}
