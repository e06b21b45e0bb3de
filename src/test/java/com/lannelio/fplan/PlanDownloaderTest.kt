/*
 * Drives the plan downloader against a local stub service whose base URL is injected through a
 * system property. Covers downloads by expo key with polling, by direct zip link and from a local
 * zip, plus listing, removal and cleanup after failures. Setup sets the property before calling
 * initializedLanneLioPlan, and teardown clears it and closes the stub. Stored plans are identified
 * by key and version, as in a zip named local_4.zip yielding plan("local", 4), and unpack under
 * lanneLioPlan/archives in the cache directory.
 */
package com.lannelio.fplan

import android.os.Looper
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo
import com.lannelio.fplan.network.offlinePlanInfoRequest.OfflinePlanInfoRequest
import com.lannelio.fplan.stubs.OfflinePlanServiceStub
import com.lannelio.fplan.stubs.zipFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit creates a new test instance per test, so each test gets its own stub.
     */
    private val stub = OfflinePlanServiceStub()
    /**
     * A getter, so LanneLioPlan.downloader is read on use, after pointAtStub has run, rather than
     * when the test instance is built.
     */
    private val downloader get() = LanneLioPlan.downloader

    @Before fun pointAtStub() {
        System.setProperty("com.lannelio.fplan.offlinePlanServiceUrl", stub.baseUrl)
        initializedLanneLioPlan()
    }

    @After fun stopStub() {
        // System properties are JVM-wide, so the property is cleared to keep later tests from
        // seeing this stub's URL.
        System.clearProperty("com.lannelio.fplan.offlinePlanServiceUrl")
        stub.close()
    }

    /**
     * A minimal plan folder; withIndex = false omits index.html, which gives a plan the downloader
     * rejects.
     */
    private fun planFolder(withIndex: Boolean = true) = tmp.newFolder().also {
        if (withIndex) it.resolve("index.html").writeText("<html></html>")
        it.resolve("data").mkdir()
        it.resolve("data/plan.json").writeText("{}")
    }

    /**
     * The zip's file name carries the key and version the downloader reports, e.g. other_1.zip
     * gives plan("other", 1).
     */
    private fun zipOf(folder: File, name: String) = tmp.root.resolve(name).also { zipFolder(folder, it.outputStream()) }

    private fun plan(key: String, version: Int) = LanneLioDownloadedPlanInfo(key, version)

    @Test
    fun downloadPlanByKeyPollsTheServiceInBothFormsAndSkipsAStoredPlan() {
        stub.addPlan("expo", 1, planFolder())
        // The suspending form returns the result directly.
        assertEquals(LanneLioResult.success(plan("expo", 1)), runBlocking { downloader.downloadPlan("expo") })

        stub.addPlan("expo", 2, planFolder())
        var result: LanneLioResult<LanneLioDownloadedPlanInfo>? = null
        var looper: Looper? = null
        // The callback form; the looper it ran on is recorded for the assertion below.
        downloader.downloadPlan("expo") { result = it; looper = Looper.myLooper() }
        // Checks up to 3000 times, idling the main looper and sleeping 10 ms between checks, which
        // caps the wait at about 30 seconds plus idling; the callback arrives on the main looper,
        // which runs tasks only when idled.
        repeat(3000) { if (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertEquals(LanneLioResult.success(plan("expo", 2)), result)
        assertSame(Looper.getMainLooper(), looper)

        assertEquals(LanneLioResult.success(plan("expo", 2)), runBlocking { downloader.downloadPlan("expo") })
        // Only versions 1 and 2 were fetched, so asking again for the stored version 2 downloads
        // nothing.
        assertEquals(2, stub.zipDownloads.get())
        // Both versions are kept and listed in ascending version order.
        assertEquals(listOf(plan("expo", 1), plan("expo", 2)), runBlocking { downloader.getDownloadedPlansInfo() })
    }

    @Test
    fun downloadPlanByDirectLink() = runBlocking {
        stub.addPlan("other", 3, planFolder())
        assertEquals(LanneLioResult.success(plan("other", 3)), downloader.downloadPlan(stub.zipUrl("other", 3)))
        assertEquals(listOf(plan("other", 3)), downloader.getDownloadedPlansInfo())
    }

    @Test
    fun downloadPlanFromLocalZip() = runBlocking {
        val zip = zipOf(planFolder(), "local_4.zip")
        assertEquals(LanneLioResult.success(plan("local", 4)), downloader.downloadPlanFromZip(zip.path))
        assertEquals(listOf(plan("local", 4)), downloader.getDownloadedPlansInfo())

        // Plans listed while a zip with index.html last is still unpacking leave its folder whole.
        val big = tmp.root.resolve("big_5.zip")
        // index.html is written after 3000 data entries, so unpacking lasts long enough for the
        // listing below to run while it is still in progress.
        ZipOutputStream(big.outputStream()).use { out ->
            (List(3000) { "data/t$it.json" } + "index.html").forEach { out.putNextEntry(ZipEntry(it)); out.write("{}".toByteArray()) }
        }
        // Runs on the IO dispatcher so the test thread can watch the folder fill up.
        val save = async(Dispatchers.IO) { downloader.downloadPlanFromZip(big.path) }
        val folder = RuntimeEnvironment.getApplication().cacheDir.resolve("lanneLioPlan/archives/big_5")
        // Waits up to about five seconds for the first entry to appear, that is, for unpacking to
        // begin.
        repeat(5000) { if (!folder.resolve("data/t0.json").exists()) Thread.sleep(1) }
        downloader.getDownloadedPlansInfo()
        assertEquals(LanneLioResult.success(plan("big", 5)), save.await())
        // 3000 data files plus index.html: the listing removed nothing from the half-written
        // folder.
        assertEquals(3001, folder.walk().count { it.isFile })
    }

    @Test
    fun listsAndRemovesDownloadedPlans() = runBlocking {
        // Expo and expo are distinct keys, and the listing puts Expo_1 before expo_2 before
        // other_1.
        listOf("other_1", "expo_2", "Expo_1").forEach { downloader.downloadPlanFromZip(zipOf(planFolder(), "$it.zip").path) }
        assertEquals(listOf(plan("Expo", 1), plan("expo", 2), plan("other", 1)), downloader.getDownloadedPlansInfo())
        // Filtering by key ignores case, so EXPO matches both Expo and expo.
        assertEquals(listOf(plan("Expo", 1), plan("expo", 2)), downloader.getDownloadedPlansInfo("EXPO"))

        // Versions are compared across keys that differ only by case: Expo 1 goes, and expo 2, the
        // highest, stays.
        downloader.removeOldVersionsOfDownloadedPlans("expo")
        assertEquals(listOf(plan("expo", 2), plan("other", 1)), downloader.getDownloadedPlansInfo())
        downloader.removeDownloadedPlan(plan("other", 1))
        assertEquals(listOf(plan("expo", 2)), downloader.getDownloadedPlansInfo())
        downloader.removeAllDownloadedPlans()
        assertEquals(emptyList<LanneLioDownloadedPlanInfo>(), downloader.getDownloadedPlansInfo())
    }

    @Test
    fun failedDownloadsGiveTheirErrorsAndLeaveNothingBehind() = runBlocking {
        val link = "https://plans.example/files/not-a-plan.zip"
        // A blank key is rejected before any request is made.
        assertEquals(LanneLioError.InvalidExpoKey, downloader.downloadPlan("  ").errorOrNull())
        // A link the service does not recognise is rejected, and the error carries the link.
        assertEquals(LanneLioError.InvalidZipFilePath(link), downloader.downloadPlan(link).errorOrNull())
        assertTrue(downloader.downloadPlan("unknown").errorOrNull() is LanneLioError.DownloadingPlanError)

        val noIndex = planFolder(withIndex = false)
        stub.addPlan("broken", 1, noIndex)
        // A zip without index.html fails both by link and from a local file.
        assertTrue(downloader.downloadPlan(stub.zipUrl("broken", 1)).errorOrNull() is LanneLioError.DownloadingPlanError)
        assertTrue(downloader.downloadPlanFromZip(zipOf(noIndex, "broken_2.zip").path).errorOrNull() is LanneLioError.DownloadingPlanError)
        val archives = RuntimeEnvironment.getApplication().cacheDir.resolve("lanneLioPlan/archives")
        // list() gives null when the folder is missing, and orEmpty treats that the same as an
        // empty folder: no partial plan is left either way.
        assertEquals(emptyList<String>(), archives.list().orEmpty().toList())
        assertEquals(emptyList<LanneLioDownloadedPlanInfo>(), downloader.getDownloadedPlansInfo())
    }

    @Test
    fun pollingAPlanThatNeverGetsReadyTimesOut() = runTest {
        // The stub never reports this plan as ready, so polling runs until the timeout error.
        stub.addUnfinishedPlan("slow", 1)
        // The second between polls passes in the test's virtual time; the requests are real.
        assertEquals(LanneLioError.PlanInfoRequestTimeout, OfflinePlanInfoRequest.performRequest("slow").errorOrNull())
    }
}
