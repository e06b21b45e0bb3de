/*
 * Holds one query parameter; toString gives "name=value", or just "name" when value is null or
 * empty.
 */
package com.lannelio.fplan.jsInteraction.model

data class URLQueryItem(val name: String, val value: String?) {
    override fun toString(): String {
        return "$name${value?.isNotEmpty().takeIf { it == true }?.let { "=$value" }.orEmpty()}"
    }
}
