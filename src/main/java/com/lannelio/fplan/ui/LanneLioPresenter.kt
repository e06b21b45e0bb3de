/*
 * Runs one plan inside one WebView built by the injected factory: construction registers the
 * page's JavaScript interfaces, starts a timeout and loads the plan address, and the status moves
 * from Initialization through Loading to Ready or Error, each step mirrored into
 * preloadedPlanInfo. Commands launch scripts without waiting for a result, while queries evaluate
 * a script and parse its answer into a LanneLioResult, with callback twins that deliver on the
 * main thread. Every read of view yields a fresh FrameLayout slot whose attach events go through
 * SlotCoordinator to DisposeController, which moves the single WebView and finally calls cleanUp.
 * Once cleanUp cancels the scope, pending scripts, reports and callbacks stop.
 */
package com.lannelio.fplan.ui

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lannelio.fplan.api.app.ILanneLioCustomMessageHandler
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.downloader.assetLoaderUrl
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.api.locationProvider.model.isValid
import com.lannelio.fplan.api.locationProvider.model.sanitized
import com.lannelio.fplan.api.preloader.LanneLioPreloadedPlanInfo
import com.lannelio.fplan.jsInteraction.JSQuery
import com.lannelio.fplan.jsInteraction.JsBridge
import com.lannelio.fplan.jsInteraction.MessageHandlerType
import com.lannelio.fplan.jsInteraction.debugHandlers.ConsoleMessageHandler
import com.lannelio.fplan.jsInteraction.debugHandlers.WindowOnErrorHandler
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
import com.lannelio.fplan.network.URLProvider
import com.lannelio.fplan.network.persistence.OfflinePlanRepository
import com.lannelio.fplan.network.planErrorRequest.PlanErrorRequestModel
import com.lannelio.fplan.ui.webview.extensions.evaluateJavaScript
import com.lannelio.fplan.ui.webview.extensions.evaluateJavaScriptAsync
import com.lannelio.fplan.utils.PlanUrlBuilder
import com.lannelio.fplan.utils.logSdkError
import com.lannelio.fplan.utils.toLogParts
import java.net.URL
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates a WebView for a plan link, wired to the presenter's page-finished, progress, error and
 * render-process-lost callbacks.
 */
internal typealias PlanWebViewFactory = (
    planLink: LanneLioLinkType,
    onPageFinished: () -> Unit,
    onProgressChanged: (Int) -> Unit,
    onError: (Throwable) -> Unit,
    onRenderProcessLost: () -> Unit,
) -> WebView

/**
 * Shows one plan in one WebView and talks to the page: commands and queries run as [JSQuery]
 * scripts, and the page answers through the JavaScript interfaces registered on the WebView.
 * Everything here runs on the main thread.
 */
