/*
 * Sends a plan error report and ignores the outcome: success does nothing and a failure only logs
 * a warning, so callers never see the error.
 */
package com.lannelio.fplan.ui

import android.util.Log

import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.network.planErrorRequest.PlanErrorRequest
import com.lannelio.fplan.network.planErrorRequest.PlanErrorRequestModel

internal suspend fun reportPlanError(model: PlanErrorRequestModel) {
    when (val result = PlanErrorRequest.perform(model)) {
        is LanneLioResult.Success -> Unit
        is LanneLioResult.Failure -> Log.w("LanneLioPresenter", "PlanErrorRequest failed: ${result.error}")
    }
}
