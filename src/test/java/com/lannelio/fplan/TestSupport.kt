package com.lannelio.fplan

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import com.lannelio.fplan.ui.LanneLioView
import com.lannelio.fplan.ui.PlanReadinessMessageHandler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * LanneLioPlan is process-wide and Robolectric keeps it between tests, while each test gets a new
 * application: this clears what initialize set, as in a new process.
 */
fun resetLanneLioPlan() {
    listOf("_downloader", "_offlinePlanRepository", "appContext").forEach { name ->
        LanneLioPlan::class.java.getDeclaredField(name).apply { isAccessible = true }.set(LanneLioPlan, null)
    }
}

/** A new process's LanneLioPlan, initialized with this test's application. */
fun initializedLanneLioPlan(): Application {
    resetLanneLioPlan()
    return RuntimeEnvironment.getApplication().also { LanneLioPlan.initialize(it) }
}

/** Runs the main looper until [done] holds, while work on other threads finishes. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun ILanneLioPlanPresenter.status(): LanneLioPlanStatus = runBlocking { planStatusFlow.first() }

/** The one WebView, as hosted in a new slot of a presenter that no screen shows. */
fun ILanneLioPlanPresenter.webView(): WebView = (view as ViewGroup).getChildAt(0) as WebView

/** The WebView that this view's slot hosts, or null while it is parked. */
fun LanneLioView.webView(): WebView? = (getChildAt(0) as ViewGroup).getChildAt(0) as WebView?

/** Plays the page: it finishes loading and posts its readiness message. */
fun WebView.playPageReady() {
    shadowOf(this).webViewClient.onPageFinished(this, url)
    (shadowOf(this).getJavascriptInterface(PlanReadinessMessageHandler.NAME) as PlanReadinessMessageHandler)
        .postMessage(PlanReadinessMessageHandler.NAME)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The screen an app shows a plan in: an Activity with a lifecycle, as a ComponentActivity has. */
class PlanScreen : Activity(), LifecycleOwner {
    class ScreenLifecycle : Lifecycle() {
        val observers = mutableListOf<LifecycleObserver>()
        override var currentState = State.RESUMED
        override fun addObserver(observer: LifecycleObserver) { observers += observer }
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
    }

    override val lifecycle = ScreenLifecycle()

    fun show(presenter: ILanneLioPlanPresenter): LanneLioView =
        LanneLioView(this).apply { attachPresenter(presenter) }.also { setContentView(FrameLayout(this).apply { addView(it) }) }

    override fun onDestroy() {
        lifecycle.currentState = Lifecycle.State.DESTROYED
        lifecycle.observers.toList().forEach { (it as DefaultLifecycleObserver).onDestroy(this) }
        super.onDestroy()
    }
}
