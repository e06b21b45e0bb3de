package com.lannelio.fplan.jsInteraction.serialization

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * KSerializer для java.net.URL?
 *
 * - Если в JSON лежит примитив, пытаемся сделать URL(...) из его содержимого, при ошибке или пустом содержимом возвращаем null.
 * - Если в JSON лежит null — возвращаем null; объект или массив — ошибка.
 * - При сериализации: кодируем URL как toString(); если значение null — пишем JsonNull.
 */
object NullableUrlAsStringSerializer : KSerializer<URL?> {

    /**
     * Non-nullable descriptor; null is written and read by the methods below rather than by the
     * descriptor.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("URL?", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL?) {
        val jsonEncoder = encoder as? JsonEncoder
        if (value == null) {
            // для JSON используем JsonNull, для бинарных/прочих — просто encodeNull
            if (jsonEncoder != null) {
                jsonEncoder.encodeJsonElement(JsonNull)
            } else {
                encoder.encodeNull()
            }
        } else {
            encoder.encodeString(value.toString())
        }
    }

    override fun deserialize(decoder: Decoder): URL? {
        val jsonDecoder = decoder as? JsonDecoder
        if (jsonDecoder != null) {
            // JsonNull is itself a JsonPrimitive, so its branch must come first; otherwise its
            // content "null" would be passed to URL.
            val el = jsonDecoder.decodeJsonElement()
            return when (el) {
                is JsonNull -> null
                is JsonPrimitive -> {
                    // если содержимое не пустое — пробуем распарсить, иначе null
                    if (!el.content.isNullOrBlank()) {
                        // Any primitive reaches this point. A number like 42 or a string without a
                        // protocol fails in URL and yields null instead of failing the enclosing
                        // object.
                        runCatching { URL(el.content) }.getOrNull()
                    } else null
                }
                else -> {
                    // объекты и массивы не поддерживаются
                    throw SerializationException("Expected string or null for URL?, got: $el")
                }
            }
        } else {
            // Общий Decoder (не Json) — читаем строку (null здесь не обрабатываем)
            val s = decoder.decodeString()
            // Blank or unparsable strings yield null here too, matching the JSON branch.
            return if (s.isBlank()) null else runCatching { URL(s) }.getOrNull()
        }
    }
}
