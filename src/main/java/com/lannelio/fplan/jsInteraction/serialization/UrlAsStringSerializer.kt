/*
 * Round-trips a non-null java.net.URL through its string form, and decoding fails with
 * SerializationException for any string URL rejects.
 */
package com.lannelio.fplan.jsInteraction.serialization

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UrlAsStringSerializer : KSerializer<URL> {
    override val descriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: URL) = encoder.encodeString(value.toString())
    /**
     * Blank or malformed input throws rather than yielding null, and the constructor's exception
     * is kept as the cause.
     */
    override fun deserialize(decoder: Decoder): URL = decoder.decodeString().let { s ->
        runCatching { URL(s) }.getOrElse { throw SerializationException("Invalid URL: $s", it) }
    }
}
