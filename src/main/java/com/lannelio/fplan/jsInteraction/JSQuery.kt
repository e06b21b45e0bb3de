/*
 * Turns each SDK command into a JavaScript string that calls the ___fp object in the web page. The
 * `value` property does the conversion, and JSON-encodes arguments through JsonUtils.instance.
 * Action commands go through wrapInCheck. It waits for window.__sdkFpReady and reports thrown
 * errors to window.LanneLioJsBridge, tagged by the private `name`. Read commands are bare
 * expression statements. Search builds its own promise chain and posts its result under the
 * literal queryId "__QUERY_ID__". The companion builds scripts that install or clear ___fp
 * callbacks, which forward events to the lanneLioCustomHandler bridge.
 */
package com.lannelio.fplan.jsInteraction

import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioBounds
import com.lannelio.fplan.jsInteraction.model.LanneLioElementsVisibility
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioPOISelectors
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import com.lannelio.fplan.jsInteraction.model.LanneLioZoomOptions
import com.lannelio.fplan.jsInteraction.model.URLQueryItem
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Each object is a command without arguments, and each data class carries the arguments that
 * `value` encodes into the call.
 */
internal sealed class JSQuery {
    object FindLocation : JSQuery()
    object SwitchView : JSQuery()

    object BoothsList : JSQuery()
    object CategoriesList : JSQuery()
    object ExhibitorsList : JSQuery()

    object GetElementsVisibility : JSQuery()

    object GetFloors : JSQuery()
    object GetGeoConfig : JSQuery()

    object IsGpsTrackingEnabled : JSQuery()

    object ZoomIn : JSQuery()
    object ZoomOut : JSQuery()
    object Reset : JSQuery()

    object DeselectCurrentPosition : JSQuery()
    object DeselectRoute : JSQuery()

    data class ActivateFloor(val floor: LanneLioFloor) : JSQuery()
    data class ApplyParameters(val params: List<URLQueryItem>) : JSQuery()
    data class ChangeLanguage(val language: String) : JSQuery()
    data class FitBounds(val bounds: LanneLioBounds? = null, val options: LanneLioZoomOptions? = null) : JSQuery()
    data class HighlightBooths(val externalIds: List<String>) : JSQuery()
    data class HighlightEntities(val externalIds: List<String>) : JSQuery()
    data class HighlightExhibitors(val externalIds: List<String>) : JSQuery()
    data class SetGpsTrackingEnabled(val isEnabled: Boolean) : JSQuery()
    data class SelectBooth(val nameOrExternalId: String) : JSQuery()
    data class SelectCategory(val name: String?) : JSQuery()
    data class SelectCurrentPosition(val position: LanneLioPosition, val focus: Boolean) : JSQuery()
    data class SelectExhibitor(val nameOrExternalId: String) : JSQuery()
    data class SelectRoute(val waypoints: List<LanneLioRouteWaypoint>) : JSQuery()
    data class SelectRouteFrom(val from: LanneLioRouteWaypoint?, val to: LanneLioRouteWaypoint?) : JSQuery()
    data class SelectAccessibleRoute(val waypoints: List<LanneLioRouteWaypoint>) : JSQuery()
    data class SetBookmarks(val bookmarks: List<LanneLioBookmark>) : JSQuery()
    data class SetElementsVisibility(val visibility: LanneLioElementsVisibility) : JSQuery()
    data class ZoomTo(val selectors: LanneLioPOISelectors, val options: LanneLioZoomOptions? = null) : JSQuery()

    data class GetBounds(val selectors: LanneLioPOISelectors) : JSQuery()

    data class GetOptimizedRoutes(val waypoints: List<LanneLioRouteWaypoint>) : JSQuery()

    data class Search(val text: String) : JSQuery()

    data class EvaluateCustomQuery(val query: String) : JSQuery()

