package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.AiKeyGate
import com.a42r.scooterparking.domain.KeyCheck
import com.a42r.scooterparking.domain.OpenRouterAccount
import kotlinx.coroutines.flow.update

/** Stores a new OpenRouter key (blank removes it); a new key starts with no gate. */
fun ReportViewModel.saveAiKey(key: String) {
    // A blank key is stored as is; that is how the key is removed.
    app.securePrefs.openRouterKey = key
    // Invalidated only after the new key is stored, so nothing is rebuilt from the old one.
    OpenRouterAccount.invalidate()
    refreshAiKey()
}

/** Checks the stored key with OpenRouter; the key gate follows the answer ([AiKeyGate.afterCheck]). */
suspend fun ReportViewModel.checkAiKey(account: OpenRouterAccount = OpenRouterAccount()): KeyCheck {
    val prefs = app.securePrefs
    val check = account.check(prefs.openRouterKey)
    // The new gate follows from the old gate, the check and the current time.
    prefs.keyDisabled = AiKeyGate.afterCheck(prefs.keyDisabled, check, System.currentTimeMillis())
    refreshAiKey()
    return check
}

/** The model the analysis uses from now on; a change lifts a credits gate. */
fun ReportViewModel.setAiModel(id: String) {
    app.securePrefs.aiModel = id
    // Refreshing re-evaluates the key gate for the new model.
    refreshAiKey()
}

/** How reports go out from now on: "gmail" or "mailapp". */
fun ReportViewModel.setEmailMethod(method: String) {
    app.securePrefs.emailMethod = method
    _state.update { it.copy(emailMethod = method) }
}
