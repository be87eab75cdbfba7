package com.a42r.scooterparking.domain

import java.security.SecureRandom
import java.util.Calendar
import java.util.Random

/**
 * Incident reference: `SPC-YYYY-AXXXXXX`, optionally suffixed with
 * `-1`, `-2`, … for further pursuits of the same incident. The alphabet
 * skips 0/O/1/I/L. The leading `A` is fixed, followed by 6 random chars.
 */
object ReportRef {
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // 31 chars
    private const val LENGTH = 6                           // + leading stable 'A'

    private val random = SecureRandom()
    /**
     * The suffix allows one or two digits, so -1 through -99 validate and -100 does not.
     */
    private val PATTERN = Regex("^SPC-\\d{4}-A[$ALPHABET]{$LENGTH}(-\\d{1,2})?$")

    /** Generate a fresh incident ref for the given year (default = current). */
    fun new(year: Int = Calendar.getInstance().get(Calendar.YEAR),
            rnd: Random = random): String {
        // Each of the 6 characters is drawn independently from 31 symbols, giving 31^6 =
        // 887,503,681 possible tails per year.
        val tail = (1..LENGTH).map { ALPHABET[rnd.nextInt(ALPHABET.length)] }.joinToString("")
        return "SPC-$year-A$tail"
    }

    fun isValid(ref: String): Boolean = PATTERN.matches(ref)

    /** A sibling/continuation ref under the same incident. `withSuffix("SPC-…", 1)` → `SPC-…-1`. */
    fun withSuffix(incidentRef: String, n: Int): String = "$incidentRef-$n"

    /** Strip a `-N` suffix → the incident core; `incidentOf` of a core is itself. */
    fun incidentOf(ref: String): String = ref.replace(Regex("-\\d{1,2}$"), "")
}
