/*
 * Container view that hosts a single presenter's view: attaching one replaces all children with
 * that view, and attaching a second presenter throws.
 */
package com.lannelio.fplan.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.lannelio.fplan.api.app.ILanneLioPlanPresenter

class LanneLioView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    var presenter: ILanneLioPlanPresenter? = null
        private set

    fun attachPresenter(presenter: ILanneLioPlanPresenter) {
        // check throws IllegalStateException, and the setter is private, so once a presenter is
        // set it cannot be replaced.
        check(this.presenter == null) { "LanneLioView already has a presenter" }
        this.presenter = presenter
        removeAllViews()
        addView(presenter.view)
    }
}
