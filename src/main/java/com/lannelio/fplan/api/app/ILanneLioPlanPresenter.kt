/*
 * Declares the contract for a plan presenter. It has setters and removers for configuration
 * objects, a reload that takes optional replacements, read-only state including two Flows and a
 * View, commands that return Unit, and queries. Each query comes as a pair: a suspend function
 * returning LanneLioResult, and a @MainThread overload whose completion lambda receives that same
 * LanneLioResult type, so callers outside coroutines can still use it. Status and operational
 * errors are not returned from calls; callers observe them by collecting the Flows.
 */
package com.lannelio.fplan.api.app

import android.view.View
import androidx.annotation.MainThread
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioBooth
import com.lannelio.fplan.jsInteraction.model.LanneLioBounds
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioElementsVisibility
import com.lannelio.fplan.jsInteraction.model.LanneLioExhibitor
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioGeoConfig
import com.lannelio.fplan.jsInteraction.model.LanneLioLanguage
import com.lannelio.fplan.jsInteraction.model.LanneLioPOISelectors
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteInfo
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import com.lannelio.fplan.jsInteraction.model.LanneLioSearchModel
import com.lannelio.fplan.jsInteraction.model.LanneLioZoomOptions
import kotlinx.coroutines.flow.Flow
import java.util.UUID

public interface ILanneLioPlanPresenter {

    /**
     * Several parameters can be applied in one call, and isSaved is false when the argument is
     * omitted.
     */
    public fun applyAdditionalParams(params: List<LanneLioPlanParameter>, isSaved: Boolean = false)
    /**
     * Removal goes by key strings rather than by LanneLioPlanParameter values, so callers need
     * only the keys.
     */
    public fun removeAdditionalParams(keys: List<String>)
    public fun setLocationProvider(provider: ILanneLioLocationProvider)
    public fun removeLocationProvider()
    public fun setMessageListener(listener: ILanneLioPlanMessageListener)
    public fun removeMessageListener()
    /**
     * Handlers are registered under a callbackName, and removeMessageHandler takes that same name,
     * so the name is what pairs a registration with its removal.
     */
    public fun setMessageHandler(messageHandler: ILanneLioCustomMessageHandler, callbackName: String)
    public fun removeMessageHandler(callbackName: String)

    /**
     * Every argument is nullable with a null default, so a caller can name only the arguments it
     * wants to pass.
     */
    public fun reloadPlan(
        planLink: LanneLioLinkType? = null,
        additionalParams: List<LanneLioPlanParameter>? = null,
        locationProvider: ILanneLioLocationProvider? = null,
        messageListener: ILanneLioPlanMessageListener? = null,
        isDebugModeEnabled: Boolean? = null
    )

    public val id: UUID
    public val additionalParams: List<LanneLioPlanParameter>
    /**
     * Nullable, in line with removeLocationProvider, whereas planLink below is non-null even
     * though reloadPlan accepts a null planLink.
     */
    public val locationProvider: ILanneLioLocationProvider?
    public val planLink: LanneLioLinkType
    public val isDebugModeEnabled: Boolean
    /**
     * Each value is received only by collecting the Flow, from a coroutine.
     */
    public val planStatusFlow: Flow<LanneLioPlanStatus>
    public val planOperationalErrorFlow: Flow<LanneLioError>

    /**
     * The annotation targets the getter, so every read of view must happen on the main thread.
     */
    @get:MainThread
    public val view: View

    public fun activateFloor(floor: LanneLioFloor)

    public fun changeLanguage(language: LanneLioLanguage)

    public fun findLocation()

    /**
     * Both arguments default to null, so fitBounds() with no arguments is a valid call.
     */
    public fun fitBounds(bounds: LanneLioBounds? = null, options: LanneLioZoomOptions? = null)

    /**
     * Calling with no arguments passes an empty list; the two methods below have the same default.
     */
    public fun highlightBooths(externalIds: List<String> = emptyList())

    public fun highlightEntities(externalIds: List<String> = emptyList())

    public fun highlightExhibitors(externalIds: List<String> = emptyList())

    public fun reset()

    /**
     * The default is an empty string rather than null, unlike selectCategory, whose name defaults
     * to null.
     */
    public fun selectBooth(nameOrExternalId: String = "")

