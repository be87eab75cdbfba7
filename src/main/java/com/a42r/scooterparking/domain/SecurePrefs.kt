package com.a42r.scooterparking.domain

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID

/**
 * The app's settings and AI state, kept in encrypted preferences like cloud/CloudAuth's: the
 * OpenRouter key, the chosen model, the key gate and circuit breaker, the fallback and telemetry
 * opt-ins, how reports are e-mailed, the reporter's own details, the cached operator id hints and a
 * few one-time flags.
 */
class SecurePrefs(context: Context) {

    /**
     * These names are what is stored on disk. Changing PREFS, or any KEY_ string, loses the stored
     * values.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        PREFS,
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** The user's OpenRouter key; null when none was entered. A new key clears the key gate. */
    var openRouterKey: String?
        get() = prefs.getString(KEY_OPENROUTER, null)
        set(value) {
            // The key is trimmed, and a blank one is stored as null, so the getter returns null
            // rather than "".
            prefs.edit().putString(KEY_OPENROUTER, value?.trim()?.takeIf { it.isNotEmpty() }).apply()
            // The gate is reset on every write, including clearing the key or saving the same one.
            keyDisabled = AiKeyGate.afterNewKey()
        }

    /** The pinned model; changing it lifts a credits gate. */
    var aiModel: String
        get() = prefs.getString(KEY_MODEL, null) ?: DEFAULT_MODEL
        set(value) {
            // The model is stored first. afterModelChange then gets the gate as it stood before
            // the change.
            prefs.edit().putString(KEY_MODEL, value).apply()
            keyDisabled = AiKeyGate.afterModelChange(keyDisabled)
        }

    /** The key gate: set while the key is out of credits or refused. */
    var keyDisabled: KeyDisabled?
        get() {
            // A missing or unrecognised wire value reads as no gate at all.
            val problem = KeyProblem.entries.firstOrNull { it.wire == prefs.getString(KEY_DISABLED, null) }
            // The start time reads as 0 when it was never stored.
            return problem?.let { KeyDisabled(it, prefs.getLong(KEY_DISABLED_SINCE, 0)) }
        }
        set(value) {
            // Writing null removes the problem entry and resets the start time to 0, which clears
            // the gate.
            prefs.edit().putString(KEY_DISABLED, value?.problem?.wire)
                .putLong(KEY_DISABLED_SINCE, value?.sinceMs ?: 0).apply()
        }

    /** Until when AI calls stay off after an availability failure (epoch ms; 0 = never set). */
    val aiBlockedUntil: Long get() = prefs.getLong(KEY_BLOCKED_UNTIL, 0)

    /** The breaker's end time while [model] is blocked at [now], else null. */
    fun breakerFor(model: String, now: Long = System.currentTimeMillis()): Long? {
        val until = aiBlockedUntil
        // A breaker stored without a model blocks every model. Otherwise it blocks only that
        // model, compared without case.
        val blocked = prefs.getString(KEY_BLOCKED_MODEL, "").orEmpty()
        // The end time must be strictly after now, so at exactly `until` the breaker is already
        // closed.
        return until.takeIf { it > now && (blocked.isEmpty() || blocked.equals(model, ignoreCase = true)) }
    }

    /** Opens the breaker for the failure's model, for as long as [AiBreaker.untilFor] says. */
    fun openBreaker(failure: AiFailure, now: Long) {
        // When AiBreaker gives no end time, any breaker already stored is left untouched.
        val until = AiBreaker.untilFor(failure, now) ?: return
        // Only one breaker is kept: opening one for a model replaces any other model's.
        prefs.edit().putLong(KEY_BLOCKED_UNTIL, until).putString(KEY_BLOCKED_MODEL, failure.model).apply()
    }

    /** Whether an unavailable model is retried on the fallback model without asking. */
    var aiFallbackAuto: Boolean
        get() = prefs.getBoolean(KEY_FALLBACK_AUTO, false)
        set(value) = prefs.edit().putBoolean(KEY_FALLBACK_AUTO, value).apply()

    /** The fallback model; blank turns the fallback off. */
    var aiFallbackModel: String
        get() = prefs.getString(KEY_FALLBACK_MODEL, null) ?: FallbackPolicy.DEFAULT_MODEL
        set(value) = prefs.edit().putString(KEY_FALLBACK_MODEL, value.trim()).apply()

    /**
     * There is no separate "enabled" flag. The fallback counts as on exactly when its model is
     * non-blank.
     */
    fun fallbackSettings(): FallbackSettings =
        FallbackSettings(enabled = aiFallbackModel.isNotBlank(), auto = aiFallbackAuto, model = aiFallbackModel)

    /** Counts an AI event ("fallback_used", "unavailable", "draft_processed"). */
    fun bumpAiCount(key: String) {
        // Each event has its own counter, stored under COUNT_PREFIX plus its name and starting
        // from 0.
        prefs.edit().putInt(COUNT_PREFIX + key, prefs.getInt(COUNT_PREFIX + key, 0) + 1).apply()
    }

