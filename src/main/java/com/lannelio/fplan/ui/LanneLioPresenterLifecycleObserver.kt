/*
 * When the owner is destroyed, asks the presenter to dispose unless it holds a preloaded plan,
 * then unregisters itself and clears the presenter's bound lifecycle.
 */
package com.lannelio.fplan.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class LanneLioPresenterLifecycleObserver(
    private val presenter: LanneLioPresenter
) : DefaultLifecycleObserver {

    override fun onDestroy(owner: LifecycleOwner) {
        if (presenter.preloadedPlanInfo == null) {
            presenter.disposeController.requestDispose()
        }
        presenter.boundLifecycle?.removeObserver(this)
        presenter.boundLifecycle = null
    }
}