    /**
     * Both this `when` and the one in `name` are exhaustive over the sealed subclasses, so a new
     * subclass needs a branch in each. Strings go through String.serializer(), so they arrive
     * quoted and escaped. For example, ChangeLanguage("de") yields ___fp.changeLanguage("de")
     * inside the wrapper.
     */
    val value: String
        get() = when(this) {
            is ActivateFloor -> JsonUtils.instance.run { wrapInCheck("___fp.activateFloor(${ encodeToString(LanneLioFloor.serializer().nullable, floor) })") }
            is ApplyParameters -> wrapInCheck("___fp.applyParameters('${ params.joinToString("&") { it.toString() }  }')")
            is ChangeLanguage -> JsonUtils.instance.run { wrapInCheck("___fp.changeLanguage(${ encodeToString(String.serializer().nullable, language) })") }
            FindLocation -> wrapInCheck("___fp.findLocation()")
            is FitBounds -> {
                // With no bounds, any given options are dropped and fitBounds is called with no
                // arguments.
                if (bounds == null) {
                    wrapInCheck("___fp.fitBounds()")
                } else {
                    // A missing options value becomes LanneLioZoomOptions(0), so the two-argument
                    // call always gets a second argument.
                    val options = this.options ?: LanneLioZoomOptions(0)
                    // The serializer is nullable, but `options` is never null here because of the
                    // default above.
                    val optionsArg = JsonUtils.instance.encodeToString(LanneLioZoomOptions.serializer().nullable, options)
                    val boundsArg = JsonUtils.instance.encodeToString(LanneLioBounds.serializer().nullable, bounds)
                    // For example, FitBounds(b) becomes ___fp.fitBounds(<b as JSON>,
                    // <LanneLioZoomOptions(0) as JSON>) inside the wrapper.
                    wrapInCheck("___fp.fitBounds(${boundsArg}, ${optionsArg})")
                }
            }
            is HighlightBooths -> JsonUtils.instance.run { wrapInCheck("___fp.highlightBooths(${ encodeToString(ListSerializer(String.serializer()).nullable, externalIds) })") }
            is HighlightEntities -> JsonUtils.instance.run { wrapInCheck("___fp.highlightEntities(${ encodeToString(ListSerializer(String.serializer()).nullable, externalIds) })") }
            is HighlightExhibitors -> JsonUtils.instance.run { wrapInCheck("___fp.highlightExhibitors(${ encodeToString(ListSerializer(String.serializer()).nullable, externalIds) })") }
            Reset -> wrapInCheck("___fp.reset()")
            is SelectBooth -> JsonUtils.instance.run { wrapInCheck("___fp.selectBooth(${ encodeToString(String.serializer().nullable, nameOrExternalId) })") }
            is SelectCategory -> JsonUtils.instance.run { wrapInCheck("___fp.selectCategory(${ encodeToString(String.serializer().nullable, name) })") }
            is SelectCurrentPosition -> JsonUtils.instance.run { wrapInCheck("___fp.selectCurrentPosition(${ encodeToString(LanneLioPosition.serializer().nullable, position) }, ${ focus })") }
            DeselectCurrentPosition -> wrapInCheck("___fp.deselectCurrentPosition()")
            is SelectExhibitor -> JsonUtils.instance.run { wrapInCheck("___fp.selectExhibitor(${ encodeToString(String.serializer().nullable, nameOrExternalId) })") }
            is SelectRoute -> wrapInCheck(
                when (waypoints.size) {
                    // An empty waypoint list does not call selectRoute at all; it opens the search
                    // view instead.
                    0 -> "___fp.showSearch()"
                    // A single waypoint is sent as one JSON object, not a one-element array; two
                    // or more go as an array. SelectAccessibleRoute below has no empty-list case,
                    // so an empty list there is sent as [].
                    1 -> JsonUtils.instance.run { "___fp.selectRoute(${ encodeToString(LanneLioRouteWaypoint.serializer().nullable, waypoints[0]) })" }
                    else -> JsonUtils.instance.run { "___fp.selectRoute(${ encodeToString(ListSerializer(LanneLioRouteWaypoint.serializer()).nullable, waypoints) })" }
                }
            )
            is SelectRouteFrom -> wrapInCheck("___fp.selectRoute(${ JsonUtils.instance.encodeToString(LanneLioRouteWaypoint.serializer().nullable, from) }, ${ JsonUtils.instance.encodeToString(LanneLioRouteWaypoint.serializer().nullable, to) })")
            is SelectAccessibleRoute -> wrapInCheck(
                if (waypoints.size == 1) JsonUtils.instance.run { "___fp.selectAccessibleRoute(${ encodeToString(LanneLioRouteWaypoint.serializer().nullable, waypoints[0]) })" }
                else JsonUtils.instance.run { "___fp.selectAccessibleRoute(${ encodeToString(ListSerializer(LanneLioRouteWaypoint.serializer()).nullable, waypoints) })" }
            )
            DeselectRoute -> wrapInCheck("___fp.deselectRoute()")
            is SetBookmarks -> JsonUtils.instance.run { wrapInCheck("___fp.setBookmarks(${ encodeToString(ListSerializer(LanneLioBookmark.serializer()).nullable, bookmarks) })") }
            is SetElementsVisibility -> JsonUtils.instance.run { wrapInCheck("___fp.setVisibility(${ encodeToString(LanneLioElementsVisibility.serializer().nullable, visibility) })") }
            is SetGpsTrackingEnabled -> wrapInCheck("___fp.setGpsTrackingEnabled(${ this.isEnabled })")
            SwitchView -> wrapInCheck("___fp.switchView()")
            ZoomIn -> wrapInCheck("___fp.zoomIn()")
            ZoomOut -> wrapInCheck("___fp.zoomOut()")
            is ZoomTo -> {
                // As in FitBounds, absent options become LanneLioZoomOptions(0), so zoomTo always
                // receives two arguments.
                val options = this.options ?: LanneLioZoomOptions(0)
                // The options are encoded before the selectors but placed second in the call,
                // after the selectors.
                val optionsArg = JsonUtils.instance.encodeToString(LanneLioZoomOptions.serializer().nullable, options)
                // Selectors come first and options second, matching the two-argument form used by
                // fitBounds.
                JsonUtils.instance.run { wrapInCheck("___fp.zoomTo(${ encodeToString(LanneLioPOISelectors.serializer().nullable, selectors) }, ${optionsArg})") }
            }

            // These read commands are not wrapped. They neither wait for __sdkFpReady nor catch
            // errors. Because each is an expression statement, the script's completion value is
            // whatever the ___fp call returns.
            BoothsList -> "___fp.boothsList();"
            CategoriesList -> "___fp.categoriesList();"
            ExhibitorsList -> "___fp.exhibitorsList();"
            GetElementsVisibility -> "___fp.getVisibility();"
            GetFloors -> "___fp.getFloors();"
            GetGeoConfig -> "___fp.getGeoConfig();"
            IsGpsTrackingEnabled -> "___fp.isGpsTrackingEnabled();"

            is GetBounds -> JsonUtils.instance.run { "___fp.getBounds(${ encodeToString(LanneLioPOISelectors.serializer().nullable, selectors) });" }
            is GetOptimizedRoutes -> JsonUtils.instance.run { "___fp.getOptimizedRoutes(${ encodeToString(ListSerializer(LanneLioRouteWaypoint.serializer()).nullable, waypoints) });" }
            is EvaluateCustomQuery -> {
                // The custom text is inserted verbatim, with no encoding, into the wrapper's try
                // block. It must therefore be valid statement code that does not break the
                // surrounding try/catch and arrow function.
                wrapInCheck(query)
            }
            is Search -> JsonUtils.instance.run {
                """
                (function() {
                    ___fp.search(${ encodeToString(String.serializer().nullable, text) })
                        .then(function(result) {
                            const mapped = result.map(e => ({ score: e.score, item: e.item }));
                            const json = JSON.stringify(mapped);
                            window.LanneLioJsBridge.postMessage(JSON.stringify({
                                queryId: "__QUERY_ID__",
                                payload: json
                            }));
                        })
                        .catch(function(error) {
                            window.LanneLioJsBridge.postMessage(JSON.stringify({
                                queryId: "__QUERY_ID__",
                                error: error.toString()
                            }));
                        });
                })()
                """.trimIndent()
            }
        }

