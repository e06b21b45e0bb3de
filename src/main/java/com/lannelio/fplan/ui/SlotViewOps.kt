package com.lannelio.fplan.ui

/**
 * The View mutations a [SlotCoordinator] claim/park performs, abstracted away from the concrete
 * slot and content types.
 */
interface SlotViewOps<S : Any, C : Any> {
    fun removeFromParent(content: C)
    fun addTo(slot: S, content: C)
    /**
     * Lets a claim check whether content must be removed from its current parent before addTo.
     */
    fun hasParent(content: C): Boolean
}
