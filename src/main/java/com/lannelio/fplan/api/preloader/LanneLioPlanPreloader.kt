package com.lannelio.fplan.api.preloader

import androidx.annotation.MainThread
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.ui.LanneLioPresenter

/**
 * Loads plans before any screen shows them. A preloaded presenter outlives the screens that show
 * it, until the app lets it go with [releasePlan].
 */
public object LanneLioPlanPreloader {
    private val plans = mutableMapOf<LanneLioLinkType, LanneLioPreloadedPlanInfo>()

    /**
     * Starts loading the plan, or gives the plan already preloaded for this link. Throws
     * IllegalStateException before LanneLioPlan.initialize.
     */
    @MainThread
    public fun preloadPlan(
        planLink: LanneLioLinkType,
        additionalParams: List<LanneLioPlanParameter> = emptyList(),
        locationProvider: ILanneLioLocationProvider? = LanneLioPlan.globalLocationProvider,
        messageListener: ILanneLioPlanMessageListener? = null,
        isDebugModeEnabled: Boolean = false,
    ): LanneLioPreloadedPlanInfo = plans[planLink] ?: LanneLioPreloadedPlanInfo(planLink).also { info ->
        info.presenter = LanneLioPlan.createPreloadedPlanPresenter(
            planLink = planLink,
            additionalParams = additionalParams,
            locationProvider = locationProvider,
            messageListener = messageListener,
            preloadedPlanInfo = info,
            isDebugModeEnabled = isDebugModeEnabled,
        )
        plans[planLink] = info
    }

    /** Lets the preloaded plan go and disposes its presenter. */
    @MainThread
    public fun releasePlan(planLink: LanneLioLinkType) {
        val info = plans.remove(planLink) ?: return
        (info.presenter as LanneLioPresenter).disposeController.requestDispose()
    }
}
