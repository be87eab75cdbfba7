package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.RedactBox
import com.a42r.scooterparking.domain.UserRedaction

/** The document the editor edits: the user redaction plus the auto boxes the
 * user overrode. */
internal data class EditorDoc(
    val redaction: UserRedaction,
    val overridden: List<RedactBox> = emptyList(),
)
