/*
 * Maps a status group to its label as CharSequence text.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.StatusGroup

internal object FilterSummaryLabel : (StatusGroup) -> CharSequence {
    override fun invoke(group: StatusGroup): CharSequence = group.label
}
