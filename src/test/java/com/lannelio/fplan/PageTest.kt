/*
 * Exercises a plan presenter against a Robolectric-shadowed WebView, checking the exact script
 * each command evaluates and how answers fed back through the shadow's last evaluation callback
 * are decoded. It also checks how page messages posted to registered JavaScript interfaces reach a
 * recording listener or a custom handler. Every test builds its own presenter with the presenter
 * helper and drives the page by hand: start a query, answer its pending callback, then idle the
 * main looper so the waiting call can finish. playPageReady is called where a test checks the
 * scripts evaluated on page load.
 */
package com.lannelio.fplan

import android.os.Looper
import com.lannelio.fplan.api.app.ILanneLioCustomMessageHandler
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.JSQuery
import com.lannelio.fplan.jsInteraction.MessageHandlerType
import com.lannelio.fplan.jsInteraction.debugHandlers.WindowOnErrorHandler
import com.lannelio.fplan.jsInteraction.handlers.IMessageHandler
import com.lannelio.fplan.jsInteraction.model.*
import com.lannelio.fplan.ui.CustomMessageHandlerBridge
import com.lannelio.fplan.ui.LanneLioMessageHandler
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the shadow WebView and main looper that the tests inspect and drive;
 * shadowOf exposes the last evaluated script, its callback and the registered JavaScript
 * interfaces.
 */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * Records each listener callback as a label, the untyped result and the plan link, in arrival
     * order, so tests can assert which callbacks fired, in what order, with what payload and for
     * which link. The labels are only test strings, matched by the assertions below.
     */
    private class RecordingListener : ILanneLioPlanMessageListener {
        /**
         * Kept public and mutable so tests can clear it between phases and count events per post.
         */
        val events = mutableListOf<Triple<String, LanneLioResult<Any>, LanneLioLinkType>>()
        private fun record(name: String, result: LanneLioResult<Any>, from: LanneLioLinkType) { events += Triple(name, result, from) }
        override fun bookmarkDidClick(bookmark: LanneLioResult<LanneLioBookmark>, from: LanneLioLinkType) = record("bookmark", bookmark, from)
        override fun boothDidClick(boothEvent: LanneLioResult<LanneLioBoothClickEvent>, from: LanneLioLinkType) = record("booth", boothEvent, from)
        override fun directionDidBuild(direction: LanneLioResult<LanneLioDirection>, from: LanneLioLinkType) = record("direction", direction, from)
        override fun currentPositionDidChange(position: LanneLioResult<LanneLioPosition>, from: LanneLioLinkType) = record("position", position, from)
        override fun categoryDidClick(category: LanneLioResult<LanneLioCategory>, from: LanneLioLinkType) = record("category", category, from)
        override fun detailsDidClick(details: LanneLioResult<LanneLioDetails>, from: LanneLioLinkType) = record("details", details, from)
        override fun visitedDidClick(visitedEvent: LanneLioResult<LanneLioVisitedClickEvent>, from: LanneLioLinkType) = record("visited", visitedEvent, from)
        override fun currentFloorDidChange(floor: LanneLioResult<LanneLioFloor>, from: LanneLioLinkType) = record("floor", floor, from)
        override fun exhibitorCustomButtonDidClick(buttonEvent: LanneLioResult<LanneLioCustomButtonEvent>, from: LanneLioLinkType) = record("button", buttonEvent, from)
        override fun windowErrorDidReceive(error: LanneLioResult<LanneLioWindowError>, from: LanneLioLinkType) = record("windowError", error, from)
        override fun consoleMessageDidReceive(message: LanneLioResult<LanneLioConsoleMessage>, from: LanneLioLinkType) = record("console", message, from)
    }

    /**
     * The plan link every presenter here is created with; callbacks must report a link equal to
     * this one until a reload changes it.
     */
    private val demo = LanneLioLinkType.ExpoKey("demo")

    /**
     * Calls initializedLanneLioPlan and then creates a presenter for the demo link with no
     * location provider, returning it together with its WebView. Only
     * debugModeForwardsConsoleAndErrors passes debug = true.
     */
    private fun presenter(listener: ILanneLioPlanMessageListener? = null, debug: Boolean = false): Pair<ILanneLioPlanPresenter, WebView> {
        initializedLanneLioPlan()
        val presenter = LanneLioPlan.createPlanPresenter(demo, locationProvider = null, messageListener = listener, isDebugModeEnabled = debug)
        return presenter to presenter.webView()
    }

    /**
     * Dispatchers.Main.immediate runs the query on the test thread up to its first suspension, so
     * by the time also runs, the script has already been evaluated and its callback is waiting.
     * The answer (null means no result) is then fed to that callback. The looper is idled so the
     * resumed coroutine completes and getCompleted can be called on the returned Deferred.
     */
    private fun <T> WebView.ask(query: suspend () -> T, answer: String?): Deferred<T> =
        CoroutineScope(Dispatchers.Main.immediate).async { query() }.also {
            // Reads the most recent callback, so it must run after async has started; otherwise it
            // would answer an earlier query's callback.
            shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            // Runs whatever the answer posted to the main looper; without this the Deferred can
            // still be active, and getCompleted then throws.
            shadowOf(Looper.getMainLooper()).idle()
        }

    /**
     * The bridge interface receives search answers and window-error reports as JSON objects keyed
     * by queryId.
     */
    private fun WebView.bridge() = shadowOf(this).getJavascriptInterface("LanneLioJsBridge") as LanneLioMessageHandler

    /**
     * Each command returns at once, and its script is compared with the matching JSQuery's value.
     * The pairs therefore also fix how arguments map to queries: for example,
     * changeLanguage(LanneLioLanguage.DE) must render the same script as ChangeLanguage("DE").
     */
    @Test
    fun everyCommandRunsItsQueryInThePage() {
        val (presenter, webView) = presenter()
        val floor = LanneLioFloor(name = "Ground", index = 0)
        // Mixes a booth waypoint and a position waypoint; route[0] alone also feeds the
        // selectRoute overload that takes a start and null.
        val route = listOf(LanneLioRouteWaypoint.Booth("A1"), LanneLioRouteWaypoint.Position(LanneLioPosition(x = 1.0, y = 2.0)))
        val bounds = LanneLioBounds(LanneLioPoint(0.0, 0.0), LanneLioPoint(10.0, 5.0))
        val selectors = LanneLioPOISelectors(booths = listOf(LanneLioPOISelector(name = "A1")))
        // Only the last evaluated script is checked, which works because each command evaluates
        // its script before returning.
        val commands = listOf<Pair<() -> Unit, JSQuery>>(
            { presenter.activateFloor(floor) } to JSQuery.ActivateFloor(floor),
            { presenter.changeLanguage(LanneLioLanguage.DE) } to JSQuery.ChangeLanguage("DE"),
            { presenter.findLocation() } to JSQuery.FindLocation,
            { presenter.fitBounds(bounds, LanneLioZoomOptions(8)) } to JSQuery.FitBounds(bounds, LanneLioZoomOptions(8)),
            { presenter.highlightBooths(listOf("a", "b")) } to JSQuery.HighlightBooths(listOf("a", "b")),
            { presenter.highlightEntities(listOf("e")) } to JSQuery.HighlightEntities(listOf("e")),
            { presenter.highlightExhibitors(listOf("x")) } to JSQuery.HighlightExhibitors(listOf("x")),
            { presenter.reset() } to JSQuery.Reset,
            { presenter.selectBooth("A1") } to JSQuery.SelectBooth("A1"),
            { presenter.selectCategory("Food") } to JSQuery.SelectCategory("Food"),
            { presenter.selectCurrentPosition(LanneLioPosition(lat = 1.0, lng = 2.0), false) } to JSQuery.SelectCurrentPosition(LanneLioPosition(lat = 1.0, lng = 2.0), false),
            { presenter.deselectCurrentPosition() } to JSQuery.DeselectCurrentPosition,
            { presenter.selectExhibitor("Acme") } to JSQuery.SelectExhibitor("Acme"),
            { presenter.selectRoute(route) } to JSQuery.SelectRoute(route),
            { presenter.selectRoute(route[0], null) } to JSQuery.SelectRouteFrom(route[0], null),
            { presenter.selectAccessibleRoute(route) } to JSQuery.SelectAccessibleRoute(route),
            { presenter.deselectRoute() } to JSQuery.DeselectRoute,
            { presenter.setBookmarks(listOf(LanneLioBookmark("A1", "a1", true))) } to JSQuery.SetBookmarks(listOf(LanneLioBookmark("A1", "a1", true))),
            { presenter.setElementsVisibility(LanneLioElementsVisibility(header = false)) } to JSQuery.SetElementsVisibility(LanneLioElementsVisibility(header = false)),
            { presenter.setBuiltInGpsTrackingEnabled(true) } to JSQuery.SetGpsTrackingEnabled(true),
            { presenter.switchView() } to JSQuery.SwitchView,
            { presenter.zoomIn() } to JSQuery.ZoomIn,
            { presenter.zoomOut() } to JSQuery.ZoomOut,
            { presenter.zoomTo(selectors) } to JSQuery.ZoomTo(selectors),
        )
        // The check always reads the latest script. A command that evaluated nothing would be
        // compared with the previous command's script and would fail only if the two differ.
        commands.forEach { (command, query) ->
            command()
            // Compares the full script text, so equal inputs must render byte-identical
            // JavaScript.
            assertEquals(query.value, shadowOf(webView).lastEvaluatedJavascript)
        }
    }

    /**
     * Each query is answered with raw JSON, and both the evaluated script and the decoded value
     * are checked, followed by the callback form and two failure answers.
     */
    @Test
    fun queriesDecodeThePagesAnswers() {
        val (presenter, webView) = presenter()
        val route = listOf(LanneLioRouteWaypoint.Booth("A1"), LanneLioRouteWaypoint.Position(LanneLioPosition(x = 1.0, y = 2.0)))
        val selectors = LanneLioPOISelectors(exhibitors = listOf(LanneLioPOISelector(externalId = "x")))
        // Each triple holds the query, the page's raw answer and the expected decoded value.
        // Fields absent from the JSON must come out as the model defaults; for example, a booth
        // without externalId equals LanneLioBooth(1, "A1"). The geo answer has p0 and p2 but no
        // p1, and the expected config has null as its third argument. For routes, the string "A1"
        // decodes to a booth waypoint, the x/y object to a position, and {} to
        // LanneLioRouteInfo().
        val queries = listOf<Triple<suspend () -> LanneLioResult<Any>, String, Any>>(
            Triple({ presenter.boothsList() }, """[{"id":1,"name":"A1"},{"id":2,"name":"B2","externalId":"b2"}]""",
                listOf(LanneLioBooth(1, "A1"), LanneLioBooth(2, "B2", externalId = "b2"))),
            Triple({ presenter.categoriesList() }, """[{"id":1,"name":"Food"},{"id":2,"name":"Tech","exhibitors":[7]}]""",
                listOf(LanneLioCategory(1, "Food"), LanneLioCategory(2, "Tech", listOf(7)))),
            Triple({ presenter.exhibitorsList() }, """[{"id":7,"name":"Acme"},{"id":8,"name":"Globex","booths":[1]}]""",
                listOf(LanneLioExhibitor(7, "Acme"), LanneLioExhibitor(8, "Globex", booths = listOf(1)))),
            Triple({ presenter.getFloors() }, """[{"name":"Ground","index":0,"active":true},{"name":"First","index":1}]""",
                listOf(LanneLioFloor("Ground", index = 0, isActive = true), LanneLioFloor("First", index = 1))),
            Triple({ presenter.getGeoConfig() }, """{"bearing":12.5,"p0":{"x":0,"y":0,"lat":1,"lng":2},"p2":{"x":1,"y":1,"lat":3,"lng":4}}""",
                LanneLioGeoConfig(12.5, LanneLioGeoAnchor(0.0, 0.0, 1.0, 2.0), null, LanneLioGeoAnchor(1.0, 1.0, 3.0, 4.0))),
            Triple({ presenter.getBounds(selectors) }, """{"leftTop":{"x":0,"y":0},"rightBottom":{"x":10,"y":5}}""",
                LanneLioBounds(LanneLioPoint(0.0, 0.0), LanneLioPoint(10.0, 5.0))),
            Triple({ presenter.getElementsVisibility() }, """{"controls":false}""", LanneLioElementsVisibility(controls = false)),
            Triple({ presenter.isBuiltInGpsTrackingEnabled() }, "true", true),
            Triple({ presenter.getOptimizedRoutes(route) }, """[{"waypoints":["A1",{"x":1.0,"y":2.0}]},{}]""",
                listOf(LanneLioRouteInfo(route), LanneLioRouteInfo())),
        )
        // Parallel to queries by position. zip stops at the shorter list, so an entry added to
        // only one list is silently left untested.
        val scripts = listOf(JSQuery.BoothsList, JSQuery.CategoriesList, JSQuery.ExhibitorsList, JSQuery.GetFloors, JSQuery.GetGeoConfig,
            JSQuery.GetBounds(selectors), JSQuery.GetElementsVisibility, JSQuery.IsGpsTrackingEnabled, JSQuery.GetOptimizedRoutes(route))
        queries.zip(scripts).forEach { (query, script) ->
            val result = webView.ask(query.first, query.second)
            assertEquals(script.value, shadowOf(webView).lastEvaluatedJavascript)
            assertEquals(query.third, result.getCompleted().getOrNull())
        }

        // The completion form calls back on the main thread.
        var floors: LanneLioResult<List<LanneLioFloor>>? = null
        // The callback variant is answered through the same shadow callback but needs no
        // coroutine; the assertion inside checks that the callback runs on the main looper.
        presenter.getFloors { floors = it; assertTrue(Looper.myLooper() == Looper.getMainLooper()) }
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("""[{"name":"Ground","index":0}]""")
        shadowOf(Looper.getMainLooper()).idle()
        // The !! throws if the callback never ran after the looper was idled.
        assertEquals(listOf(LanneLioFloor("Ground", index = 0)), floors!!.getOrNull())

        // A geo answer with only a bearing lacks the anchor fields, so the result is a
        // DecodingError instead of a partly filled config.
        val badAnswer = webView.ask({ presenter.getGeoConfig() }, """{"bearing":1}""").getCompleted()
        assertTrue(badAnswer.errorOrNull() is LanneLioError.DecodingError)
        // A null evaluation result maps to JavaScriptEvaluationError, which is distinct from a
        // decoding failure.
        val noAnswer = webView.ask({ presenter.isBuiltInGpsTrackingEnabled() }, null).getCompleted()
        assertTrue(noAnswer.errorOrNull() is LanneLioError.JavaScriptEvaluationError)
    }

    @Test
    fun searchReturnsEveryItemTypeThroughTheBridge() {
        val (presenter, webView) = presenter()
        // Search is answered through the bridge instead of the evaluation callback. The evaluated
        // script embeds a generated queryId, which a regex extracts and the posted message echoes
        // back so the pending call can be matched and completed.
        fun search(message: (queryId: String) -> String): LanneLioResult<List<LanneLioSearchModel>> {
            // The immediate dispatcher makes search evaluate its script before the next line reads
            // it.
            val result = CoroutineScope(Dispatchers.Main.immediate).async { presenter.search("acme") }
            val script = shadowOf(webView).lastEvaluatedJavascript
            // Uses contains rather than equality because the script also carries the queryId,
            // which changes per call.
            assertTrue(script.contains("___fp.search(\"acme\")"))
            // The !! fails the test if the script has no field of the form queryId: "...".
            webView.bridge().postMessage(message(Regex("queryId: \"([^\"]+)\"").find(script)!!.groupValues[1]))
            shadowOf(Looper.getMainLooper()).idle()
            return result.getCompleted()
        }
        // Five results, one per item type, with descending scores. The schedule item carries extra
        // fields, and the gate's id is a string while the others are numbers, so the decoder must
        // accept both.
        val payload = """[{"score":0.9,"item":{"id":1,"name":"A1","entity":{"type":"booth"}}},
            {"score":0.8,"item":{"id":2,"name":"Food","entity":{"type":"category"}}},
            {"score":0.7,"item":{"id":7,"name":"Acme","entity":{"type":"exhibitor"}}},
            {"score":0.6,"item":{"id":3,"boothId":1,"name":"Talk","description":"d","startDate":"s","endDate":"e","entity":{"type":"schedule"}}},
            {"score":0.5,"item":{"id":"x9","name":"Gate","entity":{"type":"gate"}}}]"""
        // payload is put as a JSON string value, not as a nested array, so the receiving side has
        // to parse that string a second time.
        val found = search { buildJsonObject { put("queryId", it); put("payload", payload) }.toString() }.getOrNull()!!
        // Comparing with RawType.entries requires the five items to come back in the enum's
        // declaration order and the enum to have exactly these five entries; adding an entry
        // breaks this check.
        assertEquals(LanneLioSearchItemType.RawType.entries, found.map { it.rawType })
        assertEquals(listOf("A1", "Food", "Acme", "Talk", "Gate"), found.map { it.name })

        // An error field in place of payload makes the pending search fail with
        // JavaScriptEvaluationError.
        val rejected = search { buildJsonObject { put("queryId", it); put("error", "TypeError: ___fp is undefined") }.toString() }
        assertTrue(rejected.errorOrNull() is LanneLioError.JavaScriptEvaluationError)
        // The message itself parses, but an item holding only a score cannot be decoded, which
        // yields DecodingError.
        val undecodable = search { buildJsonObject { put("queryId", it); put("payload", "[{\"score\":1}]") }.toString() }
        assertTrue(undecodable.errorOrNull() is LanneLioError.DecodingError)
    }

    @Test
    fun customScriptGivesWhatThePageReturned() {
        val (presenter, webView) = presenter()
        // The answer is a JSON string literal with its quotes.
        val result = webView.ask({ presenter.evaluateCustomScript("return ___fp.version;") }, "\"2.1\"")
        assertEquals(JSQuery.EvaluateCustomQuery("return ___fp.version;").value, shadowOf(webView).lastEvaluatedJavascript)
        // The result is the page's raw text with the quotes kept, not the unquoted string 2.1.
        assertEquals("\"2.1\"", result.getCompleted().getOrNull())
    }

    /**
     * Posts one message per handler type and checks order, success and plan link, then malformed
     * messages, listener removal and a reload with a new link.
     */
    @Test
    fun planEventsReachTheListenerWithThePlanLink() {
        val listener = RecordingListener()
        val (presenter, webView) = presenter(listener)
        webView.playPageReady()
        // Without debug mode, the visited-click subscription is the last script run on page ready;
        // with debug on, the window-error script comes last, as the debug test checks.
        assertEquals(MessageHandlerType.VisitedClickHandler.subscriptionQuery, shadowOf(webView).lastEvaluatedJavascript)
        // The subscription forwards through the interface named after the handler type, the same
        // name the messages are posted to below.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.VisitedClickHandler.postMessage"))
        // Posts straight to the interface registered under the type's name, skipping JavaScript,
        // then idles the looper so anything the handler posted runs before the assertions.
        fun WebView.post(type: MessageHandlerType, message: String?) {
            (shadowOf(this).getJavascriptInterface(type.name) as IMessageHandler).postMessage(message)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // mapOf keeps insertion order, so the listener must see events in exactly this order; the
        // label list below mirrors it.
        val events = mapOf(
            MessageHandlerType.BookmarkClickHandler to """{"name":"A1","externalId":"a1","bookmarked":true}""",
            MessageHandlerType.BoothClickHandler to """{"target":{"id":1,"name":"A1","exhibitors":[7]}}""",
            MessageHandlerType.CategoryClickHandler to """{"id":2,"name":"Food"}""",
            MessageHandlerType.CurrentFloorChangedHandler to """{"name":"First","index":1}""",
            MessageHandlerType.CurrentPositionChangedHandler to """{"x":1.0,"y":2.0,"z":1}""",
            MessageHandlerType.DetailsHandler to """{"id":7,"type":"exhibitor","name":"Acme"}""",
            MessageHandlerType.DirectionHandler to """{"distance":"20 m","time":1.5}""",
            MessageHandlerType.ExhibitorCustomButtonClickHandler to """{"externalId":"x","buttonNumber":2,"buttonUrl":"https://acme.example"}""",
            MessageHandlerType.VisitedClickHandler to """{"name":"A1","visited":true}""",
        )
        events.forEach { (type, message) -> webView.post(type, message) }
        assertEquals(listOf("bookmark", "booth", "category", "floor", "position", "details", "direction", "button", "visited"), listener.events.map { it.first })
        // Every result succeeds and carries the demo link the presenter was created with.
        assertTrue(listener.events.all { it.second.isSuccess && it.third == demo })
        assertEquals(LanneLioBookmark("A1", "a1", true), listener.events[0].second.getOrNull())

        listener.events.clear()
        // buttonUrl is omitted, and the event still decodes to LanneLioCustomButtonEvent("x", 3)
        // with its remaining field defaulted.
        webView.post(MessageHandlerType.ExhibitorCustomButtonClickHandler, """{"externalId":"x","buttonNumber":3}""")
        assertEquals(LanneLioCustomButtonEvent("x", 3), listener.events.single().second.getOrNull())

        listener.events.clear()
        // A blank message and a category without an id both fail to decode. Each still reaches the
        // listener as a PlanMessageError instead of being dropped, and the size check confirms one
        // event per post.
        webView.post(MessageHandlerType.BookmarkClickHandler, " ")
        webView.post(MessageHandlerType.CategoryClickHandler, """{"name":"no id"}""")
        assertTrue(listener.events.all { it.second.errorOrNull() is LanneLioError.PlanMessageError })
        assertEquals(2, listener.events.size)

        listener.events.clear()
        // After removal, posted messages no longer reach the old listener.
        presenter.removeMessageListener()
        webView.post(MessageHandlerType.CategoryClickHandler, """{"id":2}""")
        assertTrue(listener.events.isEmpty())
        presenter.setMessageListener(listener)
        val other = LanneLioLinkType.ExpoKey("other")
        // Reloading with another link changes the link reported with later events.
        presenter.reloadPlan(planLink = other)
        presenter.webView().post(MessageHandlerType.CategoryClickHandler, """{"id":2}""")
        // The listener was set before the reload, yet the event reports the new link, so the link
        // is not captured when the listener is set.
        assertEquals(other, listener.events.single().third)
    }

    @Test
    fun aBoothWithoutALayerIsClickedWithTheDefaultLayer() {
        val listener = RecordingListener()
        val (_, webView) = presenter(listener)
        webView.playPageReady()
        val handler = shadowOf(webView).getJavascriptInterface(MessageHandlerType.BoothClickHandler.name) as IMessageHandler
        // layer is explicitly null in the message.
        handler.postMessage("""{"target":{"id":12,"name":"B2","externalId":"b2","exhibitors":[],"layer":null}}""")
        shadowOf(Looper.getMainLooper()).idle()
        // The expected booth has a default LanneLioLayer() where the JSON had null, so a null
        // layer is replaced, not kept.
        val booth = LanneLioBooth(12, "B2", LanneLioLayer(), "b2", false, emptyList())
        assertEquals(LanneLioBoothClickEvent(booth), listener.events.single().second.getOrNull())
    }

    @Test
    fun debugModeForwardsConsoleAndErrors() {
        val listener = RecordingListener()
        val (_, webView) = presenter(listener, debug = true)
        webView.playPageReady()
        // With debug on, the window-error script is the last one run on page ready.
        assertEquals(WindowOnErrorHandler.SCRIPT, shadowOf(webView).lastEvaluatedJavascript)
        val windowError = """{"name":"query:zoomIn","column":3,"line":1,"stack":"at zoomIn","errorName":"TypeError","errorMessage":"boom"}"""

        (shadowOf(webView).getJavascriptInterface("ConsoleMessageHandler") as IMessageHandler)
            .postMessage("""{"type":"warn","args":["low","memory"]}""")
        // A bridge message whose queryId begins with windowOnError: and carries an error string is
        // delivered as a window error decoded from that string, so its name is query:zoomIn.
        webView.bridge().postMessage(buildJsonObject { put("queryId", "windowOnError:zoomIn"); put("error", windowError) }.toString())
        (shadowOf(webView).getJavascriptInterface("WindowOnErrorHandler") as IMessageHandler).postMessage("{}")
        shadowOf(Looper.getMainLooper()).idle()

        // Order follows posting: the console message, the bridge-reported error, then the failed
        // direct post.
        assertEquals(listOf("console", "windowError", "windowError"), listener.events.map { it.first })
        val console = listener.events[0].second.getOrNull() as LanneLioConsoleMessage
        // The type "warn" maps to WARN, and the args array is joined with a single space.
        assertEquals(LanneLioConsoleMessage.OutputType.WARN to "low memory", console.type to console.message)
        assertEquals("query:zoomIn", (listener.events[1].second.getOrNull() as LanneLioWindowError).name)
        assertTrue(listener.events[2].second.errorOrNull() is LanneLioError.PlanMessageError)

        // Without debug mode the bridge's error reports go nowhere.
        val quiet = RecordingListener()
        // Same listener setup without debug mode, and playPageReady is not called.
        val (_, quietWebView) = presenter(quiet)
        quietWebView.bridge().postMessage(buildJsonObject { put("queryId", "windowOnError:zoomIn"); put("error", windowError) }.toString())
        shadowOf(Looper.getMainLooper()).idle()
        // The same bridge error report produces no event here.
        assertTrue(quiet.events.isEmpty())
    }

    @Test
    fun customHandlersGetTheirMessagesUntilRemoved() {
        val (presenter, webView) = presenter()
        val received = mutableListOf<String>()
        presenter.setMessageHandler(object : ILanneLioCustomMessageHandler {
            override fun onMessage(message: String) { received += message }
        }, "onAgendaClick")
        // Registering a handler immediately evaluates the subscription script for its name.
        assertEquals(JSQuery.customHandlerSubscriptionQuery("onAgendaClick"), shadowOf(webView).lastEvaluatedJavascript)
        // A single bridge carries messages for every custom handler and routes them by the name
        // passed with each message.
        val bridge = shadowOf(webView).getJavascriptInterface(CustomMessageHandlerBridge.NAME) as CustomMessageHandlerBridge
        bridge.postMessage("onAgendaClick", """{"id":5}""")
        // A message for an unregistered name is dropped.
        bridge.postMessage("onOther", "ignored")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("""{"id":5}"""), received)

        // A new page load installs the handler again.
        webView.playPageReady()
        // Page ready evaluates the subscription again, so registered handlers survive a page
        // reload.
        assertEquals(JSQuery.customHandlerSubscriptionQuery("onAgendaClick"), shadowOf(webView).lastEvaluatedJavascript)

        presenter.removeMessageHandler("onAgendaClick")
        // Removal evaluates the matching unsubscription script.
        assertEquals(JSQuery.customHandlerUnsubscriptionQuery("onAgendaClick"), shadowOf(webView).lastEvaluatedJavascript)
        bridge.postMessage("onAgendaClick", "late")
        shadowOf(Looper.getMainLooper()).idle()
        // The late message is ignored, which leaves only the first one received.
        assertEquals(1, received.size)
    }
}
