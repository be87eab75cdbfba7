/*
 * Reads the device ID in a second model pass over photo crops and returns a copy of the analysis
 * with the findings merged in. idPass checks the gates and picks candidate photo indices.
 * runIdPass then makes two calls. The first locates ID boxes on the encoded candidate crops. The
 * second reads the ID from rotated crops of the regions chosen from those boxes. IdPass.decide
 * then keeps, confirms or replaces the current ID. Each rawContent update is rebuilt from the
 * original analysis's rawContent, so later embeds replace earlier ones instead of stacking.
 */
package com.a42r.scooterparking.domain

import com.a42r.scooterparking.domain.OpenRouterAnalyzer.Call
import com.a42r.scooterparking.domain.OpenRouterAnalyzer.Companion.embedIdPass
import com.a42r.scooterparking.domain.OpenRouterAnalyzer.Companion.embedIdRead
import com.a42r.scooterparking.domain.OpenRouterAnalyzer.Companion.withIdPhoto
import com.a42r.scooterparking.domain.OpenRouterAnalyzer.Companion.withIdRead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Second pass that reads the device ID from close-up crops of the photos.
 *
 * Runs only when the first pass came from the AI without a failure, has not
 * done this pass yet, a key is set and the pass is allowed; otherwise the
 * analysis is returned unchanged.
 */
internal suspend fun OpenRouterAnalyzer.idPass(
    analysis: Analysis,
    photos: List<File>,
): Analysis =
    withContext(Dispatchers.IO) {
        // Because runIdPass always sets idPassDone, a second call on its result returns at once.
        if (analysis.idPassDone || !analysis.fromAi || analysis.failure != null) return@withContext analysis
        val key = keyProvider().orEmpty()
        // An exception from idPassAllowed counts as not allowed, so the analysis comes back
        // unchanged.
        if (key.isBlank() || !runCatching { idPassAllowed() }.getOrDefault(false)) return@withContext analysis

        // Candidate indices must stay below both the photo count and MAX_CANDIDATES, so
        // photos[...] lookups later stay in range.
        val limit = minOf(photos.size, PhotoSelection.MAX_CANDIDATES)
        val coach = analysis.coach
        val idPhotos = coach?.photos.orEmpty().filter { it.view == PhotoView.ID_CLOSEUP }.map { it.index }.toSet()
        val deviceLocations =
            coach?.photos.orEmpty().filter { it.view == PhotoView.DEVICE_LOCATION }.map { it.index }.toSet()
        val fromAssessment = IdReader.locateCandidates(limit, analysis.photoAssessments, idPhotos, deviceLocations)
        // Fallback when the assessments name no candidates: the two lowest existing idBox keys
        // below limit. For example, keys {4, 1, 7} with limit 5 give [1, 4].
        val candidates = fromAssessment.ifEmpty { analysis.idBoxes.keys.filter { it < limit }.sorted().take(2) }
        runIdPass(analysis, key, candidates, photos, limit, idPhotos)
    }

private suspend fun OpenRouterAnalyzer.runIdPass(
    analysis: Analysis,
    key: String,
    candidates: List<Int>,
    photos: List<File>,
    limit: Int,
    idPhotos: Set<Int>,
): Analysis {
    // The pass marks itself done even when it has nothing to add.
    var result =
        analysis.copy(
            idPassDone = true,
            rawContent = embedIdPass(analysis.rawContent, emptyMap(), null),
        )
    // With no candidates, the result is only marked done, with an empty ID-pass record embedded.
    if (candidates.isNotEmpty()) {
        val checkMode =
            IdPass.checkMode(
                analysis.deviceId,
                analysis.deviceIdConfidence,
            )
        val hints = hints()
        val operatorHint = IdHints.forOperator(hints, analysis.brand)
        val sentence = IdReader.hintSentence(operatorHint, hints)
        // Each entry pairs a photo index with its encoded image. If nothing encodes, no call is
        // made.
        val crops = encoded(photos, candidates)
        if (crops.isNotEmpty()) {
            val prompt = IdReader.locatePrompt(sentence)
            val call = call(key, body(prompt, crops.map { it.second }))
            val ok = call as? Call.Ok
            if (ok != null) {
                // A reply without a JSON object, or a failed call, leaves no new boxes. The crop
                // count is passed so box positions are read against the images sent.
                val flagged = IdReader.firstJsonObject(ok.content)?.let { IdReader.idBoxes(it, crops.size) }.orEmpty()
                // Boxes come back per sent image; map them to photo indices.
                val expanded = flagged.entries.associate { (crop, box) -> crops[crop].first to box }
                // On a shared photo index, the boxes just found replace the earlier ones.
                val merged = analysis.idBoxes + expanded
                result =
                    result.copy(
                        idBoxes = merged,
                        rawContent = embedIdPass(analysis.rawContent, expanded, null),
                    )
                // checkMode, taken from the current ID and its confidence, steers which new and
                // earlier boxes become regions.
                val regions =
                    IdPass.regions(expanded, analysis.idBoxes, analysis.photoAssessments, limit, idPhotos, checkMode)
                if (regions.isNotEmpty()) {
                    val keptRegions = mutableListOf<IdReader.Region>()
                    val images = mutableListOf<String>()
                    // One image per rotation for each region whose crops all came back.
                    for (region in regions) {
                        val turns = runCatching { photoStore.idCrops(photos[region.photo], region.box) }.getOrNull()
                        // A region is kept only if every rotation's crop came back. This keeps
                        // images in equal consecutive blocks per region, which the reply's image
                        // number is mapped back through.
                        if (turns != null && turns.size == IdReader.ROTATIONS.size) {
                            keptRegions.add(region)
                            images.addAll(turns)
                        }
                    }
                    if (keptRegions.isNotEmpty()) {
                        val reading = call(key, body(IdReader.idPrompt(sentence), images))
                        val readOk = reading as? Call.Ok
                        if (readOk != null) {
                            val reply = IdReader.parseIdReply(readOk.content)
                            // regionOfImage turns the reply's image reference into a position
                            // within keptRegions, given how many regions were sent.
                            val from = keptRegions[IdReader.regionOfImage(reply?.photo, keptRegions.size)]
                            val decision =
                                IdPass.decide(
                                    analysis.deviceId,
                                    analysis.deviceIdConfidence,
                                    reply,
                                    from.photo,
                                    operatorHint?.format,
                                )
                            // Keep leaves the result as it stood after the box step, with idBoxes
                            // merged.
                            when (decision) {
                                IdPass.Decision.Keep -> Unit

                                is IdPass.Decision.Confirm -> {
                                    result = withIdPhoto(result, decision.photo)
                                    result =
                                        result.copy(
                                            rawContent = embedIdPass(analysis.rawContent, expanded, decision.photo),
                                        )
                                }

                                is IdPass.Decision.Replace -> {
                                    // Replace stores the new read tagged "id_reader" and embeds
                                    // both the pass record and the read into rawContent.
                                    result = withIdRead(result, decision.read, decision.photo, "id_reader")
                                    result =
                                        result.copy(
                                            rawContent =
                                                embedIdRead(
                                                    embedIdPass(analysis.rawContent, expanded, decision.photo),
                                                    decision.read,
                                                    decision.photo,
                                                    "id_reader",
                                                ),
                                        )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Every path returns a copy marked done. The input analysis is never modified.
    return result
}
