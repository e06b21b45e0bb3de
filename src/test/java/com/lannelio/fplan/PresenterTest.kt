/*
 * Tests plan presenters made by LanneLioPlan.createPlanPresenter against Robolectric's WebView
 * shadow. Each test drives the page by hand through its WebChromeClient, its WebViewClient and the
 * readiness interface, and reads status through the status() helper. The tests cover the loaded
 * URL and status of online and downloaded plans, and the ways loading ends in Error. They also
 * cover moving the single WebView between LanneLioView slots, saved versus one-off parameters, and
 * the location provider hookup. Each test begins with initializedLanneLioPlan(), so it sees a
 * freshly initialized LanneLioPlan.
 */
package com.lannelio.fplan

import android.os.Looper
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.net.Uri
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.locationProvider.LanneLioGlobalLocationProvider
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.JSQuery
import com.lannelio.fplan.jsInteraction.model.URLQueryItem
import com.lannelio.fplan.ui.LanneLioView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PresenterTest {
    /**
     * A main-frame GET request, handed to onReceivedError so the error counts against the page
     * itself.
     */
    private val mainFrame = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://demo.lannelio.com")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun showsAnOnlinePlanUntilItIsReady() {
        initializedLanneLioPlan()
        val presenter = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("demo"), listOf(LanneLioPlanParameter.KioskMode(true)))
        assertTrue(presenter.status().isInitializing)
        val screen = Robolectric.buildActivity(PlanScreen::class.java).setup().get()
        val webView = screen.show(presenter).webView()!!

        // KioskMode(true) shows up as kiosk=1. Here the default location provider is used and the
        // URL carries disableGps=true, while the tests below that pass locationProvider = null get
        // no disableGps.
        assertEquals("https://demo.lannelio.com?kiosk=1&consent=denied&disableGps=true", shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        // Progress 40 from the chrome client maps straight to Loading(40).
        assertEquals(LanneLioPlanStatus.Loading(40), presenter.status())
        webView.playPageReady()
        assertTrue(presenter.status().isReady)
        // A plan that got ready does not time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(presenter.status().isReady)
    }

    @Test
    fun statusesPrintTheirOwnText() {
        assertEquals("Loading 30%", LanneLioPlanStatus.Loading(30).toString())
        assertEquals("Error PlanDidTerminate", LanneLioPlanStatus.Error(LanneLioError.PlanDidTerminate).toString())
    }

    @Test
    fun aPlanThatCannotLoadEndsInError() {
        initializedLanneLioPlan()
        // A key of only spaces fails at once, with no WebView loading needed.
        val blank = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("  "))
        assertEquals(LanneLioPlanStatus.Error(LanneLioError.InvalidPlanLink(LanneLioLinkType.ExpoKey("  "))), blank.status())
        // The failure is also logged at ERROR under the LanneLioPresenter tag, with a message that
        // begins with the error's name.
        assertTrue(ShadowLog.getLogsForTag("LanneLioPresenter").any { it.type == Log.ERROR && it.msg.startsWith("InvalidPlanLink") })

        val slow = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("slow"))
        val never = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("never"))
        shadowOf(slow.webView()).webChromeClient.onProgressChanged(slow.webView(), 10)
        // Thirty-one seconds passes both timeouts. slow had reported progress and ends in "Loading
        // Timeout", while never had reported nothing and ends in "Initialization Timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(LanneLioPlanStatus.Error(LanneLioError.PlanLoadingError("Loading Timeout")), slow.status())
        assertEquals(LanneLioPlanStatus.Error(LanneLioError.PlanLoadingError("Initialization Timeout")), never.status())

        val failing = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("failing"))
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A host lookup failure on the main frame turns into PlanNavigationError.
        shadowOf(failing.webView()).webViewClient.onReceivedError(failing.webView(), mainFrame, error)
        val status = failing.status() as LanneLioPlanStatus.Error
        assertTrue(status.error is LanneLioError.PlanNavigationError)

        val crashed = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("crashed"))
        // A gone render process, even with null detail, ends the plan as PlanDidTerminate.
        shadowOf(crashed.webView()).webViewClient.onRenderProcessGone(crashed.webView(), null)
        assertEquals(LanneLioPlanStatus.Error(LanneLioError.PlanDidTerminate), crashed.status())
    }

    @Test
    fun showsADownloadedPlanOnlyWhenItIsStored() {
        val app = initializedLanneLioPlan()
        File(app.cacheDir, "lanneLioPlan/archives/expo_3").apply { mkdirs() }.resolve("index.html").writeText("<html></html>")
        val stored = LanneLioPlan.createPlanPresenter(LanneLioLinkType.DownloadedPlanInfo(LanneLioDownloadedPlanInfo("expo", 3)), locationProvider = null)
        val webView = stored.webView()
        // Loading a stored plan needs work beyond the main looper, so the test polls instead of
        // checking right away.
        idleUntil { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("https://localhost/index.html?consent=denied", shadowOf(webView).lastLoadedUrl)

        val missingLink = LanneLioLinkType.DownloadedPlanInfo(LanneLioDownloadedPlanInfo("expo", 4))
        // No expo_4 folder was written, so version 4 ends in InvalidPlanLink for that very link.
        val missing = LanneLioPlan.createPlanPresenter(missingLink)
        idleUntil { missing.status().isError() }
        assertEquals(LanneLioPlanStatus.Error(LanneLioError.InvalidPlanLink(missingLink)), missing.status())
    }

    @Test
    fun theWebViewMovesBetweenSlotsAndGoesWithItsScreen() {
        initializedLanneLioPlan()
        val presenter = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("demo"))
        val controller = Robolectric.buildActivity(PlanScreen::class.java).setup()
        val first = controller.get().show(presenter)
        val webView = first.webView()!!

        // A second slot that is attached takes the WebView; when it leaves, the WebView goes back.
        val second = LanneLioView(controller.get()).apply { attachPresenter(presenter) }
        assertNull(second.webView())
        (first.parent as android.view.ViewGroup).addView(second)
        assertSame(webView, second.webView())
        assertNull(first.webView())
        (first.parent as android.view.ViewGroup).removeView(second)
        // The WebView goes back to first only once the main looper runs, so the return is posted
        // rather than done at once.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(webView, first.webView())

        controller.destroy()
        // This presenter was not preloaded, so destroying the screen destroys its WebView.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(webView.parent)
    }

    @Test
    fun keepsSavedParamsAndReloadsWithThem() {
        initializedLanneLioPlan()
        val presenter = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("demo"), listOf(LanneLioPlanParameter.KioskMode(true)), locationProvider = null)
        val webView = presenter.webView()

        presenter.applyAdditionalParams(listOf(LanneLioPlanParameter.Monochrome(true)), isSaved = true)
        // A saved parameter is also pushed to the live page as an ApplyParameters script.
        assertEquals(JSQuery.ApplyParameters(listOf(URLQueryItem("monochrome", "true"))).value, shadowOf(webView).lastEvaluatedJavascript)
        presenter.applyAdditionalParams(listOf(LanneLioPlanParameter.NoOverlay(true)))
        presenter.applyAdditionalParams(listOf(LanneLioPlanParameter.Monochrome(false)), isSaved = true)
        // NoOverlay was not saved and is missing. Saving Monochrome(false) replaced
        // Monochrome(true) rather than adding a second entry, and KioskMode keeps its place first.
        assertEquals(listOf(LanneLioPlanParameter.KioskMode(true), LanneLioPlanParameter.Monochrome(false)), presenter.additionalParams)
        // Parameters are removed by their name, so "kioskMode" drops KioskMode and kiosk=1 is gone
        // from the reloaded URL.
        presenter.removeAdditionalParams(listOf("kioskMode"))
        presenter.reloadPlan()
        assertEquals("https://demo.lannelio.com?monochrome=false&consent=denied", shadowOf(webView).lastLoadedUrl)

        // Reloading with a new link builds a new WebView and destroys the old one. Passing an
        // empty list also leaves monochrome out of the new URL.
        presenter.reloadPlan(planLink = LanneLioLinkType.ExpoKey("other"), additionalParams = emptyList())
        val newWebView = presenter.webView()
        assertNotSame(webView, newWebView)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals("https://other.lannelio.com?consent=denied", shadowOf(newWebView).lastLoadedUrl)
        assertEquals(LanneLioLinkType.ExpoKey("other"), presenter.planLink)
    }

    /**
     * Records only whether updates are on and which delegate the presenter set.
     */
    private class FakeProvider : ILanneLioLocationProvider {
        override var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate? = null
        var updating = false
        override fun isLocationUpdating() = updating
        override fun startUpdatingLocation() { updating = true }
        override fun stopUpdatingLocation() { updating = false }
    }

    @Test
    fun theLocationProviderSelectsValidPositionsAndReportsErrors() {
        initializedLanneLioPlan()
        val provider = FakeProvider()
        // The provider is process-wide, so the finally block clears it even when an assertion
        // fails.
        LanneLioGlobalLocationProvider.sharedProvider = provider
        try {
            val presenter = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("demo"))
            val webView = presenter.webView()
            // Creating a presenter with the default provider starts updates and sets itself as the
            // delegate.
            assertTrue(provider.updating)
            val delegate = provider.lanneLioLocationProviderDelegate!!

            delegate.positionDidChange(LanneLioPosition(x = 1.0, y = 2.0, angle = Double.NaN))
            // The expected script is built from a position with only x and y, so a NaN angle does
            // not keep the position from being selected.
            val selected = JSQuery.SelectCurrentPosition(LanneLioPosition(x = 1.0, y = 2.0), true).value
            assertEquals(selected, shadowOf(webView).lastEvaluatedJavascript)
            delegate.positionDidChange(LanneLioPosition(x = Double.NaN, y = 2.0))
            // A NaN x is dropped, so the last script is still the earlier selection.
            assertEquals(selected, shadowOf(webView).lastEvaluatedJavascript)

            // Main.immediate on the test's main thread starts collecting before the error is sent.
            // getCompleted throws unless the error reached the collector during errorOccurred.
            val error = CoroutineScope(Dispatchers.Main.immediate).async { presenter.planOperationalErrorFlow.first() }
            delegate.errorOccurred(LanneLioError.LocationProviderError(null, "signal lost"), LanneLioLocationProviderType.Unknown("fake"))
            assertEquals(LanneLioError.LocationProviderError(null, "signal lost"), error.getCompleted())

            // Removing the provider stops its updates and clears the delegate, so later positions
            // reach no presenter.
            presenter.removeLocationProvider()
            assertFalse(provider.updating)
            assertNull(provider.lanneLioLocationProviderDelegate)
        } finally {
            LanneLioGlobalLocationProvider.sharedProvider = null
        }
    }
}