    /**
     * This is read only by wrapInCheck, to tag error reports. For example, a failing ZoomIn posts
     * queryId "windowOnError:zoomIn" with name "query:zoomIn". Some tags differ from the JS
     * function actually called: setElementsVisibility runs setVisibility, and selectRouteFrom runs
     * selectRoute. Read commands and Search never pass through wrapInCheck, so their names are not
     * used.
     */
    private val name: String
        get() =  when(this) {
            is ActivateFloor -> "activateFloor"
            is ApplyParameters -> "applyParameters"
            is ChangeLanguage -> "changeLanguage"
            FindLocation -> "findLocation"
            is FitBounds -> "fitBounds"
            is HighlightBooths -> "highlightBooths"
            is HighlightEntities -> "highlightEntities"
            is HighlightExhibitors -> "highlightExhibitors"
            Reset -> "reset"
            DeselectCurrentPosition -> "deselectCurrentPosition"
            DeselectRoute -> "deselectRoute"
            is SetGpsTrackingEnabled -> "setGpsTrackingEnabled"
            is SelectBooth -> "selectBooth"
            is SelectCategory -> "selectCategory"
            is SelectCurrentPosition -> "selectCurrentPosition"
            is SelectExhibitor -> "selectExhibitor"
            is SelectRoute -> "selectRoute"
            is SelectRouteFrom -> "selectRouteFrom"
            is SelectAccessibleRoute -> "selectAccessibleRoute"
            is SetBookmarks -> "setBookmarks"
            is SetElementsVisibility -> "setElementsVisibility"
            SwitchView -> "switchView"
            ZoomIn -> "zoomIn"
            ZoomOut -> "zoomOut"
            is ZoomTo -> "zoomTo"
            BoothsList -> "boothsList"
            CategoriesList -> "categoriesList"
            ExhibitorsList -> "exhibitorsList"
            GetElementsVisibility -> "getElementsVisibility"
            is GetBounds -> "getBounds"
            GetFloors -> "getFloors"
            GetGeoConfig -> "getGeoConfig"
            is GetOptimizedRoutes -> "getOptimizedRoutes"
            IsGpsTrackingEnabled -> "isGpsTrackingEnabled"
            is Search -> "search"
            is EvaluateCustomQuery -> "evaluateCustomQuery"
        }

