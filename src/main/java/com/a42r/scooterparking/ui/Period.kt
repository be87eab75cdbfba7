/*
 * Lists the selectable time periods, each with a label resource and a span in days; All has no
 * span, so its days value is null.
 */
package com.a42r.scooterparking.ui

import androidx.annotation.StringRes
import com.a42r.scooterparking.R

enum class Period(@StringRes val label: Int, val days: Int?) {
    Week(R.string.period_week, 7), Month(R.string.period_month, 30), Year(R.string.period_year, 365), All(R.string.period_all, null)
}
