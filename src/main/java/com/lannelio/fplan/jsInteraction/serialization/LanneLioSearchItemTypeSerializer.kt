/*
 * Serializes the search item sum type to JSON by writing the wrapped model's own JSON with no
 * added type marker. Deserializes by reading the same object twice: first as a generic unknown
 * item to learn the entity type, then as the concrete model chosen from that type. These two steps
 * must stay in this order, because the concrete serializer is picked only after the entity type is
 * known. Both directions require the JSON format and throw SerializationException otherwise.
 */
package com.lannelio.fplan.jsInteraction.serialization

import com.lannelio.fplan.jsInteraction.model.LanneLioBooth
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioExhibitor
import com.lannelio.fplan.jsInteraction.model.LanneLioSchedule
import com.lannelio.fplan.jsInteraction.model.LanneLioSearchItemType
import com.lannelio.fplan.jsInteraction.model.LanneLioUnknownSearchItem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

object LanneLioSearchItemTypeSerializer : KSerializer<LanneLioSearchItemType> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LanneLioSearchItemType")

    override fun serialize(encoder: Encoder, value: LanneLioSearchItemType) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("LanneLioSearchItemType can be serialized only to JSON")
        val ctx = jsonEncoder.json

        // Each branch delegates to the wrapped model's serializer through the same Json instance,
        // so that instance's configuration also applies to the nested value.
        val el: JsonElement = when (value) {
            is LanneLioSearchItemType.Booth ->
                ctx.encodeToJsonElement(LanneLioBooth.serializer(), value.booth)
            is LanneLioSearchItemType.Category ->
                ctx.encodeToJsonElement(LanneLioCategory.serializer(), value.category)
            is LanneLioSearchItemType.Exhibitor ->
                ctx.encodeToJsonElement(LanneLioExhibitor.serializer(), value.exhibitor)
            is LanneLioSearchItemType.Schedule ->
                ctx.encodeToJsonElement(LanneLioSchedule.serializer(), value.schedule)
            is LanneLioSearchItemType.Unknown ->
                ctx.encodeToJsonElement(LanneLioUnknownSearchItem.serializer(), value.unknown)
        }

        // The element is written as it is, so reading it back depends on it carrying id, name and
        // an entity with a type, as the unknown-item decoding below demands.
        jsonEncoder.encodeJsonElement(el)
    }

    override fun deserialize(decoder: Decoder): LanneLioSearchItemType {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("LanneLioSearchItemType can be deserialized only from JSON")

        val el = jsonDecoder.decodeJsonElement()
        // Arrays, strings, numbers and null are rejected here, before any field is looked at.
        val obj = el as? JsonObject
            ?: throw SerializationException("Expected JsonObject for LanneLioSearchItemType, got: $el")

        // Every item must first pass LanneLioUnknownSearchItem decoding. This means id, name and
        // entity are required even for booths, categories, exhibitors and schedules.
        val ctx = jsonDecoder.json

        // Read the entity type first, then decode the object as the matching concrete type
        val unknown = ctx.decodeFromJsonElement(LanneLioUnknownSearchItem.serializer(), obj)
        // The raw entity type string is mapped to a RawType, and for the known types the branch
        // below decodes obj a second time with the matching serializer.
        val rawType = LanneLioSearchItemType.RawType.from(unknown.entity.type)

        return when (rawType) {
            LanneLioSearchItemType.RawType.BOOTH ->
                LanneLioSearchItemType.Booth(ctx.decodeFromJsonElement(LanneLioBooth.serializer(), obj))
            LanneLioSearchItemType.RawType.CATEGORY ->
                LanneLioSearchItemType.Category(ctx.decodeFromJsonElement(LanneLioCategory.serializer(), obj))
            LanneLioSearchItemType.RawType.EXHIBITOR ->
                LanneLioSearchItemType.Exhibitor(ctx.decodeFromJsonElement(LanneLioExhibitor.serializer(), obj))
            LanneLioSearchItemType.RawType.SCHEDULE ->
                LanneLioSearchItemType.Schedule(ctx.decodeFromJsonElement(LanneLioSchedule.serializer(), obj))
            // For an unrecognized type there is no second decode; the generic item already decoded
            // is wrapped and returned.
            LanneLioSearchItemType.RawType.UNKNOWN -> LanneLioSearchItemType.Unknown(unknown)
        }
    }
}
