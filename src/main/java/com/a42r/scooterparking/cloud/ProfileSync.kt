package com.a42r.scooterparking.cloud

/**
 * Pairing reconciliation between the app's profile and the account
 * profile, and the identity-change rule.
 *
 * Rules:
 *  - Name/phone may always be synced in either direction.
 *  - Email is sent ONLY when the entered email is verified on the
 *    account; otherwise pairing uses the account/local email and
 *    the unverified address goes through the verify step.
 *  - First field on a new account wins unless the two identities
 *    genuinely conflict; a conflict is surfaced, never guessed.
 *  - Local-only fields are never erased by pairing — they are pushed
 *    up to the account when a single identity wins.
 */
object ProfileSync {

    private fun differs(a: String, b: String, isEmail: Boolean) =
        if (isEmail) !ProfileFields.sameEmail(a, b) else a.trim() != b.trim()

    /** Fields supplied by both sides that genuinely differ. */
    fun conflicts(local: ProfileFields, server: ProfileFields): Set<String> {
        val l = local.clean()
        val s = server.clean()
        return buildSet {
            // A blank value on either side is missing rather than different, so it never counts as
            // a conflict.
            if (l.name.isNotBlank() && s.name.isNotBlank() && differs(l.name, s.name, false))
                add("name")
            if (l.email.isNotBlank() && s.email.isNotBlank() && differs(l.email, s.email, true))
                add("email")
            if (l.phone.isNotBlank() && s.phone.isNotBlank() && differs(l.phone, s.phone, false))
                add("phone")
        }
    }

    /** First-link pairing. If the two identities genuinely conflict
     *  it NEVER guesses — it returns [ProfilePlan.ask] so the UI asks,
     *  nothing pushed. Otherwise pairing is silent: the account's
     *  fields win, the app fills what the account is missing, and a
     *  push edits any field that must be corrected. */
    fun firstLink(local: ProfileFields, account: AccountProfile): ProfilePlan {
        val l = local.clean()
        val a = account.fields.clean()
        // Any one conflicting field stops the whole pairing; no field is merged or pushed until
        // the user picks a source.
        if (conflicts(l, a).isNotEmpty()) return ProfilePlan(local = l, ask = true)
        val merged = ProfileFields(
            name = a.name.ifBlank { l.name },
            email = a.email.ifBlank { l.email },
            phone = a.phone.ifBlank { l.phone },
        )
        return ProfilePlan(
            local = merged,
            push = pushFor(wanted = merged, server = a, account = account),
            unverifiedEmail = unverified(merged.email, account),
        )
    }

    /** First-link, resolved by the user's choice of source. In the
     *  [useAccount] case the account's fields win and the app only fills
     *  what the account is missing. In the include-app case the app's
     *  fields win; a wanted email the account hasn't verified is kept
     *  out and returned as [ProfilePlan.unverifiedEmail] to verify. */
    fun resolveFirstLink(
        local: ProfileFields,
        account: AccountProfile,
        useAccount: Boolean,
    ): ProfilePlan {
        val l = local.clean()
        val a = account.fields.clean()
        if (useAccount) {
            val wanted = ProfileFields(
                name = a.name.ifBlank { l.name },
                email = a.email.ifBlank { l.email },
                phone = a.phone.ifBlank { l.phone },
            )
            // No unverifiedEmail is set in this branch, even when the filled-in email comes from
            // the app.
            return ProfilePlan(local = wanted, push = pushFor(wanted, a, account))
        }
        // Wanted email = the app's if it has one, else the account's,
        // unless the app's is NOT account-verified — then keep the
        // account's value and stage the app's for verification.
        val emailUnverified =
            l.email.isNotBlank() && !account.isVerified(l.email)
        val wanted = ProfileFields(
            name = if (l.name.isBlank()) a.name else l.name,
            email = if (emailUnverified) a.email
            else l.email.ifBlank { a.email },
            phone = if (l.phone.isBlank()) a.phone else l.phone,
        )
        val push = pushFor(wanted, a, account)
        val staged = if (emailUnverified) l.email else null
        return ProfilePlan(local = wanted, push = push, unverifiedEmail = staged)
    }

