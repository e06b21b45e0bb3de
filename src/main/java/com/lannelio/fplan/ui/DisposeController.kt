package com.lannelio.fplan.ui

import com.lannelio.fplan.ui.SlotCoordinator.Effect
import java.util.concurrent.atomic.AtomicReference

/**
 * Single place where the dispose [State] is mutated. Runs the effects the [SlotCoordinator]
 * returns and never performs cleanup while an effect is still in flight.
 *
 * Platform-agnostic so it can be unit-tested with a fake [SlotViewOps]/coordinator and without
 * Android: the main thread check, the deferred-to-main runner, the reconcile scheduler and the final
 * cleanup body are injected.
 *
 * **Synchronous vs deferred attach.** When the content still has a parent after being removed from
 * ours, we don't force a synchronous reparent: we **defer** — mark the coordinator parked and set
 * [awaitingDeferredClaim]. [onContentDetached] then schedules a normal reconcile
 * ([scheduleReconcile]) that hosts the content in the slot.
 */
internal class DisposeController<S : Any, C : Any>(
    private val coordinator: SlotCoordinator<S>,
    private val viewOps: SlotViewOps<S, C>,
    private val isMainThread: () -> Boolean,
    private val runOnMain: (Runnable) -> Unit,
    private val scheduleReconcile: (generation: Int) -> Unit,
    private val cancelReconcile: () -> Unit,
    private val cleanupBody: () -> Unit,
) {
    enum class State { ACTIVE, CLEANING, DISPOSED }

    private val stateRef = AtomicReference(State.ACTIVE)
    val state: State get() = stateRef.get()
    val isActive: Boolean get() = stateRef.get() == State.ACTIVE

    // Reentrancy guard: while > 0, a requestDispose is deferred (CLEANING) rather than performed.
    private var effectDepth = 0
    private var cleanupPending = false
    // Set when claimInto's content was still parented and the hosting is deferred to
    // onContentDetached; see class doc.
    private var awaitingDeferredClaim = false

    fun applyEffect(effect: Effect<out S>, content: C) {
        // Once the state leaves ACTIVE, no new effect starts, so views are not touched after
        // dispose is requested.
        if (!isActive) return
        when (effect) {
            is Effect.ClaimInto -> claimInto(effect.slot, content)
            is Effect.ParkAndScheduleReconcile -> park(effect.generation, content)
            Effect.None -> Unit
        }
    }

    /** Run one reconcile pass now. */
    fun onReconcile(reconcileGeneration: Int, content: C) {
        if (!isActive) return
        applyEffect(coordinator.onReconcile(reconcileGeneration), content)
    }

    /**
     * Transitions ACTIVE → CLEANING now, then performs the teardown on the main thread immediately
     * unless an effect is in flight — in which case it's deferred to the end of the effect.
     */
    fun requestDispose() {
        // Only the first caller wins this CAS, so later or concurrent dispose requests return
        // without scheduling a second teardown.
        if (!stateRef.compareAndSet(State.ACTIVE, State.CLEANING)) return
        if (isMainThread()) {
            maybeCleanupNow()
        } else {
            runOnMain { maybeCleanupNow() }
        }
    }

    private fun claimInto(
        slot: S,
        content: C,
    ) {
        enterEffect()
        try {
            // Detach the content from its current parent first, so it can be re-added to the slot.
            viewOps.removeFromParent(content)
            // The state may have left ACTIVE during the removal, so stop before adding the content
            // to the slot.
            if (!isActive) return

            // Still parented after our removal: leave it and defer the claim.
            if (viewOps.hasParent(content)) {
                awaitingDeferredClaim = true
                coordinator.markParked()
                return
            }
            awaitingDeferredClaim = false
            viewOps.addTo(slot, content)
            coordinator.markHosted(slot)
        } finally {
            exitEffect()
        }
    }

    /** Content detached from its other parent. If we're waiting to claim it, claim via a normal
     *  coordinator reconcile. */
    fun onContentDetached() {
        if (!isActive || !awaitingDeferredClaim) return
        // Cleared first so a repeated detach notification schedules no extra reconcile.
        awaitingDeferredClaim = false
        scheduleReconcile(coordinator.generation)
    }

    private fun park(
        generation: Int,
        content: C,
    ) {
        enterEffect()
        try {
            // A park supersedes any deferred claim, so a later detach no longer triggers a
            // reconcile.
            awaitingDeferredClaim = false
            viewOps.removeFromParent(content)
            coordinator.markParked()
            // The parked mark stays, but no reconcile is scheduled once dispose has been
            // requested.
            if (!isActive) return
            scheduleReconcile(generation)
        } finally {
            exitEffect()
        }
    }

    private fun enterEffect() {
        effectDepth++
    }

    /**
     * Only the outermost effect runs a deferred cleanup, so teardown never starts inside a nested
     * claim or park.
     */
    private fun exitEffect() {
        effectDepth--
        if (effectDepth == 0 && cleanupPending) {
            cleanupPending = false
            performCleanup()
        }
    }

    private fun maybeCleanupNow() {
        // Inside an effect, cleanup waits for exitEffect to reach depth zero, and the state stays
        // CLEANING until then.
        if (effectDepth == 0) performCleanup() else cleanupPending = true
    }

    private fun performCleanup() {
        // CLEANING → DISPOSED. A concurrent re-entry can't also win this CAS, so cleanupBody runs once.
        if (!stateRef.compareAndSet(State.CLEANING, State.DISPOSED)) return
        // Cancelling first means no queued reconcile is left pending once cleanupBody has run.
        cancelReconcile()
        cleanupBody()
    }
}
