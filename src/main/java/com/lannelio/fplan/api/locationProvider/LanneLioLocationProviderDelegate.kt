/*
 * Callback contract a location provider uses on the main thread to report each new position or an
 * error.
 */
package com.lannelio.fplan.api.locationProvider

import androidx.annotation.MainThread

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition

public interface LanneLioLocationProviderDelegate {
    @MainThread
    public fun positionDidChange(newPosition: LanneLioPosition)

    /**
     * The provider type tells the receiver which source failed.
     */
    @MainThread
    public fun errorOccurred(error: LanneLioError, provider: LanneLioLocationProviderType)
}