    /** Two-way reconciliation, per differing field: ACCOUNT WINS,
     *  EXCEPT an app change the account hasn't taken (app's last-synced
     *  base, which the account still holds) survives and is pushed. So
     *  APP→account when only the app changed, account→APP when only the
     *  account changed, and account-wins on a both-changed conflict. */
    fun twoWay(
        local: ProfileFields,
        account: AccountProfile,
        base: ProfileFields,
    ): ProfilePlan {
        val l = local.clean()
        val a = account.fields.clean()
        val b = base.clean()
        // Account wins a differing field, except an app change the
        // account hasn't taken (app's last-synced base) survives.
        fun pick(lv: String, av: String, bv: String, isEmail: Boolean): String = when {
            // The account moved off the base, so its value wins even when the app also changed,
            // e.g. base "A", app "B", account "C" gives "C".
            differs(av, bv, isEmail) -> av
            // Only the app moved off the base: base "A", app "B", account "A" gives "B", which
            // pushFor then sends up.
            differs(lv, bv, isEmail) -> lv
            else -> av
        }
        val merged = ProfileFields(
            name = pick(l.name, a.name, b.name, false),
            email = pick(l.email, a.email, b.email, true),
            phone = pick(l.phone, a.phone, b.phone, false),
        )
        return ProfilePlan(
            local = merged,
            push = pushFor(merged, a, account),
            unverifiedEmail = unverified(merged.email, account),
        )
    }

    /**
     * The profile PUSH for a set of [wanted] app fields, with the
     * no-guessing rules applied against the [server] copy:
     *  - name/phone push ONLY when they differ from the server's;
     *  - email is pushed ONLY when it genuinely changes AND is
     *    account-verified (otherwise it's held for the verify step and
     *    never overwrites a working account email);
     *  - a field that isn't pushed is kept as the server's;
     *  - nothing is sent when the account doesn't support profile, or
     *    when nothing differs.
     * Null = no profile push. Shared by first-link and two-way sync.
     */
    fun pushFor(
        wanted: ProfileFields,
        server: ProfileFields,
        account: AccountProfile,
    ): ProfileFields? {
        if (!account.profileSupported) return null
        val nameDiff = differs(wanted.name, server.name, false)
        val phoneDiff = differs(wanted.phone, server.phone, false)
        // A changed but unverified email is left out of the push, even when it is the only
        // difference.
        val emailDiff = differs(wanted.email, server.email, true) &&
            account.isVerified(wanted.email)
        // Returns null when the account has nothing to correct, so callers send nothing.
        if (!nameDiff && !phoneDiff && !emailDiff) return null
        return ProfileFields(
            name = if (nameDiff) wanted.name else server.name,
            email = if (emailDiff) wanted.email else server.email,
            phone = if (phoneDiff) wanted.phone else server.phone,
        )
    }

    /** A wanted email the account hasn't confirmed yet — must be
     *  verified before contact may use/send it. */
    private fun unverified(email: String, account: AccountProfile): String? =
        email.takeIf { it.isNotBlank() && !account.isVerified(it) }

    /** Which verified account email to use for contact when the
     *  identity changed: keep the contact email if the new identity
     *  still verifies it, otherwise default to the new login email if
     *  verified, otherwise the first verified email (or empty). */
    fun contactEmailAfterChange(
        contact: String,
        verified: List<String>,
        primary: String? = null,
    ): String {
        // The stored contact string is returned as entered, not the verified list's spelling,
        // since matching ignores case and whitespace.
        if (contact.isNotBlank() && verified.any { ProfileFields.sameEmail(it, contact) })
            return contact
        if (primary != null && primary.isNotBlank() &&
            verified.any { ProfileFields.sameEmail(it, primary) }
        ) return primary
        // Empty when no email is verified; callers get "" rather than null.
        return verified.firstOrNull() ?: ""
    }
}
