/*
 * Models one console message as a type plus argument strings, decoded with kotlinx.serialization
 * from JSON such as {"type":"warn","args":["x"]}. The id and time are set locally when each
 * instance is created, not read from JSON. toString renders the message as a timestamped,
 * type-tagged log line.
 */
package com.lannelio.fplan.jsInteraction.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class LanneLioConsoleMessage (
    @SerialName("type")
    val type: OutputType = OutputType.LOG,
    @SerialName("args")
    val args: List<String> = emptyList()
) {
    // Not part of equality or serialization; assigned anew for every instance
    @Transient
    val id: UUID = UUID.randomUUID()

    /**
     * Records construction time, so a decoded message is stamped when it is decoded.
     */
    @Transient
    val time = Date()

    /**
     * Joins with single spaces: ["a","b"] gives "a b"; empty args give "".
     */
    val message get() = args.joinToString(" ")

    /**
     * Builds a new formatter on each call, producing e.g. "14:03:07.125".
     */
    private val timeStr: String get() =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(time)

    /**
     * The when covers every OutputType without an else, so a new constant needs its own branch
     * here.
     */
    override fun toString(): String {
        return when (type) {
            OutputType.LOG -> "[${timeStr}][\uD83D\uDFE2 LOG]: $message"
            OutputType.INFO -> "[${timeStr}][\uD83D\uDD35 INFO]: $message"
            OutputType.WARN -> "[${timeStr}][\uD83D\uDFE0 WARN]: $message"
            OutputType.ERROR -> "[${timeStr}][\uD83D\uDD34 ERROR]: $message"
            OutputType.DEBUG -> "[${timeStr}][⚪️ DEBUG]: $message"
            OutputType.TRACE -> "[${timeStr}][\uD83E\uDDF5 TRACE]: $message"
            OutputType.ASSERT -> "[${timeStr}][‼️ ASSERT]: $message"
        }
    }

    /**
     * Each SerialName maps a lowercase JSON string such as "warn" to its constant.
     */
    @Serializable
    enum class OutputType {
        @SerialName("assert")
        ASSERT,

        @SerialName("debug")
        DEBUG,

        @SerialName("error")
        ERROR,

        @SerialName("info")
        INFO,

        @SerialName("log")
        LOG,

        @SerialName("trace")
        TRACE,

        @SerialName("warn")
        WARN
    }
}
