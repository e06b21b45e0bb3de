package com.lannelio.fplan.ui.webview.extensions

import android.webkit.WebView
import com.lannelio.fplan.jsInteraction.JSQuery
import com.lannelio.fplan.jsInteraction.JsBridge
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Extension for asynchronous JavaScript evaluation in Android [WebView].
 *
 * Suspends the coroutine and returns the result from [WebView.evaluateJavascript].
 *
 * @param script JavaScript code to evaluate.
 * @return Evaluation result as [Any] or null (if the result is null).
 */
internal suspend fun WebView.evaluateJavaScript(script: String): Any? =
    suspendCancellableCoroutine { cont ->
        this.evaluateJavascript(script) { result ->
            cont.resume(result)
        }
    }

/**
 * Asynchronous call to JavaScript whose response is delivered through [JsBridge].
 *
 * @param jsQuery A script template containing the `__QUERY_ID__` placeholder
 * which is replaced with a unique query ID.
 * @param jsBridge Bridge used for registering the query callback.
 * @return The result returned from JavaScript as a [String?].
 */
internal suspend fun WebView.evaluateJavaScriptAsync(
    jsQuery: JSQuery,
    jsBridge: JsBridge,
): String? = suspendCancellableCoroutine { cont ->
    val queryId = UUID.randomUUID()
        .toString()

    // Registered before anything else, so a caller cancelled at any point leaves no callback
    // behind in the bridge.
    cont.invokeOnCancellation {
        jsBridge.unregisterCallback(queryId)
    }

    // Every occurrence of the placeholder gets the same ID, which is the key the bridge callback
    // is registered under.
    val finalJs = jsQuery.value.replace("__QUERY_ID__", queryId)

    // The callback must exist before the script runs, or a fast reply could arrive unmatched. The
    // isActive check stops a late or repeated reply from resuming the continuation twice, which
    // would throw.
    jsBridge.registerCallback(queryId) { result ->
        if (cont.isActive) {
            result.fold(
                onSuccess = { cont.resume(it) },
                onFailure = { cont.resumeWithException(it) },
            )
        }
    }

    // The script's own return value is ignored; the result arrives only through the bridge.
    evaluateJavascript(finalJs, null)
}
