package com.a42r.scooterparking.domain

/**
 * Pure decision logic for the OpenRouter model pickers.
 *
 * An entry is listed only when it can read an image.
 */
object ModelPicking {

    /** The models to show for [query] under [filters]. */
    fun filter(models: List<OModel>, query: String, filters: ModelFilters): List<OModel> {
        // The query is trimmed and lowercased once, and a blank query matches every model.
        val q = query.trim().lowercase()
        return models.filter { m ->
            m.imageCapable &&                       // no point choosing a model that can't see the photo
                (!filters.recommended || m.recommended) &&
                when {
                    filters.free && !filters.paid -> m.free
                    filters.paid && !filters.free -> !m.free
                    else -> true                    // both or neither
                } &&
                (q.isEmpty() || listOf(m.name, m.id, m.provider).any { it.lowercase().contains(q) })
        }
    }

    /** Whether the catalogue contains any free image-capable model. */
    fun hasFree(models: List<OModel>) = models.any { it.free && it.imageCapable }

    /** The question asked before replacing an existing model choice. */
    fun confirmQuestion(currentName: String, newName: String) = "Replace $currentName with $newName?"

    /**
     * Is [backup] cheaper than [main]? Compares input price per M tokens, then output
     * per M when input ties. null when a price needed for the comparison is unknown.
     */
    fun isCheaper(backup: OModel, main: OModel): Boolean? {
        // Input prices always decide first, so an unknown input price on either side gives null.
        val bp = backup.promptPerM ?: return null
        val mp = main.promptPerM ?: return null
        // Output prices are only read on an input tie. With 1.0 vs 1.0 input, 0.5 vs 2.0 output
        // counts as cheaper.
        return if (bp != mp) bp < mp
        else (backup.completionPerM ?: return null) < (main.completionPerM ?: return null)
    }

    /**
     * The caveat to show under the backup picker, or null. Warns when the backup is
     * the main model itself, or when it is known not to be cheaper than a non-free main.
     */
    fun backupNote(
        backupId: String, backup: OModel?, mainId: String, main: OModel?,
    ): String? = when {
        // Checked first, so picking the main model as backup never gets the price note, whatever
        // the prices are.
        backupId.equals(mainId, ignoreCase = true) ->
            "This is your main model, so it won't help when the main model is unavailable."
        // A free main is skipped because nothing is cheaper than free, and a null comparison shows
        // no note.
        backup != null && main != null && !main.free && isCheaper(backup, main) == false ->
            "This isn't cheaper than your main model (${main.name}, ${main.costLabel})."
        else -> null
    }
}
