package com.lannelio.fplan.ui.webview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import androidx.core.net.toUri

/** Schemes the WebView handles itself; navigation to these proceeds in-WebView. */
private val WEB_VIEW_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript")

/** Schemes that are never opened externally and are blocked for every frame. */
private val RESERVED_SCHEMES = setOf("ws", "wss", "filesystem", "view-source", "android-app", "file", "content", "chrome")

/** Intent URI fallback extra carrying the real https destination. */
private const val EXTRA_BROWSER_FALLBACK_URL = "browser_fallback_url"

/** Returns true if [scheme] is in [RESERVED_SCHEMES]. */
internal fun isReservedScheme(scheme: String?): Boolean =
    scheme?.lowercase() in RESERVED_SCHEMES

/**
 * Returns true if [scheme] looks like an external app deep link rather than a WebView-supported/allowed scheme.
 */
internal fun isExternalAppScheme(scheme: String?): Boolean {
    if (scheme.isNullOrEmpty()) return false
    val s = scheme.lowercase()
    return s !in WEB_VIEW_SCHEMES && s !in RESERVED_SCHEMES
}

private fun isWebScheme(scheme: String?): Boolean {
    val s = scheme?.lowercase()
    return s == "http" || s == "https"
}

/**
 * Returns true when an http(s) [host] differs from [currentHost] and should be opened in the OS browser
 * instead of the in-app WebView. Host comparison is case-insensitive.
 *
 * @param currentHost host of the requesting page, or null when unknown.
 */
internal fun isExternalWebLink(scheme: String?, host: String?, currentHost: String?): Boolean {
    if (!isWebScheme(scheme)) return false
    if (host.isNullOrEmpty()) return false
    if (currentHost.isNullOrEmpty()) return false
    return !host.equals(currentHost, ignoreCase = true)
}

/** Classifies a navigation request into the [ExternalLinkAction] to take. */
internal fun decideExternalLinkAction(
    isForMainFrame: Boolean,
    isRedirect: Boolean,
    hasGesture: Boolean,
    isGetRequest: Boolean,
    scheme: String?,
    host: String?,
    currentHost: String?,
): ExternalLinkAction = when {
    // Reserved schemes are blocked regardless of frame.
    isReservedScheme(scheme) -> ExternalLinkAction.BLOCK
    // Subframes load any non-reserved scheme in place; app links and external web links are
    // handled only for the main frame.
    !isForMainFrame -> ExternalLinkAction.LOAD
    isExternalAppScheme(scheme) -> {
        // App links are only opened on a user gesture and never loaded in the WebView.
        if (hasGesture) ExternalLinkAction.OPEN_APP else ExternalLinkAction.BLOCK
    }
    // Redirects, non-GET requests, navigations without a gesture and an unknown currentHost all
    // stay in the WebView.
    !isRedirect && hasGesture && isGetRequest && isExternalWebLink(scheme, host, currentHost) ->
        ExternalLinkAction.OPEN_WEB
    else -> ExternalLinkAction.LOAD
}

/**
 * Builds the [Intent] that would open [url] externally, without starting it or falling back.
 *
 * Intent URIs are sanitized (ACTION_VIEW, no component/selector, no fallback extra). Returns null when an
 * intent URI cannot be parsed or its data uses a reserved scheme.
 */
internal fun createExternalIntent(url: String): Intent? {
    if (isIntentUri(url)) {
        val intent = parseIntentUri(url) ?: return null

        // These fields are overwritten so an intent: URI can only view its data through a
        // browsable activity, not name a component or selector.
        intent.action = Intent.ACTION_VIEW
        intent.component = null
        intent.selector = null
        intent.removeExtra(EXTRA_BROWSER_FALLBACK_URL)

        val data = intent.data
        // The data scheme is known only after parsing; null data has no scheme and is not rejected
        // here.
        if (isReservedScheme(data?.scheme)) return null

        return intent
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    } else {
        return Intent(Intent.ACTION_VIEW, url.toUri())
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

/**
 * Builds a validated fallback `http(s)` intent for an `intent:` URI carrying `browser_fallback_url`,
 * or null when none applies.
 */
internal fun createBrowserFallbackIntent(url: String): Intent? {
    if (!isIntentUri(url)) return null
    val fallbackUrl = parseIntentUri(url)
        ?.getStringExtra(EXTRA_BROWSER_FALLBACK_URL)
        ?.toUri() ?: return null
    // Only http and https fallbacks are started; any other scheme in the extra yields null.
    if (!isWebScheme(fallbackUrl.scheme)) return null
    return Intent(Intent.ACTION_VIEW, fallbackUrl)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/**
 * Opens [url] in an external app, or the OS browser via an `intent:` `browser_fallback_url`.
 *
 * The intent from [createExternalIntent] is started only if it does not target the host application
 * ([isHostAppTarget]); otherwise, or if starting fails, the validated `http(s)` fallback is tried.
 * Returns whether an activity was started.
 */
internal fun Context.openExternalUrl(url: String): Boolean {
    val isIntentUri = isIntentUri(url)
    // An intent that targets the host app is dropped, so the fallback is tried instead.
    val externalIntent = createExternalIntent(url)?.takeIf { !isHostAppTarget(it, isIntentUri) }
    if (externalIntent != null && tryStartActivity(externalIntent)) return true

    val fallbackIntent = createBrowserFallbackIntent(url) ?: return false
    return tryStartActivity(fallbackIntent)
}

/**
 * Returns true when the external [Intent] targets the host application.
 *
 * An explicit package is compared directly. Plain web URLs are never treated as host-app targets. Otherwise the
 * intent is resolved restricted to the host package.
 */
private fun Context.isHostAppTarget(intent: Intent, isIntentUri: Boolean): Boolean {
    val packageName = intent.`package`
    if (packageName != null) return packageName == this.packageName
    // An intent: URI with http(s) data still goes through the resolution below.
    if (!isIntentUri && isWebScheme(intent.data?.scheme)) return false

    // Copied so that setPackage leaves the intent that will be started unchanged.
    val hostAppIntent = Intent(intent).setPackage(this.packageName)
    return packageManager.resolveActivityCompat(hostAppIntent) != null
}

private fun PackageManager.resolveActivityCompat(intent: Intent): ResolveInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the flags are passed as ResolveInfoFlags; MATCH_DEFAULT_ONLY limits matches
        // to activities an implicit startActivity could launch.
        resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
    } else {
        @Suppress("DEPRECATION")
        resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    }

/** Starts [intent], returning false if no activity could be started. */
private fun Context.tryStartActivity(intent: Intent): Boolean =
    try {
        startActivity(intent)
        true
    } catch (_: RuntimeException) {
        false
    }

/**
 * Case-insensitive, so "INTENT:" also counts.
 */
private fun isIntentUri(url: String): Boolean = url.startsWith("intent:", ignoreCase = true)

private fun parseIntentUri(url: String): Intent? =
    try {
        // A malformed URI throws URISyntaxException, which becomes null.
        Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
    } catch (_: Exception) {
        null
    }
