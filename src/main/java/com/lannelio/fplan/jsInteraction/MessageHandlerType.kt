/*
 * Defines the kinds of JavaScript plan events the WebView forwards to Kotlin, tying each kind to a
 * callback property name, a script and a handler class. The script for a kind assigns a function
 * to that property on `___fp`. The function serializes the event and posts it to the JavaScript
 * interface named after the enum entry. On the Kotlin side, `getAllHandlers` builds one matching
 * handler per kind, all bound to the same plan link. Registering each handler as an interface and
 * injecting each script are left to the caller.
 */
package com.lannelio.fplan.jsInteraction

import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.jsInteraction.handlers.IMessageHandler

/**
 * The entry names are read through `name` inside the scripts as `window` interface names, so
 * renaming an entry also changes the JavaScript side.
 */
internal enum class MessageHandlerType {
    BookmarkClickHandler,
    BoothClickHandler,
    CategoryClickHandler,
    CurrentFloorChangedHandler,
    CurrentPositionChangedHandler,
    DetailsHandler,
    DirectionHandler,
    ExhibitorCustomButtonClickHandler,
    VisitedClickHandler;

    /**
     * This is the property on `___fp` that the script assigns. The `when` has no `else`, so adding
     * an entry will not compile until it gets a name here.
     */
    val handlerName: String
        get() = when (this) {
            BookmarkClickHandler -> "onBookmarkClick"
            BoothClickHandler -> "onBoothClick"
            CategoryClickHandler -> "onCategoryClick"
            // Floor changes use "onFloorActivated", a name that does not follow the entry's own
            // wording.
            CurrentFloorChangedHandler -> "onFloorActivated"
            CurrentPositionChangedHandler -> "onCurrentPositionChanged"
            DetailsHandler -> "onDetails"
            DirectionHandler -> "onDirection"
            ExhibitorCustomButtonClickHandler -> "onExhibitorCustomButtonClick"
            VisitedClickHandler -> "onVisitedClick"
        }

    /**
     * Every script sends a JSON string through window.<entry name>.postMessage, the JavaScript
     * interface its own handler is registered under. Other events
     * call preventDefault only if present, then are serialized whole; JSON.stringify drops
     * function-valued fields.
     */
    val subscriptionQuery: String
        get() = when (this) {
            // Booth clicks forward only a reduced copy of the clicked target
            BoothClickHandler -> {
                """
                    const mapId = ({id}) => id;
                    const mapLayer = ({name, description}) => ({name, description});

                    ___fp.$handlerName = e => window.$name.postMessage(JSON.stringify({
                        target: e?.target != null ? {
                            id: e.target.id,
                            name: e.target.name,
                            externalId: e.target.externalId,
                            isSpecial: e.target.isSpecial ?? e.target.special,
                            exhibitors: Array.isArray(e.target.exhibitors) ? e.target.exhibitors.map(mapId) : [],
                            layer: e.target.layer != null ? mapLayer(e.target.layer) : null
                        } : null
                    }));
                """.trimIndent()
            }

            else -> {
                """
                    ___fp.$handlerName = e => {
                        if (typeof e?.preventDefault === 'function') e.preventDefault();
                        window.$name.postMessage(JSON.stringify(e));
                    };
                """.trimIndent()
            }
        }

    /**
     * Each call returns a new handler holding `planLink`, with its listener still null and its
     * scope still the default. The package-qualified names are needed because inside the enum the
     * simple names resolve to the entries themselves.
     */
    fun createMessageHandler(planLink: LanneLioLinkType): IMessageHandler =
        when (this) {
            BookmarkClickHandler -> com.lannelio.fplan.jsInteraction.handlers.BookmarkClickHandler(planLink)
            BoothClickHandler -> com.lannelio.fplan.jsInteraction.handlers.BoothClickHandler(planLink)
            CategoryClickHandler -> com.lannelio.fplan.jsInteraction.handlers.CategoryClickHandler(planLink)
            CurrentFloorChangedHandler -> com.lannelio.fplan.jsInteraction.handlers.CurrentFloorChangedHandler(planLink)
            CurrentPositionChangedHandler -> com.lannelio.fplan.jsInteraction.handlers.CurrentPositionChangedHandler(planLink)
            DetailsHandler -> com.lannelio.fplan.jsInteraction.handlers.DetailsHandler(planLink)
            DirectionHandler -> com.lannelio.fplan.jsInteraction.handlers.DirectionHandler(planLink)
            ExhibitorCustomButtonClickHandler -> com.lannelio.fplan.jsInteraction.handlers.ExhibitorCustomButtonClickHandler(planLink)
            VisitedClickHandler -> com.lannelio.fplan.jsInteraction.handlers.VisitedClickHandler(planLink)
        }

    companion object {
        fun getAllHandlers(planLink: LanneLioLinkType): Map<MessageHandlerType, IMessageHandler> {
            // `associateWith` keeps the declaration order of the entries and creates fresh
            // instances. Calling this twice yields two independent sets of handlers.
            return MessageHandlerType.entries.associateWith { it.createMessageHandler(planLink) }
        }
    }
}
