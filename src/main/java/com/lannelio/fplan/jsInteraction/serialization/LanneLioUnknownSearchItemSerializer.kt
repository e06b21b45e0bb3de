/*
 * Converts a generic search item, holding an id, a name, an optional externalId and a nested
 * entity, to and from JSON by reading and building JsonObjects directly. The descriptor declares
 * the same keys that deserialize and serialize use through the key constants, so the field names
 * live in one place. Decoding turns the id into a string, so a numeric id comes back as a quoted
 * string when it is serialized again.
 */
package com.lannelio.fplan.jsInteraction.serialization

import com.lannelio.fplan.jsInteraction.model.LanneLioUnknownSearchItem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object LanneLioUnknownSearchItemSerializer : KSerializer<LanneLioUnknownSearchItem> {

    private const val KEY_ID = "id"
    private const val KEY_NAME = "name"
    private const val KEY_EXTERNAL_ID = "externalId"
    private const val KEY_ENTITY = "entity"
    private const val KEY_ENTITY_TYPE = "type"

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LanneLioUnknownSearchItem") {
        element<String>(KEY_ID)
        element<String>(KEY_NAME)
        element<String>(KEY_EXTERNAL_ID, isOptional = true)
        element(KEY_ENTITY, buildClassSerialDescriptor("Entity") {
            element<String>(KEY_ENTITY_TYPE)
        })
    }

    override fun deserialize(decoder: Decoder): LanneLioUnknownSearchItem {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("LanneLioUnknownSearchItem can be deserialized only from JSON")

        // jsonObject throws IllegalArgumentException, not SerializationException, when the element
        // is not an object.
        val obj = jsonDecoder.decodeJsonElement().jsonObject

        // A missing or JSON null name throws. A non-string primitive is accepted as its text, so 5
        // becomes "5", while an object or array name makes jsonPrimitive throw.
        val name = obj[KEY_NAME]?.jsonPrimitive?.contentOrNull
            ?: throw SerializationException("Missing '$KEY_NAME'")

        val entityEl = obj[KEY_ENTITY]
            ?: throw SerializationException("Missing '$KEY_ENTITY'")
        val entity = jsonDecoder.json.decodeFromJsonElement(
            LanneLioUnknownSearchItem.Entity.serializer(),
            entityEl
        )

        // An absent or JSON null externalId becomes null rather than an error.
        val externalId = obj[KEY_EXTERNAL_ID]?.jsonPrimitive?.contentOrNull

        val idEl = obj[KEY_ID] as? JsonPrimitive
            ?: throw SerializationException("Invalid or missing '$KEY_ID'")

        // The id may arrive either as a string or as a number
        val idStr = when {
            idEl.isString -> idEl.content
            // A whole number such as 42 becomes "42", while 4.5, true or null leave longOrNull
            // null and fall through to the error branch.
            idEl.longOrNull != null -> idEl.longOrNull.toString()
            else -> throw SerializationException("Invalid numeric '$KEY_ID': $idEl")
        }

        return LanneLioUnknownSearchItem(
            id = idStr,
            name = name,
            externalId = externalId,
            entity = entity
        )
    }

    override fun serialize(encoder: Encoder, value: LanneLioUnknownSearchItem) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("LanneLioUnknownSearchItem can be serialized only to JSON")

        val obj: JsonObject = buildJsonObject {
            put(KEY_ID, JsonPrimitive(value.id))
            put(KEY_NAME, JsonPrimitive(value.name))
            // A null externalId is left out entirely instead of being written as JSON null; either
            // form decodes back to null.
            if (value.externalId != null) {
                put(KEY_EXTERNAL_ID, JsonPrimitive(value.externalId))
            }
            put(
                KEY_ENTITY,
                jsonEncoder.json.encodeToJsonElement(
                    LanneLioUnknownSearchItem.Entity.serializer(),
                    value.entity
                )
            )
        }

        jsonEncoder.encodeJsonElement(obj)
    }
}
