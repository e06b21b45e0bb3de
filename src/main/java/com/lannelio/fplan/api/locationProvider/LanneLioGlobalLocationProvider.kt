/*
 * Process-wide facade that forwards every call to whichever provider is stored in sharedProvider.
 * While that is null, the delegate reads as null, assigning one is dropped, and start and stop do
 * nothing. So sharedProvider must be set before the delegate is assigned.
 */
package com.lannelio.fplan.api.locationProvider

import androidx.annotation.MainThread

public object LanneLioGlobalLocationProvider : ILanneLioLocationProvider {
    public var sharedProvider: ILanneLioLocationProvider? = null

    override var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate?
        get() = sharedProvider?.lanneLioLocationProviderDelegate
        set(value) {
            sharedProvider?.lanneLioLocationProviderDelegate = value
        }


    public override fun isLocationUpdating(): Boolean {
        // With no shared provider, this reports false rather than failing.
        return sharedProvider?.isLocationUpdating() ?: false
    }

    @MainThread
    public override fun startUpdatingLocation() {
        sharedProvider?.startUpdatingLocation()
    }

    @MainThread
    public override fun stopUpdatingLocation() {
        sharedProvider?.stopUpdatingLocation()
    }
}
