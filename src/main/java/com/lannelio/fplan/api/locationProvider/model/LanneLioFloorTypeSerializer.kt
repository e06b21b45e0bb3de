/*
 * Converts floor identifiers to and from JSON. A bare number becomes Index and a JSON string
 * becomes Name. When writing, each variant is encoded with its own primitive kind. Reading works
 * only with the JSON format.
 */
package com.lannelio.fplan.api.locationProvider.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull

internal object LanneLioFloorTypeSerializer : KSerializer<LanneLioFloorType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LanneLioFloorType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LanneLioFloorType) {
        when (value) {
            is LanneLioFloorType.Index -> encoder.encodeInt(value.value)
            is LanneLioFloorType.Name -> encoder.encodeString(value.value)
        }
    }

    override fun deserialize(decoder: Decoder): LanneLioFloorType {
        // Decoding needs the raw JSON element to check its primitive kind, so any non-JSON decoder
        // is rejected.
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("Expected JsonDecoder")
        val element = jsonDecoder.decodeJsonElement()

        return if (element is JsonPrimitive) {
            // The integer check runs first, so 2 yields Index(2). A value outside the Int range,
            // such as 3000000000, gives null here and is not a string, so it throws.
            if (element.intOrNull != null) {
                LanneLioFloorType.Index(element.int)
            } else if (element.isString) {
                LanneLioFloorType.Name(element.content)
            } else {
                throw SerializationException("`LanneLioFloorType` mismatch.")
            }
        } else {
            // Objects and arrays are not primitives and are rejected.
            throw SerializationException("`LanneLioFloorType` mismatch.")
        }
    }
}