    // Runs the query once the plan is ready and reports thrown errors through the JS bridge.
    private fun wrapInCheck(query: String): String {
        // The command runs inside a `then` callback, so it executes only after window.__sdkFpReady
        // resolves. The script itself evaluates to that promise, not to the command's result. The
        // catch handles synchronous throws only; a promise the command returns is not awaited, so
        // its rejection is not reported here. The error detail is a JSON string nested inside the
        // posted JSON, so it is encoded twice. If the bridge or its postMessage is missing, the
        // error is dropped.
        return """
        window.__sdkFpReady.then(() => {
            try {
                $query
            } catch (error) {
                if (window.LanneLioJsBridge && window.LanneLioJsBridge.postMessage) {
                    window.LanneLioJsBridge.postMessage(JSON.stringify({
                        queryId: "windowOnError:$name",
                        error: JSON.stringify({
                            name: 'query:$name',
                            column: error?.column ?? -1,
                            line: error?.line ?? -1,
                            stack: error?.stack,
                            errorName: error?.name,
                            errorMessage: error?.message
                        })
                    }));
                }
            }
        })
        """.trimIndent()
    }

    /**
     * These helpers build scripts from a callback name alone, without any JSQuery instance.
     */
    companion object {

        /**
         * The script assigns a handler to ___fp.<callbackName> without waiting for __sdkFpReady,
         * so ___fp must already exist or the assignment throws. On each event it calls
         * preventDefault when the event has one. It then deep-copies the event through a JSON
         * round trip. If that copy throws, the raw event is kept and the error is reported to
         * LanneLioJsBridge under "windowOnError:handler:<name>". The message goes to the custom
         * bridge as two arguments, the callback name and a string. A string message is passed
         * unchanged; anything else is stringified.
         */
        fun customHandlerSubscriptionQuery(callbackName: String): String = """
            ___fp.${callbackName} = e => {
                if(typeof e?.preventDefault === 'function') e.preventDefault();
                let message;
                try {
                    message = JSON.parse(JSON.stringify(e));
                } catch(error) {
                    message = e;
                    if (window.LanneLioJsBridge && window.LanneLioJsBridge.postMessage) {
                        window.LanneLioJsBridge.postMessage(JSON.stringify({
                            queryId: "windowOnError:handler:${callbackName}",
                            error: JSON.stringify({
                                name: 'handler:${callbackName}',
                                column: error?.column ?? -1,
                                line: error?.line ?? -1,
                                stack: error?.stack,
                                errorName: error?.name,
                                errorMessage: error?.message,
                            })
                        }));
                    }
                };
                window.$CUSTOM_HANDLER_BRIDGE.postMessage(${"'"}${callbackName}${"'"}, typeof message === 'string' ? message : JSON.stringify(message));
            };
        """.trimIndent()

        /**
         * This clears the callback by setting it to null. Like the subscription script, it is not
         * deferred until __sdkFpReady.
         */
        fun customHandlerUnsubscriptionQuery(callbackName: String): String = "___fp.${callbackName} = null;"

        /**
         * This is the window property that the subscription scripts post to. Its postMessage takes
         * two arguments, unlike LanneLioJsBridge's single JSON string.
         */
        private const val CUSTOM_HANDLER_BRIDGE = "lanneLioCustomHandler"
    }
}
