/*
 * Keeps one photo's redaction boxes under undo and redo, where each committed change pushes a new
 * EditorDoc onto the EditHistory, holding both the redaction and the AI boxes the user overrode.
 * live holds an uncommitted box list that boxes shows in place of the committed one. commit,
 * override, restore, undo and redo clear live, but setMode leaves it. selected indexes committed
 * boxes and is cleared or rechecked whenever a box may disappear.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.a42r.scooterparking.domain.BoxSource
import com.a42r.scooterparking.domain.NormBox
import com.a42r.scooterparking.domain.Privacy
import com.a42r.scooterparking.domain.PrivacyType
import com.a42r.scooterparking.domain.RedactBox
import com.a42r.scooterparking.domain.RedactMode
import com.a42r.scooterparking.domain.UserRedaction

internal class RedactionEditState(start: UserRedaction, overridden: List<RedactBox> = emptyList()) {
    var history by mutableStateOf(EditHistory(EditorDoc(start, overridden)))
    var live by mutableStateOf<List<RedactBox>?>(null)
    var selected by mutableStateOf<Int?>(null)

    val committed: UserRedaction get() = history.present.redaction

    val overridden: List<RedactBox> get() = history.present.overridden

    /**
     * While live is set, callers see it instead of the committed boxes, and commitLive turns it
     * into a history entry.
     */
    val boxes: List<RedactBox> get() = live ?: committed.boxes

    val mode: RedactMode get() = committed.mode

    /**
     * Counts only committed boxes, so a longer live list does not block add or restore.
     */
    val full: Boolean get() = committed.boxes.size >= Privacy.MAX_BOXES_PER_PHOTO

    fun commit(boxes: List<RedactBox>) {
        live = null
        history = history.push(history.present.copy(redaction = committed.copy(boxes = boxes)))
    }

    fun commitLive() {
        live?.let { commit(it) }
    }

    fun setMode(m: RedactMode) {
        history = history.push(history.present.copy(redaction = committed.copy(mode = m)))
    }

    fun override(i: Int) {
        // Only AI-sourced boxes can be overridden, so a bad index or a user box returns with
        // nothing changed.
        val redaction = committed.boxes.getOrNull(i)?.takeIf { it.source == BoxSource.AI } ?: return
        live = null
        val kept =
            committed.boxes
                .filterIndexed { j, _ -> j != i }
                .let { remaining -> committed.copy(boxes = remaining) }
        // The removed box goes to the end of overridden, where restore can later pick it by index.
        val overridden = this.overridden + redaction
        history = history.push(EditorDoc(kept, overridden))
        selected = null
    }

    fun restore(j: Int) {
        val redaction = overridden.getOrNull(j) ?: return
        // When full, restore does nothing and the box stays in overridden.
        if (full) return
        live = null
        val kept = committed.copy(boxes = committed.boxes + redaction)
        val remaining = overridden.filterIndexed { index, _ -> index != j }
        history = history.push(EditorDoc(kept, remaining))
    }

    fun delete(i: Int) {
        if (i !in committed.boxes.indices) return
        commit(committed.boxes.filterIndexed { j, _ -> j != i })
        selected = null
    }

    fun setType(i: Int, t: PrivacyType) {
        if (i !in committed.boxes.indices) return
        commit(committed.boxes.mapIndexed { j, b -> if (j == i) b.copy(type = t) else b })
    }

    fun add(box: NormBox) {
        if (full) return
        commit(committed.boxes + RedactBox(box))
        // commit has already replaced committed, so lastIndex points at the new box; with two
        // boxes before add, selected becomes 2.
        selected = committed.boxes.lastIndex
    }

    fun undo() {
        live = null
        history = history.undo()
        // A selection past the end of the restored list is dropped; for example, selected 3 after
        // undo to three boxes becomes null.
        selected = selected?.takeIf { it in committed.boxes.indices }
    }

    fun redo() {
        live = null
        history = history.redo()
        selected = selected?.takeIf { it in committed.boxes.indices }
    }
}