    public fun selectCategory(name: String? = null)

    /**
     * focus is true unless the caller passes false.
     */
    public fun selectCurrentPosition(position: LanneLioPosition, focus: Boolean = true)

    public fun deselectCurrentPosition()

    public fun selectExhibitor(nameOrExternalId: String = "")

    public fun selectRoute(waypoints: List<LanneLioRouteWaypoint>)

    /**
     * Both ends are nullable, whereas the list overload above takes any number of waypoints.
     */
    public fun selectRoute(from: LanneLioRouteWaypoint?, to: LanneLioRouteWaypoint?)

    public fun selectAccessibleRoute(waypoints: List<LanneLioRouteWaypoint>)

    public fun deselectRoute()

    public fun setBookmarks(bookmarks: List<LanneLioBookmark>)

    public fun setElementsVisibility(visibility: LanneLioElementsVisibility)

    /**
     * Only a setter is offered here; reading the current state needs the asynchronous
     * isBuiltInGpsTrackingEnabled query.
     */
    public fun setBuiltInGpsTrackingEnabled(isEnabled: Boolean)

    public fun switchView()

    public fun zoomIn()

    public fun zoomOut()

    public fun zoomTo(selectors: LanneLioPOISelectors, options: LanneLioZoomOptions? = null)

    /**
     * Suspend form of the query; the overload below delivers the same LanneLioResult to a
     * completion lambda and must be called on the main thread.
     */
    public suspend fun getBounds(selectors: LanneLioPOISelectors): LanneLioResult<LanneLioBounds>

    @MainThread
    public fun getBounds(
        selectors: LanneLioPOISelectors,
        completion: (LanneLioResult<LanneLioBounds>) -> Unit
    )

    public suspend fun isBuiltInGpsTrackingEnabled(): LanneLioResult<Boolean>

    @MainThread
    public fun isBuiltInGpsTrackingEnabled(completion: (LanneLioResult<Boolean>) -> Unit)

    public suspend fun boothsList(): LanneLioResult<List<LanneLioBooth>>

    @MainThread
    public fun boothsList(completion: (LanneLioResult<List<LanneLioBooth>>) -> Unit)

    public suspend fun categoriesList(): LanneLioResult<List<LanneLioCategory>>

    @MainThread
    public fun categoriesList(completion: (LanneLioResult<List<LanneLioCategory>>) -> Unit)

    public suspend fun exhibitorsList(): LanneLioResult<List<LanneLioExhibitor>>

    @MainThread
    public fun exhibitorsList(completion: (LanneLioResult<List<LanneLioExhibitor>>) -> Unit)

    public suspend fun getElementsVisibility(): LanneLioResult<LanneLioElementsVisibility>

    @MainThread
    public fun getElementsVisibility(completion: (LanneLioResult<LanneLioElementsVisibility>) -> Unit)

    public suspend fun getFloors(): LanneLioResult<List<LanneLioFloor>>

    @MainThread
    public fun getFloors(completion: (LanneLioResult<List<LanneLioFloor>>) -> Unit)

    public suspend fun getGeoConfig(): LanneLioResult<LanneLioGeoConfig>

    @MainThread
    public fun getGeoConfig(completion: (LanneLioResult<LanneLioGeoConfig>) -> Unit)

    /**
     * Takes a list of waypoints, the same input type as selectRoute, but returns a list of
     * LanneLioRouteInfo instead of drawing anything.
     */
    public suspend fun getOptimizedRoutes(waypoints: List<LanneLioRouteWaypoint>): LanneLioResult<List<LanneLioRouteInfo>>

    @MainThread
    public fun getOptimizedRoutes(
        waypoints: List<LanneLioRouteWaypoint>,
        completion: (LanneLioResult<List<LanneLioRouteInfo>>) -> Unit
    )

    public suspend fun search(text: String): LanneLioResult<List<LanneLioSearchModel>>

    @MainThread
    public fun search(text: String, completion: (LanneLioResult<List<LanneLioSearchModel>>) -> Unit)

    /**
     * The result type is Any?, so callers must check and cast the value themselves.
     */
    public suspend fun evaluateCustomScript(script: String): LanneLioResult<Any?>

    @MainThread
    public fun evaluateCustomScript(script: String, completion: (LanneLioResult<Any?>) -> Unit)
}
