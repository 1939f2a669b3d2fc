package com.lorradex.kaijubreach

/** Pending ad load actions keyed by format. */
internal class PendingAdLoads {
    /**
     * Insertion order is kept, so drain runs actions in first-put order. A replaced key keeps its
     * original slot.
     */
    private val loads = linkedMapOf<String, () -> Unit>()

    fun contains(format: String): Boolean = format in loads

    /**
     * True when an earlier action for this format was replaced.
     */
    fun put(format: String, action: () -> Unit): Boolean =
        loads.put(format, action) != null

    /** Returns the pending actions and clears them. */
    fun drain(): List<() -> Unit> =
        loads.values.toList().also { loads.clear() }

    /**
     * Returns the formats dropped without running.
     */
    fun clear(): Set<String> =
        loads.keys.toSet().also { loads.clear() }
}
