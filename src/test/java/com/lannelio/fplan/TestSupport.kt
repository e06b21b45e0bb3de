package com.lannelio.fplan

import android.app.Application
import com.lannelio.fplan.api.app.LanneLioPlan
import org.robolectric.RuntimeEnvironment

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
