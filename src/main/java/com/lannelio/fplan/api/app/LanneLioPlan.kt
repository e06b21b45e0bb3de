/*
 * Holds the plan library's process-wide state: the application context, an offline plan repository
 * stored under the app cache directory, and a downloader built on that repository. initialize must
 * run before the downloader or either presenter factory is used, because each of those throws
 * IllegalStateException until the repository or downloader exists. Presenters receive the shared
 * repository and a WebView factory function reference, which they call later with their own link
 * and callbacks, and that factory reads the stored application context. Calling initialize again
 * keeps the instances created by the first call.
 */
package com.lannelio.fplan.api.app

import android.content.Context
import android.webkit.WebView
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.downloader.LanneLioPlanDownloader
import com.lannelio.fplan.api.locationProvider.LanneLioGlobalLocationProvider
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.preloader.LanneLioPlanPreloader
import com.lannelio.fplan.api.preloader.LanneLioPreloadedPlanInfo
import com.lannelio.fplan.network.persistence.OfflinePlanRepository
import com.lannelio.fplan.ui.LanneLioPresenter
import com.lannelio.fplan.ui.LanneLioWebViewFactory

object LanneLioPlan {
    /**
     * Also the default location provider for both presenter factories.
     */
    val globalLocationProvider = LanneLioGlobalLocationProvider

    /**
     * Stays null until initialize runs, and is exposed only through the throwing getter below.
     */
    private var _downloader: LanneLioPlanDownloader? = null

    /**
     * Throws instead of returning null, so callers get a non-null downloader or a clear error.
     */
    val downloader: LanneLioPlanDownloader
        get() = _downloader ?: throw IllegalStateException("LanneLioPlan is not initialized. Call initialize(context) before using it.")
    /**
     * Nullable because it needs the cache directory of a context, which exists only once
     * initialize runs.
     */
    private var _offlinePlanRepository: OfflinePlanRepository? = null

    /**
     * Assigned when the object is created, so reading this property does not require initialize.
     */
    val preloader: LanneLioPlanPreloader = LanneLioPlanPreloader

    /**
     * Read with a non-null assertion by both WebView factory methods.
     */
    private var appContext: Context? = null

    fun initialize(context: Context) {
        // Only the application context is stored, so an Activity passed in is not retained.
        if (appContext == null) {
            appContext = context.applicationContext
        }

        // Must come after the context assignment above, because it reads appContext to locate the
        // cache directory.
        if (_offlinePlanRepository == null) {
            _offlinePlanRepository = OfflinePlanRepository(appContext!!.cacheDir)
        }

        // The downloader shares the same repository instance that the presenters receive.
        if (_downloader == null) {
            _downloader = LanneLioPlanDownloader(offlinePlanRepository = _offlinePlanRepository!!)
        }
    }

    fun createPlanPresenter(
        planLink: LanneLioLinkType,
        additionalParams: List<LanneLioPlanParameter> = emptyList(),
        locationProvider: ILanneLioLocationProvider? = globalLocationProvider,
        messageListener: ILanneLioPlanMessageListener? = null,
        isDebugModeEnabled: Boolean = false,
    ): ILanneLioPlanPresenter {
        // Only the repository is checked, but initialize sets the context in the same call, so the
        // WebView factory's non-null assertion holds afterwards.
        if (_offlinePlanRepository == null) {
            throw IllegalStateException("LanneLioPlan is not initialized. Call initialize(context) before using it.")
        }
        
        // Passes null where the preloaded factory passes preloadedPlanInfo.
        return LanneLioPresenter(
            planLink,
            additionalParams,
            locationProvider,
            isDebugModeEnabled,
            messageListener,
            _offlinePlanRepository!!,
            null,
            ::createPlanPresenterWebView
        )
    }

    /**
     * Same checks and wiring as createPlanPresenter, except that the preloaded plan info is passed
     * on. Internal visibility keeps it out of the public API.
     */
    internal fun createPreloadedPlanPresenter(
        planLink: LanneLioLinkType,
        additionalParams: List<LanneLioPlanParameter> = emptyList(),
        locationProvider: ILanneLioLocationProvider? = globalLocationProvider,
        messageListener: ILanneLioPlanMessageListener? = null,
        preloadedPlanInfo: LanneLioPreloadedPlanInfo,
        isDebugModeEnabled: Boolean = false,
    ): ILanneLioPlanPresenter {
        if (_offlinePlanRepository == null) {
            throw IllegalStateException("LanneLioPlan is not initialized. Call initialize(context) before using it.")
        }
        
        return LanneLioPresenter(
            planLink,
            additionalParams,
            locationProvider,
            isDebugModeEnabled,
            messageListener,
            _offlinePlanRepository!!,
            preloadedPlanInfo,
            ::createPreloadedPlanPresenterWebView
        )
    }

    /**
     * Called by the presenter whenever it needs a WebView, with the presenter's current link and
     * its callbacks passed through unchanged.
     */
    private fun createPlanPresenterWebView(
        currentPlanLink: LanneLioLinkType,
        onPageFinished: () -> Unit,
        onProgressChanged: (Int) -> Unit,
        onError: (Throwable) -> Unit,
        onRenderProcessLost: () -> Unit
    ): WebView {
        return LanneLioWebViewFactory.createWebView(
            context = appContext!!,
            planLink = currentPlanLink,
            onPageFinished = onPageFinished,
            onProgressChanged = onProgressChanged,
            onError = onError,
            onRenderProcessLost = onRenderProcessLost
        )
    }

    /**
     * Builds the WebView in the same way as createPlanPresenterWebView, but is handed only to
     * presenters that carry preloaded plan info.
     */
    private fun createPreloadedPlanPresenterWebView(
        currentPlanLink: LanneLioLinkType,
        onPageFinished: () -> Unit,
        onProgressChanged: (Int) -> Unit,
        onError: (Throwable) -> Unit,
        onRenderProcessLost: () -> Unit
    ): WebView {
        return LanneLioWebViewFactory.createWebView(
            context = appContext!!,
            planLink = currentPlanLink,
            onPageFinished = onPageFinished,
            onProgressChanged = onProgressChanged,
            onError = onError,
            onRenderProcessLost = onRenderProcessLost
        )
    }
}
