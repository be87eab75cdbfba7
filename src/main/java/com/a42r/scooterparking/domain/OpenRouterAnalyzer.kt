package com.a42r.scooterparking.domain

import com.a42r.scooterparking.BuildConfig
import com.a42r.scooterparking.data.Violation
import com.a42r.scooterparking.data.ViolationType
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Vision analysis through OpenRouter's chat-completions API, using the key the user enters.
 *
 * Beyond classification it also builds the **photo plan**: rank the gathered photos, recommend
 * which ones to submit with the report, and say which evidence (wide shot / device close-up /
 * operator logo + ID) is still missing — with a coaching line for the next capture.
 */
class OpenRouterAnalyzer(
    internal val photoStore: PhotoStore,
    private val model: String = "google/gemini-2.5-flash",
    internal val keyProvider: () -> String?,
    private val endpoint: String = "${BuildConfig.OPENROUTER_BASE_URL}/chat/completions",
    /** The operator catalogue for the ID format hints. */
    internal val hints: () -> List<IdHint> = { IdHints.current() },
    /** Whether the identification pass may run. */
    internal val idPassAllowed: () -> Boolean = { true }
) : DeviceAnalyzer {

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    override val available: Boolean get() = !keyProvider().isNullOrBlank()

    override suspend fun analyze(photos: List<File>, fix: Fix?, place: Place?): Analysis {
        val analysed = analyzeMain(photos, fix, place)
        // The ID pass runs only on a successful AI analysis, so a failure or an offline result is
        // passed on untouched.
        if (!analysed.fromAi || analysed.failure != null) return analysed
        return idPass(photos, analysed)
    }

    /**
     * The one-model-call analysis: operator, devices, violations, privacy findings, photo plan
     * and next shot. The identification pass is the separate [idPass].
     *
     * [place], when given, adds its text line as location context; exact coordinates are never
     * sent, and a null [place] simply omits location context.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "ReturnCount")
    override suspend fun analyzeMain(photos: List<File>, fix: Fix?, place: Place?): Analysis = withContext(Dispatchers.IO) {
        val key = keyProvider().orEmpty()
        // Without a key the analysis is the empty default, so callers get a non-AI result instead
        // of an error.
        if (key.isBlank()) return@withContext Analysis()
        val prompt = buildString {
            append("You analyze photos of a discarded or badly parked shared e-scooter or e-bike for a report to its operator. ")
            append("The reporter is asked for: (1) a wide shot showing where it is and its impact on people using the path, ")
            append("(2) the device where it's parked, (3) a close-up of the operator logo and the vehicle ID number. ")
            append("Respond with STRICT JSON only, schema: ")
            append("{\"brand\": string|null, \"brandConfidence\": 0..1, \"deviceId\": string|null, \"deviceIdConfidence\": 0..1, ")
            append("\"violations\": [{\"type\": one of BLOCKING_PATH|BLOCKING_DOOR_OR_RAMP|IN_ROADWAY|IN_MEDIAN_OR_GRASS|IN_BIKE_LANE|DUMPED_OR_DOWN|DAMAGED_OR_ABANDONED|IN_WATER|DANGEROUS_HAZARD|OTHER, \"confidence\": 0..1, \"note\": short evidence}], ")
            append("\"urgent\": boolean, \"urgentConfidence\": 0..1, \"urgentReason\": string, ")
            append("\"missingViews\": [zero or more of WIDE_CONTEXT|DEVICE_LOCATION|ID_CLOSEUP], ")
            append("\"retakeAdvice\": string, \"notes\": string}. ")
            append("brand = the operator (e.g. Lime, Neuron, Beam, Bird, Voi, Tier/Dott, Spin) from logos/colours; null if not identifiable. ")
            append("deviceId = the vehicle number printed on the stem, deck or QR plate, exactly as printed; null if not legible — never guess. ")
            append("urgent = true only if the position is extremely dangerous: e.g. lying across a footpath or road where people or riders could trip or collide, ")
            append("blocking a crossing, ramp or doorway, in traffic, or at night/low visibility; urgentReason = one short sentence. ")
            append("missingViews = recommended shots the photos do not show. retakeAdvice = one short instruction if the operator or ID can't be read ")
            append("(e.g. 'Photograph the number on the stem from closer'), else empty. ")
            append(DEVICES_PROMPT)
            // Privacy findings per photo.
            append("Also include \"photos\": an array with one entry per photo, in the order given: ")
            append("{\"index\": photo number starting at 1, \"privacy\": [{\"type\": \"face\"|\"license_plate\"|\"other_pii\", \"box_2d\": [ymin, xmin, ymax, xmax], \"confidence\": 0..1}]}. ")
            append("privacy lists every recognisable human face, every readable car or motorbike number plate, and other personal information ")
            append("(a house or unit number on private property, a name badge, a readable name, phone number or address) visible in that photo. ")
            append("Never flag the shared scooter's or e-bike's own vehicle ID, fleet number, QR code, operator logo or its plate — those identify the hired vehicle, not a person. ")
            append("The number printed on the scooter's deck, stem, mudguard or battery, or on a sticker or plate attached to it, is the vehicle ID — never a number plate: ")
            append("shared scooters and e-bikes have no car-style number plates. Only people's faces, car or motorbike number plates and other personal data count. ")
            append("box_2d encloses the whole face / plate / text: ")
            append("\"box_2d\" = [ymin, xmin, ymax, xmax]: integers 0 to 1000, normalised to the photo's height (y) and width (x), with 0,0 the top-left corner - y first. ")
            append("Example: a box from 38% to 61% across and 33% to 48% down is \"box_2d\": [330, 380, 480, 610]. ")
            append("Use an empty array when there is none. Only detect and locate: never identify, name or describe anyone. ")
            // The photo plan.
            append(SELECTION_PROMPT)
            append(COACH_PROMPT)
            // Where the vehicle ID sits in each photo.
            append("In each \"photos\" entry also include \"id_box_2d\": [ymin, xmin, ymax, xmax] around where the vehicle ID number is printed in that photo ")
            append("(even if it is too small, rotated or curved to read), or null if no ID is visible. ")
            append("\"box_2d\" = [ymin, xmin, ymax, xmax]: integers 0 to 1000, normalised to the photo's height (y) and width (x), with 0,0 the top-left corner - y first. ")
            append("Example: a box from 38% to 61% across and 33% to 48% down is \"box_2d\": [330, 380, 480, 610]. ")
            append(IdReader.operatorHintsSentence(hints()))
            place?.line()?.let { append("Location context: $it. ") }
        }
        val contentParts = JSONArray().put(JSONObject().put("type", "text").put("text", prompt))
        // At most 12 photos are sent; parseContent is told the same capped count so 1-based
        // indexes above 12 are dropped.
        val sent = photos.take(PhotoSelection.MAX_CANDIDATES)
        // Fewer photos go up at full size, many go smaller.
        val dim = imageDim(sent.size)
        // A photo that cannot be encoded is skipped, which shifts the model's numbering relative
        // to the file list.
        sent.forEach { file ->
            photoStore.base64Jpeg(file, dim, if (dim >= PhotoSelection.AI_MAX_DIM) PhotoSelection.AI_JPEG_QUALITY else 70)?.let { b64 ->
                contentParts.put(
                    JSONObject().put("type", "image_url")
                        .put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$b64"))
                )
            }
        }
        val body = JSONObject()
            .put("model", model)
            .put("temperature", 0.1)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", contentParts)))
        when (val call = call(key, body)) {
            is Call.Fail -> Analysis(
                notes = "AI analysis failed (${call.failure.summary}); details entered by reporter.",
                failure = call.failure
            )
            is Call.Ok -> parseContent(
                call.content, photos.size.coerceAtMost(PhotoSelection.MAX_CANDIDATES), hints()
            )?.copy(rawContent = call.content, modelUsed = call.modelUsed) ?: Analysis(
                notes = "AI response unreadable; details entered by reporter.",
                failure = AiFailure(
                    AiFailureKind.BAD_REPLY, 200, message = "reply not in the expected format", model = call.modelUsed
                ),
                modelUsed = call.modelUsed
            )
        }
    }

    /** The outcome of one model call: the reply text and the model that answered, or a failure. */
    internal sealed class Call {
        data class Fail(val failure: AiFailure) : Call()
        data class Ok(val content: String, val modelUsed: String) : Call()
    }

    /**
     * One HTTP round-trip, with the served model read from the body so the report credits the
     * model that answered, not the one asked.
     */
    internal fun call(key: String, body: JSONObject): Call {
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $key")
            .header("X-Title", "Scooter Parking Crimes")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val hdr: (String) -> String? = response.headers::get
                val text = response.body?.string().orEmpty()
                // A non-2xx status is classified before the body is parsed, so error bodies never
                // reach the JSON reading below.
                if (!response.isSuccessful) return Call.Fail(
                    AiErrorClassifier.classifyHttp(response.code, hdr, text, model, System.currentTimeMillis())
                )
                // An HTTP 200 body can still carry an error instead of choices.
                AiErrorClassifier.classifyOkBody(text, model)?.let { return Call.Fail(it) }
                val json = JSONObject(text)
                // Missing choices or content throws JSONException, which is reported as an
                // unreadable response.
                val content = json.getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content")
                // The served model is read from the body; when it is absent the requested model is
                // credited.
                Call.Ok(content, AiErrorClassifier.answeredModel(text) ?: model)
            }
        } catch (e: IOException) {
            Call.Fail(AiErrorClassifier.classifyException(e, model))
        } catch (e: JSONException) {
            Call.Fail(AiFailure(AiFailureKind.BAD_REPLY, 200, message = "unreadable response", model = model))
        }
    }

    /** The identification pass: locates the vehicle ID across the photos and adds the found boxes to [a]. */
    override suspend fun idPass(photos: List<File>, a: Analysis): Analysis = withContext(Dispatchers.IO) {
        val key = keyProvider().orEmpty()
        // The pass is skipped entirely without a key, when disallowed, or with no photos,
        // returning the analysis as given.
        if (key.isBlank() || !idPassAllowed() || photos.isEmpty()) return@withContext a
        val catalogue = hints()
        val sentence = IdReader.hintSentence(IdHints.forOperator(catalogue, a.brand), catalogue)
        val images = encoded(photos, photos.indices.toList())
        // If no photo could be encoded there is nothing to send, and idPassDone stays unset.
        if (images.isEmpty()) return@withContext a
        // A failed locate call keeps the analysis without marking the pass as run, so it can be
        // tried again.
        when (val m = call(key, body(IdReader.locatePrompt(sentence, true), images.map { it.second }))) {
            is Call.Fail -> a
            is Call.Ok -> {
                // Boxes come back per sent image; map them onto the original photo indexes.
                val located = IdReader.firstJsonObject(m.content)
                    ?.let { IdReader.idBoxes(it, images.size) }
                    ?.mapNotNull { (i, box) -> images.getOrNull(i)?.let { it.first to box } }
                    ?.toMap()
                    .orEmpty()
                // Newly located boxes replace earlier ones for the same photo index and keep the
                // rest.
                a.copy(idPassDone = true, idBoxes = a.idBoxes + located)
            }
        }
    }

    /**
     * Finds the vehicle ID in one photo: locates it, crops around the found region (or the whole
     * photo when nothing was located) and reads it.
     */
    override suspend fun findId(
        photo: File,
        operator: String?
    ): IdFind = withContext(Dispatchers.IO) {
        val key = keyProvider().orEmpty()
        if (key.isBlank()) return@withContext IdFind(IdRead.Unavailable, null)
        val catalogue = hints()
        val hint = IdHints.forOperator(catalogue, operator)
        val sentence = IdReader.hintSentence(hint, catalogue)
        // 1) Locate: one small call asks where the ID is.
        val b64 = photoStore.base64Jpeg(photo, PhotoSelection.AI_MAX_DIM, PhotoSelection.AI_JPEG_QUALITY)
            ?: return@withContext IdFind(
                IdRead.Failed(
                    AiFailure(AiFailureKind.BAD_REPLY, null, message = "couldn't read the photo", model = model)
                ),
                null
            )
        // The locate call sends a single 1024 px image, so box index 0 is the only one read back.
        val locate = call(key, body(IdReader.locatePrompt(sentence, true), listOf(b64)))
        // A failed locate call ends the search; a reply without a box falls through to the
        // whole-photo crop.
        val boxes: NormBox? = when (locate) {
            is Call.Fail -> return@withContext IdFind(IdRead.Failed(locate.failure), null)
            is Call.Ok -> IdReader.firstJsonObject(locate.content)?.let { IdReader.idBoxes(it, 1)[0] }
        }
        // 2) Crop the found region and read it. If no box was found or it can't be cropped,
        //    crop the whole photo.
        val boxCrops = boxes?.let { b -> runCatching { photoStore.idCrops(photo, b) }.getOrNull() }
        val crops = boxCrops
            ?: runCatching { photoStore.idCrops(photo, IdReader.FULL) }.getOrNull()
            ?: return@withContext IdFind(
                IdRead.Failed(
                    AiFailure(AiFailureKind.BAD_REPLY, null, message = "couldn't read the photo", model = model)
                ),
                boxes
            )
        // The chosen box is only worth surfacing if the read actually searched its crop.
        val box = if (!boxCrops.isNullOrEmpty()) boxes else null
        val read: IdRead = when (val m = call(key, body(IdReader.idPrompt(sentence, true), crops))) {
            is Call.Fail -> IdRead.Failed(m.failure)
            is Call.Ok -> {
                val reply = IdReader.parseIdReply(m.content)
                val v = reply?.vehicleId
                // A reply that parses but holds no vehicle ID is NotRead, distinct from a failed
                // call.
                if (reply == null || v == null) IdRead.NotRead
                else IdRead.Read(IdReader.validateId(v, reply.confidence, hint?.format))
            }
        }
        IdFind(read, box)
    }

    /**
     * A targeted re-read of a given box. Returns only what the model actually read, or
     * [IdRead.NotRead].
     */
    override suspend fun readId(photo: File, box: NormBox, operator: String?): IdRead = withContext(Dispatchers.IO) {
        val key = keyProvider().orEmpty()
        if (key.isBlank()) return@withContext IdRead.Unavailable
        // A crop that throws is reported as a failed read with no HTTP code.
        val crops = runCatching { photoStore.idCrops(photo, box) }.getOrNull()
            ?: return@withContext IdRead.Failed(
                AiFailure(AiFailureKind.BAD_REPLY, null, message = "couldn't read the photo", model = model)
            )
        val catalogue = hints()
        val hint = IdHints.forOperator(catalogue, operator)
        // Unlike findId, this prompt uses idPrompt's default second argument.
        val prompt = IdReader.idPrompt(IdReader.hintSentence(hint, catalogue))
        when (val m = call(key, body(prompt, crops))) {
            is Call.Fail -> IdRead.Failed(m.failure)
            is Call.Ok -> {
                val reply = IdReader.parseIdReply(m.content)
                val v = reply?.vehicleId
                if (reply == null || v == null) IdRead.NotRead
                else IdRead.Read(IdReader.validateId(v, reply.confidence, hint?.format))
            }
        }
    }

    internal fun body(prompt: String, images: List<String>): JSONObject {
        val parts = JSONArray().put(JSONObject().put("type", "text").put("text", prompt))
        images.forEach { b64 ->
            parts.put(
                JSONObject().put("type", "image_url")
                    .put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$b64"))
            )
        }
        return JSONObject()
            .put("model", model)
            .put("temperature", 0.1)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", parts)))
    }

    /** JPEG base64 for the chosen *photo indexes*, paired with their index. */
    internal fun encoded(photos: List<File>, indexes: List<Int>): List<Pair<Int, String>> =
        indexes.mapNotNull { i ->
            val file = photos.getOrNull(i) ?: return@mapNotNull null
            // Photos that cannot be encoded are dropped, so each pair keeps the original index for
            // mapping results back.
            photoStore.base64Jpeg(file, PhotoSelection.AI_MAX_DIM, PhotoSelection.AI_JPEG_QUALITY)?.let { i to it }
        }

    companion object {
        /** How many photos go up at full size; beyond this they are sent smaller. */
        const val FULL_SIZE_PHOTOS = 6

        /** Image edge in px for the vision call: full-size while few photos are sent, smaller once many go together. */
        fun imageDim(n: Int) = if (n <= FULL_SIZE_PHOTOS) PhotoSelection.AI_MAX_DIM else 768

        /** The multi-device rule: ONE entry per physical vehicle. */
        const val DEVICES_PROMPT =
            "The photos may show several shared e-scooters or e-bikes. Also include \"devices\": an array " +
                "with one entry per physical shared-scheme e-scooter or e-bike that is badly parked, dumped " +
                "or causing a problem, most prominent first, at most 10, each {\"brand\": string|null, " +
                "\"brandConfidence\": 0..1, \"kind\": one of SCOOTER|EBIKE|OTHER, \"deviceId\": string|null, " +
                "\"deviceIdConfidence\": 0..1, \"photo\": the photo number (starting at 1) where it is clearest, " +
                "\"box_2d\": [ymin, xmin, ymax, xmax] around the device in that photo (integers 0-1000, y first), " +
                "\"parkedBadly\": boolean, \"violations\": [same form as above] only when this device's problems differ from the others', " +
                "\"description\": a few words to find it on site, e.g. 'green scooter on its side, left of the bench'}; " +
                "and \"moreDevices\": how many more badly parked shared devices are visible beyond those listed (0 if none). " +
                "The same device seen in several photos is ONE entry; an ID close-up belongs to the device it is on, never an extra entry. " +
                "The photos usually show the SAME SINGLE device from different angles (a wide shot of the context, the device itself, " +
                "a close-up of its logo and ID): count a device as separate only when it is visibly a different vehicle (a different " +
                "vehicle ID, or clearly two vehicles in the same photo). When unsure, list ONE device. " +
                "Include devices whose ID can't be read (deviceId null) — never guess an ID. " +
                "Ignore privately owned bikes and scooters (no operator branding). " +
                "parkedBadly = false for shared devices parked properly nearby. " +
                "The top-level brand and deviceId describe the first device. "

        /** The photo assessment half of the photo plan: which photos go to the operator. */
        const val SELECTION_PROMPT =
            "Photos are numbered from 1 in the order given; several may be similar shots. " +
                "Each \"photos\" entry also has \"useful_for\": zero or more of \"wide context\"|\"device id\"|\"operator logo\"|\"obstruction\", " +
                "\"quality\": 0..1 (sharpness, framing, legibility) and \"recommended\": boolean. " +
                "Also include \"recommended_photos\": the 1-based numbers of the 3 or 4 photos that best represent the situation for the operator: " +
                "one wide shot showing the obstruction, one showing the operator logo, one with a readable vehicle ID, " +
                "plus one more only if it adds something; of near-duplicates pick the sharpest. " +
                "Read brand and deviceId from ANY photo, including ones you don't recommend. "

        /** The coaching half of the photo plan: what to shoot next. */
        const val COACH_PROMPT =
            "You also coach the reporter while they take the photos. A good report has WIDE_CONTEXT (a wide shot showing " +
                "where it is and its impact on people using the path), DEVICE_LOCATION (the device itself where it is parked) " +
                "and ID_CLOSEUP (a close-up where the operator logo AND the vehicle ID number are clearly readable). " +
                "Each \"photos\" entry also has \"view\": WIDE_CONTEXT|DEVICE_LOCATION|ID_CLOSEUP|null, \"usable\": boolean " +
                "and \"issue\": short string or \"\" (e.g. \"blurry\", \"ID number cut off\"). " +
                "Also include \"covered\": [views shown], \"missing\": [views not shown], \"operatorVisible\": boolean, " +
                "\"deviceIdReadable\": boolean, \"nextShot\": one short friendly instruction for the single most useful next photo " +
                "(e.g. \"The number on the stem is blurry — move closer and photograph it straight on\"), or \"\" if nothing more is needed, " +
                "and \"ready\": boolean (true when the photos together show the context, the device, and a readable operator + ID; " +
                "ready may also be true if the ID genuinely isn't visible on this device but everything else is covered). "

        /** Parses a model reply into an [Analysis], or null when it holds no usable JSON. */
        fun parseContent(
            content: String,
            nPhotos: Int,
            hints: List<IdHint> = IdHints.current()
        ): Analysis? {
            val obj = IdReader.firstJsonObject(content) ?: return null
            // Any exception while reading fields makes the whole reply count as unreadable.
            val ai = try {
                fromJson(obj, nPhotos)
            } catch (e: Exception) {
                return null
            }
            // Stored id_pass and id_reader blocks are applied after the base analysis, so they
            // override the model's own ID.
            return checkIds(baseAnalysis(ai, nPhotos), obj, hints, nPhotos)
        }

        private fun baseAnalysis(ai: AiAnalysis, nPhotos: Int): Analysis {
            val devicesList = ai.devices.devices
            val first = devicesList.firstOrNull()
            // When the reply lists devices, brand and ID are the first device's; the top-level
            // fields are used only without a devices array. A "null" string is no value.
            val listedDevices = first != null || ai.devicesListed
            val moreDevices = ai.devices.moreDevices
            // With devices listed and no first device, brand and ID stay null and confidences fall
            // back to 0 below, rather than using the top-level fields.
            val mainBrand = if (listedDevices) first?.brand
                else ai.brand.takeUnless { it.isNullOrBlank() || it.equals("null", true) }
            val mainBrandConf = if (listedDevices) first?.brandConfidence
                else ai.brandConfidence.coerceIn(0f, 1f)
            val mainId = if (listedDevices) first?.deviceId
                else ai.deviceId.takeUnless { it.isNullOrBlank() || it.equals("null", true) }
            val mainIdConf = if (listedDevices) first?.deviceIdConfidence
                else ai.deviceIdConfidence.coerceIn(0f, 1f)
            return Analysis(
                brand = mainBrand,
                brandConfidence = mainBrandConf ?: 0f,
                deviceId = mainId,
                deviceIdConfidence = mainIdConf ?: 0f,
                devices = devicesList,
                moreDevices = moreDevices,
                violations = ai.violations.mapNotNull { v ->
                    val type = try {
                        // Unknown violation types are dropped instead of failing the whole reply.
                        ViolationType.valueOf(v.type)
                    } catch (e: Exception) {
                        null
                    }
                    type?.let { Violation(it, v.confidence.coerceIn(0f, 1f), v.note) }
                },
                notes = ai.notes,
                urgent = ai.urgent,
                urgentConfidence = ai.urgentConfidence.coerceIn(0f, 1f),
                urgentReason = ai.urgentReason,
                missingViews = ai.missingViews.mapNotNull { runCatching { PhotoView.valueOf(it) }.getOrNull() }.toSet(),
                retakeAdvice = ai.retakeAdvice,
                fromAi = true,
                photoPrivacy = ai.photoPrivacy,
                photoAssessments = ai.photoAssessments,
                recommendedPhotos = PhotoSelection.recommendedIndexes(
                    ai.recommendedPhotos, ai.photoAssessments, nPhotos
                ),
                coach = ai.coach,
                idBoxes = ai.idBoxes
            )
        }

        /**
         * Validate the model's ID reads against the operator catalogue and apply any stored
         * `id_pass` / `id_reader` blocks.
         */
        internal fun checkIds(a: Analysis, obj: JSONObject, hints: List<IdHint>, nPhotos: Int): Analysis {
            fun fmt(brand: String?) = IdHints.forOperator(hints, brand)?.format
            // Every device's ID is checked against its operator's format, like the main one.
            val validatedDevices = a.devices.map { dev ->
                if (dev.deviceId == null) dev
                else {
                    val v = fmt(dev.brand)?.let {
                        IdReader.validateId(dev.deviceId, dev.deviceIdConfidence, it)
                    } ?: return@map dev // unknown operator: keep the raw read
                    dev.copy(deviceId = v.id, deviceIdConfidence = v.confidence)
                }
            }
            var out = a.copy(devices = validatedDevices)
            // The main ID keeps its validation status in idFormat; per-device reads carry no
            // status.
            a.deviceId?.let {
                val v = IdReader.validateId(it, a.deviceIdConfidence, fmt(a.brand))
                out = out.copy(deviceId = v.id, deviceIdConfidence = v.confidence, idFormat = v.status)
            }
            // A stored id_pass block: its located boxes and the photo carrying the ID.
            obj.optJSONObject("id_pass")?.let { idPassObj ->
                val located = IdReader.idBoxes(idPassObj, nPhotos)
                val photo = idPassObj.opt("photo")?.toString()?.toDoubleOrNull()?.toInt()?.minus(1)
                    ?.takeIf { it in 0 until nPhotos }
                out = withIdPhoto(out.copy(idPassDone = true, idBoxes = out.idBoxes + located), photo)
            }
            // A stored id_reader read, attributed to its photo.
            obj.optJSONObject("id_reader")?.let { idObj ->
                val raw = idObj.optString("vehicle_id").trim().ifEmpty { null }.takeIf { it != "null" }
                if (raw != null) {
                    val status = runCatching {
                        // An unrecognised or missing status becomes UNKNOWN instead of failing the
                        // parse.
                        IdReader.FormatStatus.valueOf(idObj.optString("status"))
                    }.getOrDefault(IdReader.FormatStatus.UNKNOWN)
                    val confidence = idObj.optDouble("confidence", 0.0)
                        .let { if (it.isNaN()) 0f else it.toFloat() }
                        .coerceIn(0f, 1f)
                    // 1-based index coerced to a valid 0-based photo index, else unattributed.
                    val photo = idObj.opt("photo")?.toString()?.toDoubleOrNull()?.toInt()?.minus(1)
                        ?.takeIf { it in 0 until nPhotos }
                    // The stored read carries its own status, so it is taken as is.
                    val v = IdReader.Validated(raw, confidence, status)
                    // A blank source falls back to "id_reader", so a stored block without a source
                    // still names where the read came from.
                    out = withIdRead(out, v, photo, idObj.optString("source").ifBlank { "id_reader" })
                }
            }
            return out
        }

        /**
         * Apply an identifier reading onto an analysis: keep its violations/brand/assessments, swap
         * in the read ID + status + source, and ensure the carrying photo is marked with the
         * device-id flag.
         */
        fun withIdRead(
            a: Analysis,
            v: IdReader.Validated,
            photo: Int?,
            source: String
        ): Analysis {
            // Only the first device takes the new ID, matching the rule that top-level brand and
            // ID describe the first device.
            val updatedDevices =
                if (a.devices.isEmpty()) a.devices
                else listOf(a.devices[0].copy(deviceId = v.id, deviceIdConfidence = v.confidence)) +
                    a.devices.drop(1)
            // A known photo gets a device-id entry; a read with no photo has nothing to attach.
            val assessments = when {
                photo == null -> a.photoAssessments
                // A photo already tagged "device id", "DEVICE_ID" or "Device Id" is left as is, so
                // repeated reads never add the tag twice.
                a.photoAssessments.any { it.index == photo } -> a.photoAssessments.map {
                    if (it.index == photo &&
                        it.usefulFor.none { t -> t.trim().uppercase(Locale.ROOT).replace(' ', '_') == "DEVICE_ID" }
                    ) {
                        it.copy(usefulFor = it.usefulFor + "device id")
                    } else {
                        it
                    }
                }
                else -> a.photoAssessments + PhotoAssessment(photo, listOf("device id"))
            }
            return a.copy(
                deviceId = v.id,
                deviceIdConfidence = v.confidence,
                devices = updatedDevices,
                photoAssessments = assessments,
                idFormat = v.status,
                idSource = source,
                idPhoto = photo ?: a.idPhoto
            )
        }

        /**
         * Flag the photo that carries the device ID, both as the analysis' ID photo and as a
         * device-id entry in its assessment.
         */
        fun withIdPhoto(
            a: Analysis,
            photo: Int?
        ): Analysis {
            // Without a photo there is nothing to flag, and the analysis is returned unchanged.
            if (photo == null) return a
            val assessments = when {
                a.photoAssessments.any { it.index == photo } -> a.photoAssessments.map {
                    if (it.index == photo &&
                        it.usefulFor.none { t -> t.trim().uppercase(Locale.ROOT).replace(' ', '_') == "DEVICE_ID" }
                    ) {
                        it.copy(usefulFor = it.usefulFor + "device id")
                    } else {
                        it
                    }
                }
                else -> a.photoAssessments + PhotoAssessment(photo, listOf("device id"))
            }
            return a.copy(photoAssessments = assessments, idPhoto = photo)
        }

        /**
         * Embed the located ID boxes into the stored raw response (as an `id_pass` block,
         * 1-based indexes) so a re-render recovers them. Returns [raw] unchanged if it isn't JSON.
         */
        fun embedIdPass(
            raw: String?,
            located: Map<Int, NormBox>,
            photo: Int?
        ): String? {
            if (raw == null) return raw
            val obj = IdReader.firstJsonObject(raw) ?: return raw
            // Keys are sorted so the stored block is stable across re-renders; indexes are written
            // 1-based, matching what checkIds reads back.
            val photos = located.entries.sortedBy { it.key }.map { (i, box) ->
                JSONObject()
                    .put("index", i + 1)
                    .put("box_2d", JSONArray(AiBoxes.toBox2d(box)))
            }
            obj.put(
                "id_pass",
                JSONObject()
                    .put("ran", true)
                    .put("photos", JSONArray(photos))
                    .putOpt("photo", photo?.plus(1))
            )
            return obj.toString()
        }

        /** Embed an `id_reader` read (1-based photo) into the stored raw JSON so re-render keeps it. */
        fun embedIdRead(
            raw: String?,
            v: IdReader.Validated,
            photo: Int?,
            source: String
        ): String? {
            if (raw == null) return raw
            val obj = IdReader.firstJsonObject(raw) ?: return raw
            obj.put(
                "id_reader",
                JSONObject()
                    .put("vehicle_id", v.id)
                    .put("confidence", v.confidence)
                    .putOpt("photo", photo?.plus(1))
                    .put("status", v.status.name)
                    .put("source", source)
            )
            return obj.toString()
        }

        private fun fromJson(o: JSONObject, nPhotos: Int): AiAnalysis {
            val violations = ArrayList<AiViolation>()
            // A missing violations array gives no violations; a non-object entry throws and makes
            // the reply unreadable.
            val vArr = o.optJSONArray("violations") ?: JSONArray()
            for (i in 0 until vArr.length()) {
                val v = vArr.getJSONObject(i)
                violations += AiViolation(
                    type = v.optString("type"),
                    confidence = v.optDouble("confidence", 0.0).toFloat(),
                    note = v.optString("note")
                )
            }
            // Optional sections fall back to empty or null on any error, so one malformed section
            // does not lose the rest.
            val privacy = runCatching { PrivacyJson.perPhoto(o, nPhotos) }.getOrDefault(emptyList())
            return AiAnalysis(
                brand = o.optString("brand", null),
                brandConfidence = o.optDouble("brandConfidence", 0.0).toFloat(),
                deviceId = o.optString("deviceId", null),
                deviceIdConfidence = o.optDouble("deviceIdConfidence", 0.0).toFloat(),
                violations = violations,
                notes = o.optString("notes", ""),
                urgent = o.optBoolean("urgent", false),
                urgentConfidence = o.optDouble("urgentConfidence", 0.0).toFloat(),
                urgentReason = o.optString("urgentReason", ""),
                missingViews = o.optJSONArray("missingViews")?.let { a ->
                    (0 until a.length()).map { idx -> a.optString(idx) }
                } ?: emptyList(),
                retakeAdvice = o.optString("retakeAdvice", ""),
                photoPrivacy = privacy,
                // The photo plan (optional keys): missing fields parse as plain unassessed.
                photoAssessments = runCatching { assessments(o, nPhotos) }.getOrDefault(emptyList()),
                recommendedPhotos = runCatching { recommendedList(o) }.getOrNull(),
                devices = runCatching { DeviceMerge.parse(o, nPhotos) }
                    .getOrDefault(ParsedDevices(emptyList())),
                devicesListed = o.optJSONArray("devices")?.length()?.let { it > 0 } ?: false,
                coach = runCatching { coachOf(o, nPhotos, privacy) }.getOrNull(),
                idBoxes = runCatching { IdReader.idBoxes(o, nPhotos) }.getOrDefault(emptyMap())
            )
        }

        internal fun coachOf(o: JSONObject, nPhotos: Int, privacy: List<List<PrivacyFinding>>): CoachFields? {
            // Without any coaching key the reply has no coaching, and null is returned.
            if (!o.has("ready") && !o.has("covered") && !o.has("nextShot")) return null
            val pArr = o.optJSONArray("photos") ?: JSONArray()
            val photos = (0 until pArr.length()).mapNotNull { idx ->
                val ph = pArr.optJSONObject(idx) ?: return@mapNotNull null
                // 1-based in the JSON; keep the index only if it lines up with an attached photo.
                val photo = ph.optInt("index", idx + 1) - 1
                // Entries pointing past the attached photos are dropped.
                if (photo !in 0 until nPhotos) return@mapNotNull null
                PhotoVerdict(
                    index = photo,
                    view = runCatching { PhotoView.valueOf(ph.optString("view")) }.getOrNull(),
                    usable = ph.optBoolean("usable", true),
                    issue = ph.optString("issue").takeUnless { it == "null" } ?: "",
                    privacy = privacy.getOrElse(photo) { emptyList() }
                )
            }
            fun views(key: String) = (o.optJSONArray(key) ?: JSONArray())
                .let { a -> (0 until a.length()).mapNotNull { runCatching { PhotoView.valueOf(a.getString(it)) }.getOrNull() } }
                .toSet()
            val deviceId = o.optString("deviceId").takeUnless { it.isNullOrBlank() || it == "null" }
            return CoachFields(
                photos = photos,
                covered = views("covered"),
                missing = views("missing"),
                operatorVisible = o.optBoolean("operatorVisible", !o.isNull("brand") && o.has("brand")),
                deviceIdReadable = o.optBoolean("deviceIdReadable", deviceId != null),
                deviceIdGuess = deviceId,
                nextShot = o.optString("nextShot").takeUnless { it == "null" } ?: "",
                ready = o.optBoolean("ready")
            )
        }

        internal fun assessments(o: JSONObject, n: Int): List<PhotoAssessment> {
            val pArr = o.optJSONArray("photos") ?: return emptyList()
            val out = ArrayList<PhotoAssessment>()
            for (idx in 0 until pArr.length()) {
                val ph = pArr.optJSONObject(idx) ?: continue
                // A present but non-numeric index falls back to position plus one; without an
                // index the position is used 0-based.
                val photo = if (ph.has("index")) ph.optInt("index", idx + 1) - 1 else idx
                if (photo !in 0 until n) continue
                // Entries carrying only coaching or privacy keys are not assessments.
                if (!ph.has("useful_for") && !ph.has("quality") && !ph.has("recommended")) continue
                // useful_for may come as an array or as a comma-separated string; blanks are
                // dropped.
                val usefulFor = when (val u = ph.opt("useful_for")) {
                    is JSONArray -> (0 until u.length()).map { u.optString(it) }.filter { it.isNotBlank() }
                    is String -> u.split(',').map { it.trim() }.filter { it.isNotBlank() }
                    else -> emptyList()
                }
                out += PhotoAssessment(
                    index = photo,
                    usefulFor = usefulFor,
                    quality = ph.optDouble("quality").takeIf { !it.isNaN() }?.toFloat()?.coerceIn(0f, 1f),
                    recommended = if (ph.has("recommended")) ph.optBoolean("recommended") else null
                )
            }
            return out
        }

        /** The model's photo SUBSET. Null when no list was produced. */
        internal fun recommendedList(o: JSONObject): List<Int>? {
            val arr = o.optJSONArray("recommended_photos") ?: return null
            // Numbers may arrive as strings or decimals, so 2.0 or "2" both give 2; entries that
            // are not numbers are skipped, and the list stays 1-based.
            return (0 until arr.length()).mapNotNull { arr.opt(it)?.toString()?.toDoubleOrNull()?.toInt() }
        }

    }

    data class AiAnalysis(
        val brand: String?,
        val brandConfidence: Float,
        val deviceId: String?,
        val deviceIdConfidence: Float,
        val violations: List<AiViolation>,
        val notes: String,
        val urgent: Boolean = false,
        val urgentConfidence: Float = 0f,
        val urgentReason: String = "",
        val missingViews: List<String> = emptyList(),
        val retakeAdvice: String = "",
        val photoPrivacy: List<List<PrivacyFinding>> = emptyList(),
        val photoAssessments: List<PhotoAssessment> = emptyList(),
        /** The model's recommended photo SUBSET. Null = no list was produced, distinct from an empty array. */
        val recommendedPhotos: List<Int>? = null,
        val devices: ParsedDevices = ParsedDevices(emptyList()),
        /** True when the reply carried a non-empty `devices` array; brand and ID then come
         *  from the first device and the top-level brand is ignored. */
        val devicesListed: Boolean = false,
        val coach: CoachFields? = null,
        val idBoxes: Map<Int, NormBox> = emptyMap()
    )

    data class AiViolation(val type: String, val confidence: Float, val note: String)
}
