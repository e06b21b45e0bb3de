package com.lannelio.fplan.api.app

import androidx.annotation.MainThread
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioBoothClickEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioConsoleMessage
import com.lannelio.fplan.jsInteraction.model.LanneLioCustomButtonEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioDetails
import com.lannelio.fplan.jsInteraction.model.LanneLioDirection
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioVisitedClickEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioWindowError

/**
 * Listener interface for receiving various plan interaction events.
 * windowErrorDidReceive and consoleMessageDidReceive have default empty implementations.
 */
interface ILanneLioPlanMessageListener {

    /**
     * Called when the user clicks on a bookmark.
     * @param bookmark The object containing details about the clicked bookmark
     * @param from The identifier of the plan that received the click
     */
    @MainThread
    fun bookmarkDidClick(bookmark: LanneLioResult<LanneLioBookmark>, from: LanneLioLinkType)

    /**
     * Called when the user clicks on a booth.
     * @param boothEvent The object containing the booth click event details
     * @param from The identifier of the plan that received the click
     */
    @MainThread
    fun boothDidClick(boothEvent: LanneLioResult<LanneLioBoothClickEvent>, from: LanneLioLinkType)

    /**
     * Called when a direction is built.
     * @param direction The object containing details about the direction
     * @param from The identifier of the plan that initiated this direction
     */
    @MainThread
    fun directionDidBuild(direction: LanneLioResult<LanneLioDirection>, from: LanneLioLinkType)

    /**
     * Called when the current position on the plan changes.
     * @param position The object containing the current position details
     * @param from The identifier of the plan where the position changed
     */
    @MainThread
    fun currentPositionDidChange(position: LanneLioResult<LanneLioPosition>, from: LanneLioLinkType)

    /**
     * Called when the user clicks on a category.
     * @param category The object containing details about the clicked category
     * @param from The identifier of the plan that received the click
     */
    @MainThread
    fun categoryDidClick(category: LanneLioResult<LanneLioCategory>, from: LanneLioLinkType)

    /**
     * Called when the user clicks on details.
     * @param details The object containing the clicked details
     * @param from The identifier of the plan that received the click
     */
    @MainThread
    fun detailsDidClick(details: LanneLioResult<LanneLioDetails>, from: LanneLioLinkType)

    /**
     * Called when the user clicks on a visited item.
     * @param visitedEvent The object containing the visited event details
     * @param from The identifier of the plan that received the click
     */
    @MainThread
    fun visitedDidClick(visitedEvent: LanneLioResult<LanneLioVisitedClickEvent>, from: LanneLioLinkType)

    /**
     * Called when the current floor changes.
     * @param floor The object containing the current floor details
     * @param from The identifier of the plan where the floor changed
     */
    @MainThread
    fun currentFloorDidChange(floor: LanneLioResult<LanneLioFloor>, from: LanneLioLinkType)

    /**
     * Called when a custom exhibitor button is clicked.
     * @param buttonEvent The object containing the custom button click event details
     * @param from The identifier of the plan that received the click
     */
    @MainThread
    fun exhibitorCustomButtonDidClick(buttonEvent: LanneLioResult<LanneLioCustomButtonEvent>, from: LanneLioLinkType)

    /**
     * Called when the plan reports a window error.
     * @param error The object containing error details
     * @param from The identifier of the plan that encountered the error
     */
    @MainThread
    fun windowErrorDidReceive(error: LanneLioResult<LanneLioWindowError>, from: LanneLioLinkType) {
        // Default empty implementation
    }

    /**
     * Called when the plan's webview sends a console message.
     * @param message The object containing various console message details
     * @param from The identifier of the plan that sent the message
     */
    @MainThread
    fun consoleMessageDidReceive(message: LanneLioResult<LanneLioConsoleMessage>, from: LanneLioLinkType) {
        // Default empty implementation
    }
}
