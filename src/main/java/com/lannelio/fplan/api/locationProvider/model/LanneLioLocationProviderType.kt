/*
 * Names the location source, with a fallback that carries any unrecognised name.
 */
package com.lannelio.fplan.api.locationProvider.model

public sealed class LanneLioLocationProviderType {

    public data object CrowdConnected : LanneLioLocationProviderType()
    public data object IndoorAtlas : LanneLioLocationProviderType()
    public data class Unknown(val name: String) : LanneLioLocationProviderType()

    /**
     * The two fixed types map to their own names, and Unknown returns its stored name unchanged.
     * So Unknown("IndoorAtlas") has the same rawValue as IndoorAtlas.
     */
    public val rawValue: String
        get() {
            return when (this) {
                CrowdConnected -> "CrowdConnected"
                IndoorAtlas -> "IndoorAtlas"
                is Unknown -> this.name
            }
        }
}
