/*
 * Converts a route waypoint to and from the value exchanged with the JS side: a booth waypoint is
 * a bare string and a position waypoint is an object written by the position serializer. Decoding
 * tells the two apart by the JSON shape rather than by a type field, so it needs a JsonDecoder,
 * while encoding works with any encoder.
 */
package com.lannelio.fplan.jsInteraction.serialization

import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object LanneLioRouteWaypointSerializer : KSerializer<LanneLioRouteWaypoint> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LanneLioRouteWaypoint", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LanneLioRouteWaypoint) {
        // The when covers both waypoint kinds, and a booth writes its value unchanged, so
        // Booth("A12") becomes the JSON string "A12".
        when (value) {
            is LanneLioRouteWaypoint.Booth ->
                encoder.encodeString(value.value)

            is LanneLioRouteWaypoint.Position ->
                encoder.encodeSerializableValue(LanneLioPosition.serializer(), value.value)
        }
    }

    override fun deserialize(decoder: Decoder): LanneLioRouteWaypoint {
        val jsonDecoder = (decoder as? JsonDecoder)
            ?: throw SerializationException("LanneLioRouteWaypoint can be deserialized only from JSON")

        // The whole element is read once so that its shape can be checked before a subtype is
        // picked.
        val el = jsonDecoder.decodeJsonElement()

        return when (el) {
            is JsonObject -> {
                val position = jsonDecoder.json.decodeFromJsonElement(LanneLioPosition.serializer(), el)
                LanneLioRouteWaypoint.Position(position)
            }

            is JsonPrimitive -> {
                // Only quoted strings become booths; a number, boolean or JSON null is rejected
                // here, so 12 is not read as booth "12".
                if (el.isString) {
                    LanneLioRouteWaypoint.Booth(el.content)
                } else {
                    throw SerializationException("LanneLioRouteWaypoint type mismatch: expected string (booth) or object (position), got primitive=$el")
                }
            }

            else ->
                throw SerializationException("LanneLioRouteWaypoint type mismatch: expected string or object, got $el")
        }
    }
}
