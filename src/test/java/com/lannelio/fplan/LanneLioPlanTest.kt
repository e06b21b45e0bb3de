/*
 * Checks that LanneLioPlan refuses downloader, createPlanPresenter and preloadPlan with
 * IllegalStateException after resetLanneLioPlan, and that after initialization a second initialize
 * keeps the same downloader and presenters can be created.
 */
package com.lannelio.fplan

import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanneLioPlanTest {
    @Test
    fun downloaderAndPresentersNeedInitialize() {
        resetLanneLioPlan()
        assertThrows(IllegalStateException::class.java) { LanneLioPlan.downloader }
        assertThrows(IllegalStateException::class.java) { LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("demo")) }
        assertThrows(IllegalStateException::class.java) { LanneLioPlan.preloader.preloadPlan(LanneLioLinkType.ExpoKey("demo")) }

        initializedLanneLioPlan()
        val downloader = LanneLioPlan.downloader
        // assertSame compares identity, so even an equal new downloader would fail the test.
        LanneLioPlan.initialize(org.robolectric.RuntimeEnvironment.getApplication())
        assertSame(downloader, LanneLioPlan.downloader)
        LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("demo"))
    }
}
