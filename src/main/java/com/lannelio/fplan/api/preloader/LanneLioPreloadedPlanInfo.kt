package com.lannelio.fplan.api.preloader

import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A plan kept loaded by [LanneLioPlanPreloader]: its presenter, to attach to a LanneLioView, and
 * the status the presenter last reached, so an app can tell whether the plan is ready.
 */
public class LanneLioPreloadedPlanInfo internal constructor(public val planLink: LanneLioLinkType) {
    private val _planStatus = MutableStateFlow<LanneLioPlanStatus>(LanneLioPlanStatus.Initialization)
    public val planStatus: StateFlow<LanneLioPlanStatus> = _planStatus.asStateFlow()

    public lateinit var presenter: ILanneLioPlanPresenter
        internal set

    internal fun updateStatus(status: LanneLioPlanStatus) {
        _planStatus.value = status
    }
}
