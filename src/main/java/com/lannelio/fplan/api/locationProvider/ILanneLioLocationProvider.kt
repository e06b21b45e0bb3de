/*
 * Contract for a location source: a delegate receives its updates, and callers start, stop and
 * query updating.
 */
package com.lannelio.fplan.api.locationProvider

import androidx.annotation.MainThread

public interface ILanneLioLocationProvider {
    public var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate?
    public fun isLocationUpdating(): Boolean

    @MainThread
    public fun startUpdatingLocation()

    public fun stopUpdatingLocation()
}