internal class LanneLioPresenter(
    planLink: LanneLioLinkType,
    additionalParams: List<LanneLioPlanParameter>,
    locationProvider: ILanneLioLocationProvider?,
    isDebugModeEnabled: Boolean,
    private var messageListener: ILanneLioPlanMessageListener?,
    private val offlinePlanRepository: OfflinePlanRepository,
    internal val preloadedPlanInfo: LanneLioPreloadedPlanInfo?,
    private val webViewFactory: PlanWebViewFactory,
) : ILanneLioPlanPresenter, LanneLioLocationProviderDelegate {

    /**
     * Random per instance and never changed, not even by reloadPlan; every logged error carries it
     * through toLogParts.
     */
    override val id: UUID = UUID.randomUUID()
    /**
     * Changes only in reloadPlan, which then also rebuilds the WebView and passes the new link to
     * every handler through setPlanLink.
     */
    override var planLink: LanneLioLinkType = planLink
        private set
    /**
     * The saved parameters that build the query of every load; applyAdditionalParams with isSaved
     * and removeAdditionalParams edit this list without reloading.
     */
    override var additionalParams: List<LanneLioPlanParameter> = additionalParams
        private set
    /**
     * Starts null even when a provider is passed in: init hands that provider to
     * setLocationProvider, which stores it and starts its updates.
     */
    override var locationProvider: ILanneLioLocationProvider? = null
        private set
    /**
     * Read when needed, not captured: the jsBridge error callback, linkUrl, onPageFinished and
     * logging all see a value changed by reloadPlan.
     */
    override var isDebugModeEnabled: Boolean = isDebugModeEnabled
        private set

    /**
     * Internal, not private; any write that bypasses updateStatus leaves the status in
     * preloadedPlanInfo behind.
     */
    internal val _planStatusFlow = MutableStateFlow<LanneLioPlanStatus>(LanneLioPlanStatus.Initialization)
    override val planStatusFlow: Flow<LanneLioPlanStatus> = _planStatusFlow.asStateFlow()
    /**
     * No replay and room for 64 unread errors: with no collector an emitted error is simply lost,
     * and once a slow collector leaves 64 unread, tryEmit returns false and the error reaches only
     * the log and report.
     */
    private val _planOperationalErrorFlow = MutableSharedFlow<LanneLioError>(extraBufferCapacity = 64)
    override val planOperationalErrorFlow: Flow<LanneLioError> = _planOperationalErrorFlow.asSharedFlow()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs a
     * launch at once when already on the main thread instead of posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Posts the reconcile runnables and DisposeController's runOnMain work; removeCallbacks only
     * finds runnables posted through this same handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The running plan timeout; each loadPlan replaces it, and onPlanReady and endInError cancel
     * it.
     */
    private var timeoutJob: Job? = null

    /**
     * One handler per message type, each exposed on the WebView under its type's name.
     */
    private val messageHandlers = MessageHandlerType.getAllHandlers(planLink)
    private val consoleMessageHandler = ConsoleMessageHandler(planLink)
    private val windowOnErrorHandler = WindowOnErrorHandler(planLink)
    /**
     * Every handler here receives the scope, the listener and link changes together.
     */
    private val allHandlers = messageHandlers.values + listOf(consoleMessageHandler, windowOnErrorHandler)
    /**
     * Window errors from the page reach windowOnErrorHandler only in debug mode; the flag is read
     * for each error, not fixed at construction.
     */
    private val jsBridge = JsBridge { error -> if (this.isDebugModeEnabled) windowOnErrorHandler.postMessage(error) }
    /**
     * Holds the custom handlers by callback name; onPageFinished subscribes each registered name
     * again after every page load.
     */
    private val customMessageHandlerBridge = CustomMessageHandlerBridge(scope)
    /**
     * Readiness reported by the page ends in onPlanReady, which stops the timeout and marks the
     * plan Ready.
     */
    private val readinessHandler = PlanReadinessMessageHandler({ onPlanReady() }, scope)

    /**
     * The lifecycle the observer is on; bindLifecycle moves the observer when a slot attaches
     * under another owner, and cleanUp removes it.
     */
    internal var boundLifecycle: Lifecycle? = null
    private val lifecycleObserver = LanneLioPresenterLifecycleObserver(this)

    /**
     * Must stay below the handlers and bridges it registers: createWebView reads them during
     * construction, and a property declared further down would still be null at that point.
     */
    private var webView: WebView = createWebView()

    /**
     * Tracks the FrameLayout slots handed out by view, asking each slot itself whether it is
     * attached to a window.
     */
    private val coordinator = SlotCoordinator<FrameLayout>(isAttached = { it.isAttachedToWindow })
    /**
     * The one pending reconcile runnable, kept so a newer schedule or cancelReconcile can remove
     * it from mainHandler.
     */
    private var reconcile: Runnable? = null
    /**
     * Runs cleanUp as its cleanup body and schedules reconciles with a generation number through
     * scheduleReconcile; the preloader's releasePlan reaches disposal through requestDispose.
     */
    internal val disposeController = DisposeController(
        coordinator = coordinator,
        viewOps = WebViewSlotOps,
        isMainThread = { Looper.myLooper() == Looper.getMainLooper() },
        runOnMain = { mainHandler.post(it) },
        scheduleReconcile = { generation -> scheduleReconcile(generation) },
        cancelReconcile = { reconcile?.let(mainHandler::removeCallbacks) },
        cleanupBody = ::cleanUp,
    )

    /**
     * Every read builds and registers another FrameLayout slot; the coordinator's effects, applied
     * by disposeController, decide which slot holds the WebView.
     */
    override val view: View
        get() = FrameLayout(webView.context).also { slot ->
            slot.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The lifecycle comes from the parent at attach time, because the slot was
                    // built with the WebView's context, not its parent's.
                    slot.lifecycleOwner()?.let { bindLifecycle(it.lifecycle) }
                    disposeController.applyEffect(coordinator.onSlotAttached(slot), webView)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    disposeController.applyEffect(coordinator.onSlotDetached(slot), webView)
                }
            })
            // The creation effect is applied at once, before the slot has ever been attached.
            disposeController.applyEffect(coordinator.onSlotCreated(slot), webView)
        }

    init {
        // Handlers get the presenter's scope and the initial listener before loadPlan starts any
        // page.
        allHandlers.forEach {
            it.setScope(scope)
            it.setListener(messageListener)
        }
        // Status errors, the timeout's among them, are logged and reported where they arise.
        scope.launch {
            _planStatusFlow.collect { if (it is LanneLioPlanStatus.Error) logAndReport(it.error) }
        }
        // Must run before loadPlan: planUrl sets hasLocationProvider from locationProvider, which
        // stays null until this call.
        locationProvider?.let(::setLocationProvider)
        loadPlan()
    }

    // region Loading and status

    private fun createWebView(): WebView =
        webViewFactory(planLink, ::onPageFinished, ::onProgressChanged, ::onWebViewError, ::onRenderProcessLost).apply {
            // The names given here are the globals the page calls; page answers arrive through
            // these objects, not as script return values.
            addJavascriptInterface(readinessHandler, PlanReadinessMessageHandler.NAME)
            addJavascriptInterface(LanneLioMessageHandler(jsBridge, scope), JsBridge.NAME)
            addJavascriptInterface(customMessageHandlerBridge, CustomMessageHandlerBridge.NAME)
            addJavascriptInterface(consoleMessageHandler, ConsoleMessageHandler.NAME)
            addJavascriptInterface(windowOnErrorHandler, WindowOnErrorHandler.NAME)
            messageHandlers.forEach { (type, handler) -> addJavascriptInterface(handler, type.name) }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = Unit
                // Fires when the WebView leaves the window, for example when its slot detaches or
                // it is taken out of an attached slot.
                override fun onViewDetachedFromWindow(v: View) = disposeController.onContentDetached()
            })
        }

    private fun loadPlan() {
        // Every load, the first and each reload, restarts at Initialization, so onProgressChanged
        // accepts progress again.
        updateStatus(LanneLioPlanStatus.Initialization)
        timeoutJob?.cancel()
        // The timeout starts before the address is known, so a slow repository lookup in planUrl
        // counts against it.
        timeoutJob = scope.launch { runPlanTimeout(this@LanneLioPresenter, PLAN_TIMEOUT_SECONDS) }
        // Launched because planUrl suspends on the offline repository; with Main.immediate it
        // still starts at once on the main thread.
        scope.launch {
            val url = planUrl()
            // A null address ends the load with InvalidPlanLink instead of loading anything;
            // endInError also cancels the timeout just started.
            if (url == null) endInError(LanneLioError.InvalidPlanLink(planLink)) else webView.loadUrl(url.toString())
        }
    }

    /** The plan's address without its query, or null for a link that gives none. */
    private fun linkUrl(): URL? = when (val link = planLink) {
        is LanneLioLinkType.ExpoKey -> URLProvider.getPlanUrl(URLProvider.ExpoKey(link.expoKey), isDebugModeEnabled)
        is LanneLioLinkType.DownloadedPlanInfo -> link.info.assetLoaderUrl
    }

    /** The plan's address with the query of its parameters, or null for a link that gives none. */
    private suspend fun planUrl(): URL? {
        val link = planLink
        // A downloaded plan counts as invalid when the repository gives no file path for it, even
        // though its asset loader address exists.
        if (link is LanneLioLinkType.DownloadedPlanInfo && offlinePlanRepository.getLoadedPlanPathToFile(link.info) == null) return null
        // The query depends on whether a provider is set at load time; a provider set later
        // changes it only at the next loadPlan.
        val query = PlanUrlBuilder.buildParamsWithDefaults(additionalParams, hasLocationProvider = locationProvider != null)
        return linkUrl()?.let { PlanUrlBuilder.appendQueryItems(it, query) }
    }

    private fun updateStatus(status: LanneLioPlanStatus) {
        // Sets the presenter's flow and, for a preloaded plan, the status the preloader hands out.
        _planStatusFlow.value = status
        preloadedPlanInfo?.updateStatus(status)
    }

    private fun onProgressChanged(progress: Int) {
        val status = _planStatusFlow.value
        // Progress counts only while loading: after Ready or Error a late callback, say 100,
        // leaves the status as it is instead of turning it back into Loading(100).
        if (status.isInitializing || status.isLoading()) updateStatus(LanneLioPlanStatus.Loading(progress))
    }

    /** Installs the scripts that let the page answer: readiness, events, debug output, custom handlers. */
    private fun onPageFinished() {
        // Runs after every page finish, first load and reloads alike, because a newly loaded page
        // starts without the scripts the previous one had.
        evaluate(PlanReadinessMessageHandler.READINESS_SCRIPT)
        MessageHandlerType.entries.forEach { evaluate(it.subscriptionQuery) }
        if (isDebugModeEnabled) listOf(ConsoleMessageHandler.SCRIPT, WindowOnErrorHandler.SCRIPT).forEach(::evaluate)
        // Handlers registered before the page finished are subscribed here, once the page can take
        // them.
        customMessageHandlerBridge.registeredNames().forEach { evaluate(JSQuery.customHandlerSubscriptionQuery(it)) }
    }

    private fun onPlanReady() {
        timeoutJob?.cancel()
        // An Error, for example after a timeout, is kept even if the page reports readiness
        // afterwards.
        if (!_planStatusFlow.value.isError()) updateStatus(LanneLioPlanStatus.Ready)
    }

    /**
     * Both WebView failures end the load through the status, not through planOperationalErrorFlow.
     */
    private fun onWebViewError(error: Throwable) = endInError(LanneLioError.PlanNavigationError(error))

    private fun onRenderProcessLost() = endInError(LanneLioError.PlanDidTerminate)

    private fun endInError(error: LanneLioError) {
        timeoutJob?.cancel()
        updateStatus(LanneLioPlanStatus.Error(error))
    }

    /**
     * For errors that leave the status alone, such as location provider failures: emitted to
     * collectors, then logged and reported.
     */
    private fun emitOperationalError(error: LanneLioError) {
        _planOperationalErrorFlow.tryEmit(error)
        logAndReport(error)
    }

    private fun logAndReport(error: LanneLioError) {
        // toLogParts gives a pair; its second part is the message sent in the report.
        val parts = error.toLogParts(id, planLink)
        logSdkError(TAG, parts, isDebugModeEnabled)
        // An empty host when the link gives no address.
        val host = linkUrl()?.host.orEmpty()
        // The report runs in the presenter's scope, so one still pending when cleanUp cancels the
        // scope is dropped.
        scope.launch {
            // errorType is the variant's simple class name, for example "PlanDidTerminate" or
            // "InvalidPlanLink".
            reportPlanError(PlanErrorRequestModel(message = parts.second, host = host, errorType = error::class.simpleName.orEmpty()))
        }
    }

    // endregion

    // region View slots and lifecycle

    private fun scheduleReconcile(generation: Int) {
        // Only the newest generation's runnable stays queued; an older one still pending is
        // removed first.
        reconcile?.let(mainHandler::removeCallbacks)
        reconcile = Runnable { disposeController.onReconcile(generation, webView) }.also { mainHandler.post(it) }
    }

    private fun bindLifecycle(lifecycle: Lifecycle) {
        // Attaching again under the same lifecycle does nothing, so the observer is never added
        // twice to one lifecycle.
        if (boundLifecycle === lifecycle) return
        boundLifecycle?.removeObserver(lifecycleObserver)
        boundLifecycle = lifecycle
        lifecycle.addObserver(lifecycleObserver)
    }

    /** The screen that shows the slot: the first LifecycleOwner in its parent's context chain. */
    private fun View.lifecycleOwner(): LifecycleOwner? {
        var context: Context? = (parent as? View)?.context
        // Unwraps baseContext through wrappers: a wrapper around an activity that is a
        // LifecycleOwner yields that activity, while a context that is neither a wrapper nor an
        // owner yields null.
        while (context !is LifecycleOwner && context is ContextWrapper) context = context.baseContext
        return context as? LifecycleOwner
    }

    /**
     * The scope is cancelled before the views are torn down, so scripts launched through evaluate
     * afterwards never reach the WebView destroyed at the end.
     */
    private fun cleanUp() {
        boundLifecycle?.removeObserver(lifecycleObserver)
        boundLifecycle = null
        removeLocationProvider()
        customMessageHandlerBridge.clear()
        scope.cancel()
        // onDisposed gives the slots still tracked, and each is emptied so none keeps a view.
        coordinator.onDisposed().forEach { it.removeAllViews() }
        WebViewSlotOps.removeFromParent(webView)
        // Comes last, after the WebView has left its parent.
        webView.destroy()
    }

    /**
     * Slot operations given to DisposeController as viewOps, and also used directly by reloadPlan
     * and cleanUp.
     */
    private object WebViewSlotOps : SlotViewOps<FrameLayout, WebView> {
        override fun removeFromParent(content: WebView) {
            (content.parent as? ViewGroup)?.removeView(content)
        }

        override fun addTo(slot: FrameLayout, content: WebView) {
            // The WebView fills the slot in both directions.
            slot.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        override fun hasParent(content: WebView): Boolean = content.parent != null
    }

    // endregion

    // region Parameters, listener, handlers, reload

    override fun applyAdditionalParams(params: List<LanneLioPlanParameter>, isSaved: Boolean) {
        // The page gets the parameters right away, whether or not they are saved.
        run(JSQuery.ApplyParameters(params.map { it.toQueryItem() }))
        if (isSaved) {
            // Saved parameters whose key appears in params are replaced and the rest kept: saved
            // a=1, b=2 with params b=3, c=4 give a=1, b=3, c=4.
            additionalParams = additionalParams.filterNot { kept -> params.any { it.key == kept.key } } + params
        }
    }

    override fun removeAdditionalParams(keys: List<String>) {
        // Only the saved list changes; the page keeps these parameters until the next load builds
        // a query without them.
        additionalParams = additionalParams.filterNot { it.key in keys }
    }

    override fun setMessageListener(listener: ILanneLioPlanMessageListener) {
        messageListener = listener
        // Reaches every handler, the console and window-error ones included.
        allHandlers.forEach { it.setListener(listener) }
    }

    override fun removeMessageListener() {
        messageListener = null
        allHandlers.forEach { it.setListener(null) }
    }

    override fun setMessageHandler(messageHandler: ILanneLioCustomMessageHandler, callbackName: String) {
        customMessageHandlerBridge.register(callbackName, messageHandler)
        // Subscribes at once; if the page is not ready yet, onPageFinished subscribes the stored
        // name again after the load.
        evaluate(JSQuery.customHandlerSubscriptionQuery(callbackName))
    }

    override fun removeMessageHandler(callbackName: String) {
        customMessageHandlerBridge.unregister(callbackName)
        // Unregistered first, so a later page load no longer subscribes the name again.
        evaluate(JSQuery.customHandlerUnsubscriptionQuery(callbackName))
    }

    /**
     * A null argument keeps the current value, so null cannot remove a provider or listener;
     * removeLocationProvider and removeMessageListener do that.
     */
    override fun reloadPlan(
        planLink: LanneLioLinkType?,
        additionalParams: List<LanneLioPlanParameter>?,
        locationProvider: ILanneLioLocationProvider?,
        messageListener: ILanneLioPlanMessageListener?,
        isDebugModeEnabled: Boolean?,
    ) {
        additionalParams?.let { this.additionalParams = it }
        isDebugModeEnabled?.let { this.isDebugModeEnabled = it }
        locationProvider?.let(::setLocationProvider)
        messageListener?.let(::setMessageListener)
        // An equal link keeps the current WebView; only a different one triggers the swap below.
        if (planLink != null && planLink != this.planLink) {
            this.planLink = planLink
            allHandlers.forEach { it.setPlanLink(planLink) }
            // A downloaded plan is served from its own folder, which the WebView is built for.
            val oldWebView = webView
            // Taken before the swap so the new WebView goes into the slot that held the old one;
            // if the old one had no FrameLayout parent, the new one is added nowhere here.
            val slot = oldWebView.parent as? FrameLayout
            // Built before the old WebView is destroyed; createWebView reads the updated planLink.
            webView = createWebView()
            WebViewSlotOps.removeFromParent(oldWebView)
            oldWebView.destroy()
            slot?.let { WebViewSlotOps.addTo(it, webView) }
        }
        // Runs on every reload, even when nothing changed, so the same plan loads again.
        loadPlan()
    }

    // endregion

    // region Location

    override fun setLocationProvider(provider: ILanneLioLocationProvider) {
        // Only one provider feeds the presenter: the previous one is stopped and let go first, and
        // setting the same provider again restarts it.
        removeLocationProvider()
        locationProvider = provider
        provider.lanneLioLocationProviderDelegate = this
        provider.startUpdatingLocation()
    }

    override fun removeLocationProvider() {
        // Without a provider this does nothing.
        val provider = locationProvider ?: return
        provider.stopUpdatingLocation()
        provider.lanneLioLocationProviderDelegate = null
        locationProvider = null
    }

    override fun positionDidChange(newPosition: LanneLioPosition) {
        // Invalid positions are dropped; valid ones are sanitized and sent as a
        // selectCurrentPosition command with the interface's default focus.
        if (newPosition.isValid()) selectCurrentPosition(newPosition.sanitized())
    }

    override fun errorOccurred(error: LanneLioError, provider: LanneLioLocationProviderType) {
        // Provider errors go to the operational flow; the plan status stays as it is.
        emitOperationalError(error)
    }

    // endregion

    // region Commands

    private fun evaluate(script: String) {
        // Launched in the scope so scripts run on the main thread and never start once cleanUp has
        // cancelled it; the script's return value is ignored.
        scope.launch { webView.evaluateJavascript(script, null) }
    }

    private fun run(query: JSQuery) = evaluate(query.value)

    /**
     * The commands return before the page runs them and give the caller no result.
     */
    override fun activateFloor(floor: LanneLioFloor) = run(JSQuery.ActivateFloor(floor))
    override fun changeLanguage(language: LanneLioLanguage) = run(JSQuery.ChangeLanguage(language.name))
    override fun findLocation() = run(JSQuery.FindLocation)
    override fun fitBounds(bounds: LanneLioBounds?, options: LanneLioZoomOptions?) = run(JSQuery.FitBounds(bounds, options))
    override fun highlightBooths(externalIds: List<String>) = run(JSQuery.HighlightBooths(externalIds))
    override fun highlightEntities(externalIds: List<String>) = run(JSQuery.HighlightEntities(externalIds))
    override fun highlightExhibitors(externalIds: List<String>) = run(JSQuery.HighlightExhibitors(externalIds))
    override fun reset() = run(JSQuery.Reset)
    override fun selectBooth(nameOrExternalId: String) = run(JSQuery.SelectBooth(nameOrExternalId))
    override fun selectCategory(name: String?) = run(JSQuery.SelectCategory(name))
    override fun selectCurrentPosition(position: LanneLioPosition, focus: Boolean) = run(JSQuery.SelectCurrentPosition(position, focus))
    override fun deselectCurrentPosition() = run(JSQuery.DeselectCurrentPosition)
    override fun selectExhibitor(nameOrExternalId: String) = run(JSQuery.SelectExhibitor(nameOrExternalId))
    override fun selectRoute(waypoints: List<LanneLioRouteWaypoint>) = run(JSQuery.SelectRoute(waypoints))
    /**
     * Unlike the list overload, takes two optional ends and sends SelectRouteFrom.
     */
    override fun selectRoute(from: LanneLioRouteWaypoint?, to: LanneLioRouteWaypoint?) = run(JSQuery.SelectRouteFrom(from, to))
    override fun selectAccessibleRoute(waypoints: List<LanneLioRouteWaypoint>) = run(JSQuery.SelectAccessibleRoute(waypoints))
    override fun deselectRoute() = run(JSQuery.DeselectRoute)
    override fun setBookmarks(bookmarks: List<LanneLioBookmark>) = run(JSQuery.SetBookmarks(bookmarks))
    override fun setElementsVisibility(visibility: LanneLioElementsVisibility) = run(JSQuery.SetElementsVisibility(visibility))
    override fun setBuiltInGpsTrackingEnabled(isEnabled: Boolean) = run(JSQuery.SetGpsTrackingEnabled(isEnabled))
    override fun switchView() = run(JSQuery.SwitchView)
    override fun zoomIn() = run(JSQuery.ZoomIn)
    override fun zoomOut() = run(JSQuery.ZoomOut)
    override fun zoomTo(selectors: LanneLioPOISelectors, options: LanneLioZoomOptions?) = run(JSQuery.ZoomTo(selectors, options))

    // endregion

    // region Queries

    /** Runs [evaluation] on the main thread; an evaluation that fails or gives nothing is a JavaScriptEvaluationError. */
    private suspend fun <T> evaluateAndParse(evaluation: suspend () -> Any?, parse: (String) -> LanneLioResult<T>): LanneLioResult<T> =
        withContext(Dispatchers.Main.immediate) {
            // A thrown error and a null answer both become JavaScriptEvaluationError; parse sees
            // only the answer's toString.
            val raw = try {
                evaluation() ?: throw IllegalStateException("The page returned no value")
            } catch (e: CancellationException) {
                // Rethrown so the caller's coroutine is cancelled instead of receiving a failure
                // result.
                throw e
            } catch (e: Exception) {
                return@withContext LanneLioResult.failure(LanneLioError.JavaScriptEvaluationError(e))
            }
            parse(raw.toString())
        }

    private suspend inline fun <reified T> query(query: JSQuery): LanneLioResult<T> =
        evaluateAndParse({ webView.evaluateJavaScript(query.value) }) { parseJsResult<T>(it) }

    /** Delivers [block]'s result to [completion] on the main thread. */
    private fun <T> complete(completion: (T) -> Unit, block: suspend () -> T) {
        // With the scope cancelled by cleanUp, block never runs and completion is never called.
        scope.launch { completion(block()) }
    }

    /**
     * Each query has a suspend form and a callback form; the callback form runs the suspend one
     * through complete.
     */
    override suspend fun getBounds(selectors: LanneLioPOISelectors): LanneLioResult<LanneLioBounds> = query(JSQuery.GetBounds(selectors))
    override fun getBounds(selectors: LanneLioPOISelectors, completion: (LanneLioResult<LanneLioBounds>) -> Unit) = complete(completion) { getBounds(selectors) }

    override suspend fun isBuiltInGpsTrackingEnabled(): LanneLioResult<Boolean> = query(JSQuery.IsGpsTrackingEnabled)
    override fun isBuiltInGpsTrackingEnabled(completion: (LanneLioResult<Boolean>) -> Unit) = complete(completion) { isBuiltInGpsTrackingEnabled() }

    override suspend fun boothsList(): LanneLioResult<List<LanneLioBooth>> = query(JSQuery.BoothsList)
    override fun boothsList(completion: (LanneLioResult<List<LanneLioBooth>>) -> Unit) = complete(completion) { boothsList() }

    override suspend fun categoriesList(): LanneLioResult<List<LanneLioCategory>> = query(JSQuery.CategoriesList)
    override fun categoriesList(completion: (LanneLioResult<List<LanneLioCategory>>) -> Unit) = complete(completion) { categoriesList() }

    override suspend fun exhibitorsList(): LanneLioResult<List<LanneLioExhibitor>> = query(JSQuery.ExhibitorsList)
    override fun exhibitorsList(completion: (LanneLioResult<List<LanneLioExhibitor>>) -> Unit) = complete(completion) { exhibitorsList() }

    override suspend fun getElementsVisibility(): LanneLioResult<LanneLioElementsVisibility> = query(JSQuery.GetElementsVisibility)
    override fun getElementsVisibility(completion: (LanneLioResult<LanneLioElementsVisibility>) -> Unit) = complete(completion) { getElementsVisibility() }

    override suspend fun getFloors(): LanneLioResult<List<LanneLioFloor>> = query(JSQuery.GetFloors)
    override fun getFloors(completion: (LanneLioResult<List<LanneLioFloor>>) -> Unit) = complete(completion) { getFloors() }

    override suspend fun getGeoConfig(): LanneLioResult<LanneLioGeoConfig> = query(JSQuery.GetGeoConfig)
    override fun getGeoConfig(completion: (LanneLioResult<LanneLioGeoConfig>) -> Unit) = complete(completion) { getGeoConfig() }

    override suspend fun getOptimizedRoutes(waypoints: List<LanneLioRouteWaypoint>): LanneLioResult<List<LanneLioRouteInfo>> =
        query(JSQuery.GetOptimizedRoutes(waypoints))
    override fun getOptimizedRoutes(waypoints: List<LanneLioRouteWaypoint>, completion: (LanneLioResult<List<LanneLioRouteInfo>>) -> Unit) =
        complete(completion) { getOptimizedRoutes(waypoints) }

    override suspend fun search(text: String): LanneLioResult<List<LanneLioSearchModel>> =
        evaluateAndParse({ webView.evaluateJavaScriptAsync(JSQuery.Search(text), jsBridge) }) { parseJsResult(it) }
    override fun search(text: String, completion: (LanneLioResult<List<LanneLioSearchModel>>) -> Unit) = complete(completion) { search(text) }

    override suspend fun evaluateCustomScript(script: String): LanneLioResult<Any?> =
        evaluateAndParse({ webView.evaluateJavaScript(JSQuery.EvaluateCustomQuery(script).value) }) { LanneLioResult.success(it) }
    override fun evaluateCustomScript(script: String, completion: (LanneLioResult<Any?>) -> Unit) = complete(completion) { evaluateCustomScript(script) }

    // endregion

    private companion object {
        const val TAG = "LanneLioPresenter"
        /**
         * The whole load, address lookup included, gets this many seconds before the timeout.
         */
        const val PLAN_TIMEOUT_SECONDS = 30L
    }
}
