/*
 * Suspends for the given seconds, then turns a plan still in Loading or Initialization into a
 * timeout error on both the presenter's flow and any preloaded plan info; any other status is left
 * as it is.
 */
package com.lannelio.fplan.ui

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus

import kotlinx.coroutines.delay

internal suspend fun runPlanTimeout(presenter: LanneLioPresenter, seconds: Long) {
    // For example, seconds = 30 waits 30000 ms.
    delay(seconds * 1000)

    val newStatus = when (presenter._planStatusFlow.value) {
        is LanneLioPlanStatus.Loading -> LanneLioPlanStatus.Error(
            LanneLioError.PlanLoadingError("Loading Timeout")
        )
        is LanneLioPlanStatus.Initialization -> LanneLioPlanStatus.Error(
            LanneLioError.PlanLoadingError("Initialization Timeout")
        )
        else -> return
    }

    presenter._planStatusFlow.value = newStatus
    presenter.preloadedPlanInfo?.updateStatus(newStatus)
}
