/*
 * Floor identifier that holds either a numeric index or a name, encoded through a custom
 * serializer.
 */
package com.lannelio.fplan.api.locationProvider.model

import kotlinx.serialization.Serializable

@Serializable(with = LanneLioFloorTypeSerializer::class)
public sealed class LanneLioFloorType {
    public data class Index(val value: Int) : LanneLioFloorType()
    public data class Name(val value: String) : LanneLioFloorType()
}
