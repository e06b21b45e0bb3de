/*
 * Models the options that can be set on a plan as a sealed set of parameters, and turns each one
 * into a URL query item. Each subclass supplies a key, and toQueryItem maps it to a query name and
 * value. That name often differs from the key, for example AllowConsent becomes consent. Booleans
 * are encoded per option: some as "1"/"0", consent as "granted"/"denied", and the rest as
 * "true"/"false".
 */
package com.lannelio.fplan.api.app.model

import com.lannelio.fplan.jsInteraction.model.URLQueryItem

sealed class LanneLioPlanParameter {

    /**
     * Most subclasses return a fixed string here, but SearchText embeds its text, so two searches
     * with different text have different keys.
     */
    abstract val key: String

    /**
     * Passes name and value straight into the query item, so callers can send a query name that no
     * typed subclass covers; value may be null.
     */
    data class Raw(
        val name: String,
        val value: String? = null
    ) : LanneLioPlanParameter() {

        override val key: String
            get() = name
    }


    data class AllowConsent(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "allowConsent"
    }

    data class DebugMode(
        val value: Boolean
    ) : LanneLioPlanParameter() {

        override val key: String
            get() = "debugMode"
    }

    data class DisableBookmarked(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "disableBookmarked"
    }

    data class DisableFeatured(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "disableFeatured"
    }

    data class HideHeaderLogo(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "hideHeaderLogo"
    }

    data class HideLogoInBooth(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "hideLogoInBooth"
    }

    data class KioskMode(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "kioskMode"
    }

    data class Monochrome(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "monochrome"
    }

    data class NoOverlay(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "noOverlay"
    }

    data class DisableGps(
        val value: Boolean
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "disableGps"
    }

    /**
     * Carries no value; like OpenLanguage and ViewBookmarksList it maps to the shared showList
     * query name and differs only in the value.
     */
    object OpenAgenda : LanneLioPlanParameter() {
        override val key: String
            get() = "openAgenda"
    }

    object OpenLanguage : LanneLioPlanParameter() {
        override val key: String
            get() = "openLanguage"
    }

    object OpenKioskConfig : LanneLioPlanParameter() {
        override val key: String
            get() = "openKioskConfig"
    }

    object ViewBookmarksList : LanneLioPlanParameter() {
        override val key: String
            get() = "viewBookmarksList"
    }

    data class SearchText(
        val text: String
    ): LanneLioPlanParameter() {

        override val key: String
            get() = "searchText:${text}"
    }


    /**
     * NoOverlay is the one inverted case, so NoOverlay(true) yields visibility[overlay]=false;
     * OpenKioskConfig yields setkiosk with a null value.
     */
    fun toQueryItem(): URLQueryItem
    {
        // The when has no else branch over a sealed class, so every new subclass needs a branch
        // here or the code will not compile.
        return when (this)
        {
            is AllowConsent -> URLQueryItem("consent", if (this.value) "granted" else "denied")
            is DebugMode -> URLQueryItem("debug", if (this.value) "1" else "0")
            is DisableBookmarked -> URLQueryItem("disableBookmarked", this.value.toString())
            is DisableFeatured -> URLQueryItem("disableFeatured", this.value.toString())
            is DisableGps -> URLQueryItem("disableGps", this.value.toString())
            is KioskMode -> URLQueryItem("kiosk", if (this.value) "1" else "0")
            is Monochrome -> URLQueryItem("monochrome", this.value.toString())
            is NoOverlay -> URLQueryItem("visibility[overlay]", (!this.value).toString())

            is OpenAgenda -> URLQueryItem("showList", "sessions")
            is OpenLanguage -> URLQueryItem("showList", "language")

            is OpenKioskConfig -> URLQueryItem("setkiosk", null)
            is ViewBookmarksList -> URLQueryItem("showList", "bookmarks")
            is SearchText -> URLQueryItem("select", this.text)

            is Raw -> URLQueryItem(this.name, this.value)

            is HideHeaderLogo -> URLQueryItem("hideHeaderLogo", this.value.toString())
            is HideLogoInBooth -> URLQueryItem("hideLogoInBooth", this.value.toString())
        }
    }

    /**
     * The printed form comes from the query name and value, not from key.
     */
    override fun toString(): String {
        return toQueryItem().toString()
    }
}
