/*
 * Wraps booths, categories, exhibitors, schedules and unrecognized items behind one sealed type
 * with a string id, a name and an optional externalId, so search results can be handled the same
 * way whatever their kind. Each subclass gets these values from its wrapped model, turning numeric
 * ids into strings with toString, while Unknown passes its string id through as it is. RawType
 * gives one tag per variant, rawType maps each instance to its tag, and RawType.from turns a
 * string back into a tag.
 */
package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.LanneLioSearchItemTypeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialization goes through LanneLioSearchItemTypeSerializer, not a generated serializer.
 */
@Serializable(with = LanneLioSearchItemTypeSerializer::class)
public sealed class LanneLioSearchItemType {

    public abstract val id: String
    public abstract val name: String
    /**
     * Nullable here, but Booth, Exhibitor and Schedule narrow it to a non-null String, Category
     * always holds null, and Unknown returns whatever its wrapped item holds.
     */
    public abstract val externalId: String?

    public data class Booth(val booth: LanneLioBooth) : LanneLioSearchItemType() {

        override val id: String
            get() = booth.id.toString()

        override val name: String
            get() = booth.name

        override val externalId: String
            get() = booth.externalId
    }

    public data class Category(val category: LanneLioCategory) : LanneLioSearchItemType() {

        override val id: String
            get() = category.id.toString()

        override val name: String
            get() = category.name

        /**
         * A stored null rather than a getter, because nothing on the wrapped category is used as
         * an external identifier.
         */
        override val externalId: String? = null
    }

    public data class Exhibitor(val exhibitor: LanneLioExhibitor) : LanneLioSearchItemType() {

        override val id: String
            get() = exhibitor.id.toString()

        override val name: String
            get() = exhibitor.name

        override val externalId: String
            get() = exhibitor.externalId
    }

    public data class Schedule(val schedule: LanneLioSchedule) : LanneLioSearchItemType() {

        override val id: String
            get() = schedule.id.toString()

        override val name: String
            get() = schedule.name

        override val externalId: String
            get() = schedule.externalId
    }

    public data class Unknown(val unknown: LanneLioUnknownSearchItem) : LanneLioSearchItemType() {

        override val id: String
            get() = unknown.id

        override val name: String
            get() = unknown.name

        override val externalId: String?
            get() = unknown.externalId
    }

    public enum class RawType {

        @SerialName("booth")
        BOOTH,

        @SerialName("category")
        CATEGORY,

        @SerialName("exhibitor")
        EXHIBITOR,

        @SerialName("schedule")
        SCHEDULE,

        @SerialName("unknown")
        UNKNOWN;

        public companion object {

            /**
             * The input is lowercased first, so "Booth" and "BOOTH" both give BOOTH; any other
             * string, including an empty one, gives UNKNOWN instead of throwing, and "unknown"
             * itself reaches UNKNOWN through the else branch.
             */
            public fun from(value: String): RawType = when (value.lowercase()) {
                "schedule" -> SCHEDULE
                "category" -> CATEGORY
                "booth" -> BOOTH
                "exhibitor" -> EXHIBITOR
                else -> UNKNOWN
            }
        }
    }

    /**
     * The when covers every sealed subclass with no else branch, so a new subclass fails to
     * compile until it is mapped here.
     */
    public val rawType: RawType
        get() = when (this) {
            is Booth -> RawType.BOOTH
            is Category -> RawType.CATEGORY
            is Exhibitor -> RawType.EXHIBITOR
            is Schedule -> RawType.SCHEDULE
            is Unknown -> RawType.UNKNOWN
        }

    /**
     * Empty, but lets extension functions be declared on LanneLioSearchItemType.Companion.
     */
    public companion object
}
