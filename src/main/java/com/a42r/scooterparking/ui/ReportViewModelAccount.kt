package com.a42r.scooterparking.ui

import androidx.lifecycle.viewModelScope
import com.a42r.scooterparking.cloud.AccountProfile
import com.a42r.scooterparking.cloud.CloudApi
import com.a42r.scooterparking.cloud.CloudAuth
import com.a42r.scooterparking.cloud.CloudPrefs
import com.a42r.scooterparking.cloud.ProfileFields
import com.a42r.scooterparking.cloud.ProfilePlan
import com.a42r.scooterparking.cloud.ProfileSync
import com.a42r.scooterparking.cloud.SignInGate
import com.a42r.scooterparking.domain.ReporterProfile
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The view model's account members (AccountUi): the sign-in sheet, the reporter's details (kept in
// SecurePrefs, and paired with the account's through ProfileSync) and website recording.

/** [profile] as the reporter's details, with the sender fields set from what of it is shared. */
fun ReportViewModel.UiState.withProfile(profile: ReporterProfile): ReportViewModel.UiState {
    // An anonymous profile shares nothing: the sender fields come from a default ReporterProfile,
    // while `profile` itself keeps the stored details.
    val shared = profile.takeIf { !it.isAnonymous } ?: ReporterProfile()
    return copy(
        profile = profile,
        shareContact = !profile.isAnonymous,
        senderName = shared.name.takeIf { shared.includeName }.orEmpty(),
        senderEmail = shared.email.takeIf { shared.includeEmail }.orEmpty(),
        senderPhone = shared.phone.takeIf { shared.includePhone }.orEmpty(),
        phoneIncluded = shared.includePhone && shared.phone.isNotBlank(),
    )
}

/** Changes the reporter's details, which are kept for the next start. */
fun ReportViewModel.updateProfile(change: (ReporterProfile) -> ReporterProfile) {
    // The same result is both saved for the next start and shown, so the two never differ.
    val profile = change(_state.value.profile)
    app.securePrefs.reporterProfile = profile
    _state.update { it.withProfile(profile) }
}

/** "Share my contact details": the e-mail carries the details chosen in Personal settings. */
fun ReportViewModel.setShareContact(on: Boolean) = updateProfile { it.copy(isAnonymous = !on) }

/** Reads who is signed in and whether delivered reports are recorded on the website. */
fun ReportViewModel.refreshAccountState() {
    val signedIn = CloudAuth.isSignedIn(app.appContext)
    val wanted = CloudPrefs(app.appContext).enabled
    _state.update {
        it.copy(
            signedIn = signedIn,
            effectiveRecordOnWebsite = SignInGate.effectiveRecordOnWebsite(wanted, signedIn),
            recordFallbackNote = SignInGate.fallbackNote(wanted, signedIn),
        )
    }
}

/** Opens the sign-in sheet (AccountDialogsHost). */
fun ReportViewModel.signIn() = _state.update { it.copy(signInSheetOpen = true) }

fun ReportViewModel.closeSignIn() = _state.update { it.copy(signInSheetOpen = false) }

/** The sheet signed someone in: the sheet closes, and the phone's details are paired with that account. */
fun ReportViewModel.onSignedIn() {
    // No base makes the next sync a first link for the account just signed in, not a two-way merge
    // against the previous account's fields.
    profileBase = null
    _state.update { it.copy(signInSheetOpen = false) }
    // The signed-in state is refreshed first; the sync after it needs the new account.
    refreshAccountState()
    syncProfileWithAccount()
}

/**
 * Reads the account and syncs the phone's details with it: paired on the first read
 * ([ProfileSync.firstLink], which asks through [ReportViewModel.UiState.profileConflict] when the two
 * genuinely differ), two-way after that ([ProfileSync.twoWay]).
 */
fun ReportViewModel.syncProfileWithAccount() = launchAccountSync { api ->
    val account = AccountProfile.parse(api.getMe())
    val local = localFields()
    val base = profileBase
    // No base means nothing was synced since sign-in or start. Otherwise twoWay compares both
    // sides with the last synced fields.
    val plan = if (base == null) ProfileSync.firstLink(local, account) else ProfileSync.twoWay(local, account, base)
    // When asking, nothing is pushed or saved. dismissProfileConflict carries out the user's
    // answer.
    if (plan.ask) _state.update { it.copy(account = account, profileConflict = account) }
    else applyProfilePlan(api, account, plan)
}

/** The user chose whose details win the conflict: this phone's ([keepCurrent]) or the account's. */
fun ReportViewModel.dismissProfileConflict(keepCurrent: Boolean) {
    // A dismiss with no pending conflict does nothing.
    val account = _state.value.profileConflict ?: return
    // Cleared before the launch, so the prompt closes at once while the sync still runs.
    _state.update { it.copy(profileConflict = null) }
    launchAccountSync { api ->
        applyProfilePlan(api, account, ProfileSync.resolveFirstLink(localFields(), account, useAccount = !keepCurrent))
    }
}

/** The report e-mail picked from the account's addresses; a verified one goes up to the account. */
fun ReportViewModel.onProfileChange(email: String) {
    updateProfile { it.copy(email = email) }
    syncProfileWithAccount()
}

/** The account's addresses changed: the report e-mail stays if still verified, else moves to a verified one. */
fun ReportViewModel.onAccountEmailsChanged(emails: List<String>) {
    // The signed-in address is passed too, as a verified fallback when the current e-mail is no
    // longer listed.
    val email = ProfileSync.contactEmailAfterChange(_state.value.profile.email, emails, CloudAuth.email(app.appContext))
    updateProfile { it.copy(email = email) }
    // Only an existing account copy gets the new list; a null account stays null.
    _state.update { it.copy(account = it.account?.copy(verifiedEmails = emails)) }
    syncProfileWithAccount()
}

private fun ReportViewModel.localFields() = _state.value.profile.let { ProfileFields(it.name, it.email, it.phone) }

private fun ReportViewModel.launchAccountSync(block: suspend (CloudApi) -> Unit) {
    viewModelScope.launch {
        try {
            block(CloudApi(app.appContext))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, from getMe, patchProfile or the plan, only sets this note.
            _state.update { it.copy(accountSyncNote = "Couldn't sync with your account: ${e.message}") }
        }
    }
}

/** Sends the plan's push to the account and shows the plan's details on this phone. */
private suspend fun ReportViewModel.applyProfilePlan(api: CloudApi, account: AccountProfile, plan: ProfilePlan) {
    val push = plan.push
    // The push goes up before the base moves. A failed patch throws out of here, leaving
    // profileBase and the shown details as they were.
    if (push != null) api.patchProfile(push.name, push.phone, push.email)
    val synced = if (push != null) account.copy(fields = push) else account
    // The account's fields as they now stand, cleaned, are what the next twoWay compares against.
    profileBase = synced.fields.clean()
    // Through updateProfile, so the plan's details are also saved in SecurePrefs.
    updateProfile { it.copy(name = plan.local.name, email = plan.local.email, phone = plan.local.phone) }
    _state.update {
        it.copy(
            account = synced,
            profileConflict = null,
            accountSyncNote = plan.unverifiedEmail?.let { e -> "$e isn't verified on your account yet: add it below to use it." },
        )
    }
}
