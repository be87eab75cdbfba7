package com.a42r.scooterparking.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.a42r.scooterparking.domain.IdHints
import com.a42r.scooterparking.domain.IdReader

// The helper line under the id-fix field: picks, for the current read status/confidence/brand, a
// warning when the read needs checking against the photo, else the brand's expected-format hint,
// else a generic "correct it if needed" so it's never silent.
internal class ReadHintText(
    private val read: IdReader.Validated?,
    private val state: ReportViewModel.UiState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A format mismatch or a confidence under 0.7 always wins over the brand hint, even when
        // the brand has one.
        val msg = when {
            read != null &&
                (read.status == IdReader.FormatStatus.MISMATCH || read.confidence < 0.7f) ->
                "Check it against the photo — it doesn't look like the usual IDs, or the AI wasn't sure."
            else -> idFormatHint(state.brandText).ifBlank { "Correct it if needed, then Save." }
        }
        Text(msg)
    }
}

/** How [operator]'s vehicle IDs look and where they are printed, from its ID hint; blank without one. */
internal fun idFormatHint(operator: String): String {
    val hint = IdHints.forOperator(IdHints.current(), operator) ?: return ""
    val example = hint.example?.trim().orEmpty()
    val where = hint.locationHint?.trim().orEmpty()
    return listOfNotNull(
        example.takeIf { it.isNotEmpty() }?.let { "${hint.operator} IDs look like $it." },
        where.takeIf { it.isNotEmpty() }?.let { "Usually on the $it." },
    ).joinToString(" ")
}
