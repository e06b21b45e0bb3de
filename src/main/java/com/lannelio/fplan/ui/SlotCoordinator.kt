package com.lannelio.fplan.ui

import java.lang.ref.WeakReference

/**
 * Reconciliation logic for the transient-host claim/park protocol, decoupled from Android.
 *
 * A single host is claimed into one of several slots or parked. Whether a slot is currently
 * attached is queried through the injected [isAttached]. [hostRef] records the slot the host is
 * logically claimed into, and [generation] lets a deferred [onReconcile] detect that it is stale.
 */
internal class SlotCoordinator<S : Any>(
    private val isAttached: (S) -> Boolean,
    private val refFactory: (S) -> WeakReference<S> = { WeakReference(it) },
) {
    /** Actions the caller performs in response to a [Effect]. */
    sealed interface Effect<out S> {
        /** No action. */
        data object None : Effect<Nothing>

        /** Claim the transient host into [slot] (reparent its Android `View` there). */
        data class ClaimInto<S>(val slot: S) : Effect<S>

        /** Park the Android `View`, then call [onReconcile] with this [generation]. */
        data class ParkAndScheduleReconcile(val generation: Int) : Effect<Nothing>
    }

    /** Known slots, most recently attached first, held weakly. */
    private val slots = ArrayDeque<WeakReference<S>>()

    /**
     * The slot the host is logically claimed into (where the Android `View` is *expected* to be
     * parented), held weakly. Null while the host is parked.
     */
    private var hostRef: WeakReference<S>? = null

    /** Epoch bumped on every slot attach, used to discard stale [onReconcile] callbacks. */
    var generation: Int = 0
        private set

    /**
     * A new slot scope was registered. Track it, then claim the host into it unless the host is
     * currently claimed into a slot that is still attached.
     */
    fun onSlotCreated(slot: S): Effect<S> {
        // Pruning first keeps the identity checks below from matching a cleared reference and
        // keeps the list from growing with collected slots.
        prune()
        // Identity match, so a slot is tracked at most once; new slots go to the back, behind
        // slots that were attached.
        if (slots.none { it.get() === slot }) slots.addLast(refFactory(slot))
        val host = hostRef?.get()
        // A host that is still attached is not taken by a newly created slot; a parked, detached
        // or collected host slot yields a claim.
        return if (host != null && isAttached(host)) Effect.None else Effect.ClaimInto(slot)
    }

    /**
     * A slot scope's Android `View` was attached. Move it to the front, bump [generation] so pending
     * reconciles become stale, and claim the host into it.
     */
    fun onSlotAttached(slot: S): Effect<S> {
        prune()
        promote(slot)
        // Any ParkAndScheduleReconcile issued before this attach now carries an older number, so
        // its onReconcile returns None.
        generation++
        return Effect.ClaimInto(slot)
    }

    /**
     * A slot scope's Android `View` was detached. Only acts if the host is currently logically
     * claimed into *this* slot, as judged by [hostRef].
     */
    fun onSlotDetached(slot: S): Effect<S> {
        prune()
        // A null or collected hostRef never matches, so detaching a slot that does not hold the
        // host never parks it.
        if (hostRef?.get() !== slot) return Effect.None
        return Effect.ParkAndScheduleReconcile(generation)
    }

    /**
     * Deferred reconciliation after the host was parked. If the [generation] epoch moved on, this is
     * a stale callback → [Effect.None]. If the host is claimed into a slot again → [Effect.None].
     * Otherwise claim the host into the first tracked slot that is currently attached, or leave it
     * parked when there is none.
     */
    fun onReconcile(reconcileGeneration: Int): Effect<S> {
        if (reconcileGeneration != generation) return Effect.None
        // The host is already claimed into a slot, nothing to do.
        if (hostRef?.get() != null) return Effect.None
        val target = slots.firstNotNullOfOrNull { ref ->
            val s = ref.get()
            // Deque order means the most recently attached slot that is still attached wins.
            s?.takeIf(isAttached)
        }
        return if (target != null) Effect.ClaimInto(target) else Effect.None
    }

    /** A claim was just executed: the host's Android `View` is now in `slot`. */
    fun markHosted(slot: S) {
        // hostRef changes only through markHosted, markParked and onDisposed; returned effects do
        // not update it until the caller reports back.
        hostRef = refFactory(slot)
    }

    /** The host's Android `View` was removed from any slot and parked. */
    fun markParked() {
        hostRef = null
    }

    /**
     * The host's Activity was destroyed. Returns the surviving slot scopes (in order) so the caller
     * can clean them up. Clears all state.
     */
    fun onDisposed(): List<S> {
        val alive = slots.mapNotNull { it.get() }
        slots.clear()
        hostRef = null
        return alive
    }

    /** Move (or insert) `slot` to the front. */
    private fun promote(slot: S) {
        val existing = slots.firstOrNull { it.get() === slot }
        if (existing != null) slots.remove(existing)
        // Reuses the existing reference rather than creating another through refFactory.
        slots.addFirst(existing ?: refFactory(slot))
    }

    /** Drop entries whose slot scope has been garbage-collected. */
    private fun prune() {
        slots.removeAll { it.get() == null }
    }
}
