package com.a42r.scooterparking.ui

data class EditHistory<T>(
    val present: T,
    val past: List<T> = emptyList(),
    val future: List<T> = emptyList(),
    val limit: Int = 50,
) {
    val canUndo: Boolean get() = past.isNotEmpty()
    val canRedo: Boolean get() = future.isNotEmpty()

    /** Record a new state. No-op (no duplicate step) if unchanged; ends any redo 
     * branch (a fresh edit after undo discards the redo stack). */
    fun push(next: T): EditHistory<T> {
        if (next == present) return this
        // With limit 50 and 50 past states, pushing keeps the newest 50, so the oldest undo step
        // is lost.
        val p = (past + present).takeLast(limit)  // cap, dropping the oldest
        return copy(present = next, past = p, future = emptyList())
    }

    fun undo(): EditHistory<T> {
        if (!canUndo) return this
        // The current state goes to the front of future, so redo restores the most recently undone
        // state first.
        return copy(present = past.last(), past = past.dropLast(1), future = listOf(present) + future)
    }

    fun redo(): EditHistory<T> {
        if (!canRedo) return this
        return copy(present = future.first(), past = past + present, future = future.drop(1))
    }
}
