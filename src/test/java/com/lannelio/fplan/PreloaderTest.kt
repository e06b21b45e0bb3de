/*
 * Runs the preloader through a plan's life with two expo keys. The same key keeps returning one
 * cached info, while another key gets its own presenter whose status the first one's readiness
 * leaves alone. Screens built with Robolectric show and drop the cached presenter; only
 * releasePlan destroys its WebView and lets the key be preloaded anew.
 */
package com.lannelio.fplan

import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioLinkType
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

@RunWith(RobolectricTestRunner::class)
class PreloaderTest {
    @Test
    fun aPreloadedPlanOutlivesItsScreensUntilLetGo() {
        initializedLanneLioPlan()
        val demo = LanneLioLinkType.ExpoKey("demo")
        val other = LanneLioLinkType.ExpoKey("other")
        val info = LanneLioPlan.preloader.preloadPlan(demo)
        val otherInfo = LanneLioPlan.preloader.preloadPlan(other)
        assertSame(info, LanneLioPlan.preloader.preloadPlan(demo))
        assertNotSame(info.presenter, otherInfo.presenter)

        val webView = info.presenter.webView()
        webView.playPageReady()
        assertTrue(info.planStatus.value.isReady)
        assertTrue(otherInfo.planStatus.value.isInitializing)

        val first = Robolectric.buildActivity(PlanScreen::class.java).setup()
        assertSame(webView, first.get().show(info.presenter).webView())
        first.destroy()
        // Destroying a screen only takes the WebView out of its parent, so the next screen can
        // host the same instance and it stays ready.
        assertFalse(shadowOf(webView).wasDestroyCalled())
        assertNull(webView.parent)

        val second = Robolectric.buildActivity(PlanScreen::class.java).setup()
        assertSame(webView, second.get().show(info.presenter).webView())
        assertTrue(info.planStatus.value.isReady)

        LanneLioPlan.preloader.releasePlan(demo)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertFalse(shadowOf(otherInfo.presenter.webView()).wasDestroyCalled())
        assertNotSame(info, LanneLioPlan.preloader.preloadPlan(demo))
        // The second preload made a new entry, so demo is released again along with other, and the
        // preloader is left holding neither key.
        LanneLioPlan.preloader.releasePlan(demo)
        LanneLioPlan.preloader.releasePlan(other)
    }
}
