package com.a42r.scooterparking.domain

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.a42r.scooterparking.data.AppDatabase
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * Deletes a report's original photos once the report is older than two days and
 * all reports of its incident have left.
 *
 * Der Entscheid "was darf weg" lebt in [OriginalsPurge]; dieser Runner ist die
 * Disk-/DB-Huelle.
 *
 *  * Fehlen Send-Kopien unter `send/`, re-derivieren wir sie aus den Originalen
 *    und planen danach neu.
 */
object PhotoRetention {

    /**
     * Unique work name; with KEEP, repeated schedule calls leave the existing periodic request in
     * place.
     */
    private const val WORK = "photo-retention"

    /**
     * Bereinigt fällige Reports; liefert die Anzahl bereinigter Reports.
     */
    suspend fun purgeSentOriginals(context: Context, nowMs: Long = System.currentTimeMillis()): Int {
        val app = context.applicationContext
        val dao = AppDatabase.get(app).reportDao()
        val store = PhotoStore(app)
        // Canonical so the parent comparison below matches despite symlinks or relative segments.
        val photosRoot = store.photosRoot.canonicalFile
        var cleaned = 0
        // Kandidaten älter als zwei Tage
        for (r in dao.originalsPurgeCandidates(nowMs - OriginalsPurge.AFTER_MS)) {
            // Inzident-Sperre: erst bereinigen, wenn alle Reports des Vorgangs abgegangen sind.
            if (r.incidentRef.isNotBlank()) {
                // Sibling reports of the same incident, excluding this report itself.
                val siblings = dao.siblings(r.incidentRef, r.id)
                if (!SiblingPhotos.allLeft(siblings)) continue
            }

            // Unparseable photo JSON yields an empty list, which then takes the no-valid-directory
            // path below.
            val originals = runCatching {
                val a = JSONArray(r.photosJson)
                (0 until a.length()).map { File(a.getString(it)) }
            }.getOrDefault(emptyList())

            // Report-Verzeichnis der Originale (liegt das Foto in send/, dessen Elternordner);
            // nur direkt unter photosRoot zulässig.
            val rootDir = originals.firstOrNull()?.let { PhotoStore.reportDirOf(it) }
                ?.canonicalFile

            // Guard: only a directory that is a direct child of photosRoot may have files deleted,
            // so a bad stored path cannot reach outside it.
            if (rootDir == null || !rootDir.isDirectory || rootDir.parentFile != photosRoot) {
                // Kein gültiges Report-Verzeichnis: nur als purged markieren, Fotoliste unverändert.
                dao.setOriginalsPurged(r.id, r.photosJson, nowMs)
                // Marked purged anyway, so this report is not reconsidered on every run.
                continue
            }

            // Canonical so originals compare equal to the canonical files from sentFiles.
            val origs = originals.map { it.canonicalFile }

            // Fehlende Send-Kopien aus den Originalen neu erzeugen, danach mit dem
            // tatsächlichen Dateisystem neu planen.
            var plan = OriginalsPurge.plan(rootDir, origs, sentFiles(rootDir))
            if (plan.missingSendCopies.isNotEmpty()) {
                // A failed copy is ignored; the second plan sees the real file system and decides
                // again.
                runCatching {
                    store.makeSendCopies(rootDir.name, plan.missingSendCopies.filter { it.isFile })
                }
                plan = OriginalsPurge.plan(rootDir, origs, sentFiles(rootDir))
            }

            for (f in plan.delete) {
                // Deletion failures are ignored; the stored list is still rewritten from keep.
                runCatching { f.delete() }
            }

            // leere Unterverzeichnisse aufräumen
            rootDir.listFiles { f -> f.isDirectory }?.forEach { d ->
                if (d.list()?.isEmpty() != false) d.delete()
            }

            // verbleibende Dateien als neue Fotoliste speichern
            val remaining = JSONArray().apply { plan.keep.forEach { put(it.absolutePath) } }.toString()
            // Stores only the kept paths, e.g. three originals with two deleted leaves one entry.
            dao.setOriginalsPurged(r.id, remaining, nowMs)
            cleaned++
        }
        // Counts only reports whose directory was actually processed, not those merely marked.
        return cleaned
    }

    /** Alle Dateien unter [rootDir], kanonisch. */
    private fun sentFiles(rootDir: File): Set<File> =
        rootDir.walkTopDown().filter { it.isFile }.map { it.canonicalFile }.toSet()

    fun schedule(context: Context) {
        // Repeats about once a day; WorkManager may defer the exact time.
        val request = PeriodicWorkRequest.Builder(PhotoRetentionWorker::class.java, 1, TimeUnit.DAYS).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP, request,
        )
    }
}
