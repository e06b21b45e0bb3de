/*
 * Serializable set of supported languages, each constant paired with its name written in its own
 * script.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
enum class LanneLioLanguage(val languageName: String) {
    DE("Deutsch"),
    EN("English"),
    ES("Español"),
    FR("Français"),
    IT("Italiano"),
    KO("한국어"),
    NL("Nederlands"),
    PT("Português"),
    RU("Русский"),
    TR("Türkçe"),
    ZH("中文"),
    SV("Svenska"),
    AR("العربية"),
    TH("ไทย"),
    VI("Tiếng Việt"),
    UK("Українська"),
    HE("עברית"),
    KK("Қазақша"),
    PL("Polski"),
    MN("Монгол");

    /**
     * Makes string conversion show the native name, e.g. "Deutsch" instead of "DE".
     */
    override fun toString(): String {
        return languageName
    }
}