    /** Opt-in for anonymous AI telemetry; off by default. */
    var telemetryEnabled: Boolean
        get() = prefs.getBoolean(KEY_TELEMETRY, false)
        set(value) = prefs.edit().putBoolean(KEY_TELEMETRY, value).apply()

    /** How reports go out: "gmail" (the Gmail API) or "mailapp" (the phone's mail app). */
    var emailMethod: String
        get() = prefs.getString(KEY_EMAIL_METHOD, null) ?: "mailapp"
        set(value) = prefs.edit().putString(KEY_EMAIL_METHOD, value).apply()

    /** The reporter's own details and which of them go into reports. */
    var reporterProfile: ReporterProfile
        get() = ReporterProfile(
            name = prefs.getString(KEY_NAME, null).orEmpty(),
            email = prefs.getString(KEY_EMAIL, null).orEmpty(),
            phone = prefs.getString(KEY_PHONE, null).orEmpty(),
            includeName = prefs.getBoolean(KEY_INCLUDE_NAME, false),
            includeEmail = prefs.getBoolean(KEY_INCLUDE_EMAIL, false),
            includePhone = prefs.getBoolean(KEY_INCLUDE_PHONE, false),
            includeCityState = prefs.getBoolean(KEY_INCLUDE_CITY_STATE, true),
            isAnonymous = prefs.getBoolean(KEY_ANONYMOUS, true),
        )
        set(value) = prefs.edit()
            .putString(KEY_NAME, value.name).putString(KEY_EMAIL, value.email).putString(KEY_PHONE, value.phone)
            .putBoolean(KEY_INCLUDE_NAME, value.includeName).putBoolean(KEY_INCLUDE_EMAIL, value.includeEmail)
            .putBoolean(KEY_INCLUDE_PHONE, value.includePhone).putBoolean(KEY_INCLUDE_CITY_STATE, value.includeCityState)
            .putBoolean(KEY_ANONYMOUS, value.isAnonymous)
            .apply()

    /** The last operator id hints synced from the server, as [IdHints.toJson] wrote them. */
    var idHintsJson: String?
        get() = prefs.getString(KEY_ID_HINTS, null)
        set(value) = prefs.edit().putString(KEY_ID_HINTS, value).apply()

    /** The old "lodge with the website" option, read once to migrate it. */
    val legacyLodgeWithWebsite: Boolean get() = prefs.getBoolean(KEY_LEGACY_LODGE, false)

    /** A random id for this install, made on first use. */
    val installId: String
        get() = prefs.getString(KEY_INSTALL, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALL, it).apply() }

    /**
     * Stays false until set; only this screen's callers decide when to set it.
     */
    var signInDeclined: Boolean
        get() = prefs.getBoolean(KEY_SIGN_IN_DECLINED, false)
        set(value) = prefs.edit().putBoolean(KEY_SIGN_IN_DECLINED, value).apply()

    /**
     * Stays false until set, so the permission is asked for only once when callers check it.
     */
    var askedNotificationPermission: Boolean
        get() = prefs.getBoolean(KEY_ASKED_NOTIFICATIONS, false)
        set(value) = prefs.edit().putBoolean(KEY_ASKED_NOTIFICATIONS, value).apply()

    companion object {
        // This model is used whenever none is stored, including right after install.
        const val DEFAULT_MODEL = "google/gemini-2.5-flash"
        private const val PREFS = "spc_secure"
        private const val KEY_OPENROUTER = "openrouter_key"
        private const val KEY_MODEL = "ai_model"
        private const val KEY_DISABLED = "key_disabled"
        private const val KEY_DISABLED_SINCE = "key_disabled_since"
        private const val KEY_BLOCKED_UNTIL = "ai_blocked_until"
        private const val KEY_BLOCKED_MODEL = "ai_blocked_model"
        private const val KEY_FALLBACK_AUTO = "ai_fallback_auto"
        private const val KEY_FALLBACK_MODEL = "ai_fallback_model"
        private const val COUNT_PREFIX = "ai_count_"
        private const val KEY_TELEMETRY = "telemetry_enabled"
        private const val KEY_ID_HINTS = "id_hints_json"
        private const val KEY_EMAIL_METHOD = "email_method"
        private const val KEY_NAME = "reporter_name"
        private const val KEY_EMAIL = "reporter_email"
        private const val KEY_PHONE = "reporter_phone"
        private const val KEY_INCLUDE_NAME = "reporter_include_name"
        private const val KEY_INCLUDE_EMAIL = "reporter_include_email"
        private const val KEY_INCLUDE_PHONE = "reporter_include_phone"
        private const val KEY_INCLUDE_CITY_STATE = "reporter_include_city_state"
        private const val KEY_ANONYMOUS = "reporter_anonymous"
        private const val KEY_LEGACY_LODGE = "lodge_with_website"
        private const val KEY_INSTALL = "install_id"
        private const val KEY_SIGN_IN_DECLINED = "sign_in_declined"
        private const val KEY_ASKED_NOTIFICATIONS = "asked_notification_permission"
    }
}
