package com.a42r.scooterparking.domain

import android.content.Context
import com.a42r.scooterparking.cloud.CloudPrefs
import com.a42r.scooterparking.cloud.CloudSync
import com.a42r.scooterparking.data.AppDatabase
import com.a42r.scooterparking.data.ReportDao

/** Process-wide holder of the app's services. */
class App private constructor(context: Context) {
    /**
     * The application context is held so the process-wide singleton never keeps an Activity alive.
     */
    val appContext: Context = context.applicationContext

    val photoStore = PhotoStore(appContext)
    val securePrefs = SecurePrefs(appContext)
    // Database is opened lazily on first access.
    val db: ReportDao by lazy { AppDatabase.get(appContext).reportDao() }
    val location = LocationProvider(appContext)
    val mail = MailSender(appContext)
    val staticMaps: StaticMapRenderer by lazy { StaticMapRenderer(appContext) }

    init {
        // Seed the hints from the cached copy.
        IdHints.synced = IdHints.fromJson(securePrefs.idHintsJson)
        // Migrate the legacy lodge-with-website option; failures never break startup.
        runCatching {
            CloudPrefs(appContext).migrateRecordOption(
                securePrefs.legacyLodgeWithWebsite,
                System.currentTimeMillis(),
            )
        }
        // Sync starts after the record option migration, so it sees the migrated setting.
        CloudSync.start(appContext)
        // Background setup; failures never break startup.
        runCatching {
            DraftNotifier.ensureChannel(appContext)
            AiDrafts.ensureScheduled(appContext)
            PhotoRetention.schedule(appContext)
            SavedLaterNotifier.refreshAsync(appContext)
        }
    }

    fun analyzer(model: String? = null): DeviceAnalyzer {
        // Without a key the stub analyzer is returned, whatever model is asked for.
        if (securePrefs.openRouterKey.isNullOrBlank()) return StubAnalyzer()
        val chosenModel = model ?: securePrefs.aiModel
        return OpenRouterAnalyzer(
            photoStore = photoStore,
            model = chosenModel,
            keyProvider = { securePrefs.openRouterKey },
            // Tried only while the key is enabled and this model's breaker is closed.
            idPassAllowed = { securePrefs.keyDisabled == null && securePrefs.breakerFor(chosenModel) == null },
        )
    }

    /** Fetches the operator id hints and stores them in the cache and in [IdHints]. */
    suspend fun syncIdHints() {
        // null keeps the cached hints.
        SiteApi().operatorIdHints()?.let {
            securePrefs.idHintsJson = IdHints.toJson(it)
            IdHints.synced = it
        }
    }

    companion object {
        @Volatile private var instance: App? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * under the lock stops two threads each building an App.
         */
        fun init(context: Context): App = instance ?: synchronized(this) {
            instance ?: App(context).also { instance = it }
        }

        /**
         * Throws IllegalStateException when init has not run yet.
         */
        fun get(): App = instance ?: error("App.init not called")
    }
}
