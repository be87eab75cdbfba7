package com.a42r.scooterparking.domain

import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Pure logic for reading a shared vehicle's printed ID from photos:
 * prompts, reply parsing, format validation and crop planning.
 */
object IdReader {

    /** Where an accepted ID came from. */
    const val SOURCE_MARKED = "marked"
    const val SOURCE_ID_READER = "id_reader"

    enum class FormatStatus {
        /** No usable pattern for this operator. */
        UNKNOWN,
        /** Reading satisfies the operator pattern as printed. */
        MATCH,
        /** Exactly one confusable-swap variant matches - corrected to it. */
        CORRECTED,
        /** Reading contradicts the pattern and no unambiguous correction exists. */
        MISMATCH;

        /** The (possibly corrected) reading fits the operator pattern. */
        val matches: Boolean
            get() = this == MATCH || this == CORRECTED
    }

    /** Outcome of format validation. */
    data class Validated(
        val id: String,
        val confidence: Float,
        val status: FormatStatus,
    )

    /** Strip whitespace and upper-case so IDs compare consistently. */
    fun normalise(raw: String): String = Regex("\\s+").replace(raw, "").uppercase(Locale.ROOT)

    /**
     * Validate a scanned ID against the operator's known [IdHint.format]
     * regex (a full-match pattern).
     *
     * - Matching reads earn a small confidence boost (format evidence).
     * - A reading that fails the pattern but becomes a match after
     *   swapping look-alike characters (O<->0, I<->1, S<->5, B<->8) is
     *   corrected - but ONLY when exactly one such variant matches,
     *   so the correction is unambiguous.
     * - Otherwise the reading is flagged [FormatStatus.MISMATCH] and its
     *   confidence capped.
     * - No usable format: confidence passes through, status UNKNOWN.
     */
    fun validateId(raw: String, confidence: Float, format: String?): Validated {
        // Normalising first means whitespace or lower case alone never causes a mismatch; "a 12
        // 34" is checked as "A1234".
        val id = normalise(raw)
        val re = regexOrNull(format)
        if (re == null || id.isEmpty()) {
            // With no pattern, an ID that normalises to empty falls back to the raw text, so
            // whitespace-only input is passed on unchanged rather than becoming "".
            return Validated(id.ifEmpty { raw }, confidence, FormatStatus.UNKNOWN)
        }
        if (re.matches(id)) {
            // A MATCH at 0.98 gives 1.0, not 1.03; the boost never lifts confidence past 1.
            return Validated(id, minOf(1f, confidence + FORMAT_MATCH_BOOST), FormatStatus.MATCH)
        }
        // The set removes duplicate variant strings, so two identical spellings are never counted
        // as an ambiguity. The original is excluded because it is already known not to match.
        val fixed = variants(id).filter { it != id && re.matches(it) }.toSet()
        // singleOrNull is null both for zero fixes and for two or more, so both cases fall through
        // to MISMATCH.
        val only = fixed.singleOrNull()
        if (only != null) {
            // An unambiguous confusable swap - correct, keep the confidence.
            return Validated(only, confidence, FormatStatus.CORRECTED)
        }
        // Several possible fixes (ambiguous) or none - leave it alone and capped.
        return Validated(id, minOf(confidence, FORMAT_MISMATCH_CAP), FormatStatus.MISMATCH)
    }

    /** The format as a regex; null when blank or not a valid pattern. */
    private fun regexOrNull(format: String?): Regex? =
        format?.takeIf { it.isNotBlank() }?.let { runCatching { Regex(it) }.getOrNull() }

    /** Confusable swaps applied for [variants]. */
    private val CONFUSABLE = mapOf(
        'O' to '0', '0' to 'O',
        'I' to '1', '1' to 'I',
        'S' to '5', '5' to 'S',
        'B' to '8', '8' to 'B',
    )

    /**
     * All readings reachable by swapping look-alike characters: the
     * original plus every combination across the confusable positions
     * present. Bounded at [MAX_CONFUSABLE] positions; beyond that (or with
     * none) only the original is returned.
     */
    fun variants(id: String): List<String> {
        // Each confusable character counts as its own position, so "OO1" has three positions and
        // yields 2^3 = 8 variants, the original included.
        val positions = id.indices.filter { id[it] in CONFUSABLE }
        // The cap keeps the output at no more than 2^12 = 4096 strings. An ID above the cap gets
        // no correction, because validateId then only sees the original, which it has already
        // tried.
        if (positions.isEmpty() || positions.size > MAX_CONFUSABLE) return listOf(id)
        // Mask 0 leaves every position alone, so the first entry is always the original id.
        val out = ArrayList<String>(1 shl positions.size)
        // Bit b of the mask picks whether positions[b] is swapped. Every subset of the positions
        // is covered exactly once.
        for (mask in 0 until (1 shl positions.size)) {
            // A fresh copy for each mask keeps swaps from one combination out of the next.
            val chars = id.toCharArray()
            positions.forEachIndexed { bit, pos ->
                if (mask and (1 shl bit) != 0) chars[pos] = CONFUSABLE.getValue(chars[pos])
            }
            out.add(String(chars))
        }
        return out
    }

    /**
     * Is a second, ID-targeted model pass needed? Yes when no device ID
     * was read, or it was read with confidence below [ID_PASS_BELOW].
     */
    fun needsIdPass(deviceId: String?, confidence: Float): Boolean =
        deviceId.isNullOrBlank() || confidence < ID_PASS_BELOW

    /**
     * The generic cross-operator reading hint: lists where each known
     * operator prints its vehicle IDs, with examples and patterns where
     * available.
     *
     * Empty when no operator carries anything usable.
     */
    fun operatorHintsSentence(hints: List<IdHint>): String {
        var anyFormat = false
        val facts = hints.mapNotNull { h ->
            val op = h.operator.trim()
            val loc = h.locationHint?.trim().orEmpty()
            val ex = h.example?.trim().orEmpty()
            val fmt = h.format?.trim().orEmpty()
            // An operator with no location, example or pattern adds nothing to the prompt, so it
            // is left out. The sentence is empty only when every operator is left out.
            if (op.isEmpty() || (loc.isEmpty() && ex.isEmpty() && fmt.isEmpty())) return@mapNotNull null
            val fmtNote = if (fmt.isEmpty()) "" else " (pattern $fmt)"
            // The digit-counting warning goes in only when at least one pattern was quoted,
            // because it refers to "its operator's pattern".
            if (fmt.isNotEmpty()) anyFormat = true
            when {
                loc.isNotEmpty() && ex.isNotEmpty() -> "$op: $loc, like $ex$fmtNote"
                loc.isNotEmpty() -> "$op: $loc$fmtNote"
                ex.isNotEmpty() -> "$op: IDs like $ex$fmtNote"
                else -> "$op: IDs matching $fmt"
            }
        }
        // Returning "" here lets hintSentence and the prompt builders join text without adding a
        // stray heading.
        if (facts.isEmpty()) return ""
        val digitsNote = if (anyFormat) {
            "A vehicle ID matches its operator's pattern: count the digits carefully and don't add or repeat any. "
        } else ""
        return "Where operators print their vehicle IDs (the ID may be rotated, sideways or curved): " +
            facts.joinToString("; ") + ". " + digitsNote
    }

    /**
     * The operator-specific reading hint sentence for the prompts. "The
     * operator is X; its IDs are on the <bike part>, in the format <ex>
     * (pattern <fmt>). " - parts omitted when absent; empty when the hint
     * carries no location, example or pattern.
     */
    fun operatorSentence(hint: IdHint): String {
        val op = hint.operator.trim()
        val loc = hint.locationHint?.trim().orEmpty()
        val ex = hint.example?.trim().orEmpty()
        val fmt = hint.format?.trim().orEmpty()
        // Same rule as in operatorHintsSentence: without location, example or pattern there is
        // nothing to say. The empty result makes hintSentence use the generic list.
        if (op.isEmpty() || (loc.isEmpty() && ex.isEmpty() && fmt.isEmpty())) return ""
        return buildString {
            append("The operator is ").append(op)
            // Location is optional, so the format clause may follow the operator name directly:
            // "The operator is X, in the format ...".
            if (loc.isNotEmpty()) append("; its IDs are on the ").append(loc)
            when {
                ex.isNotEmpty() && fmt.isNotEmpty() ->
                    append(", in the format ").append(ex).append(" (pattern ").append(fmt).append(")")
                ex.isNotEmpty() -> append(", in the format ").append(ex)
                fmt.isNotEmpty() -> append(", matching the pattern ").append(fmt)
            }
            append(". ")
        }
    }

    /**
     * The hint sentence to use for prompts: the deduced operator's own
     * hint when it carries one, else the generic cross-operator hint
     * list, else empty.
     */
    fun hintSentence(hint: IdHint?, all: List<IdHint>): String =
        hint?.let { operatorSentence(it).ifEmpty { null } } ?: operatorHintsSentence(all)

    /** The full reading prompt, optionally prefixed with [STRONG_PROMPT]. */
    fun idPrompt(hintSentence: String, strong: Boolean = false): String =
        (if (strong) STRONG_PROMPT else "") + ID_PROMPT + hintSentence + ID_PROMPT_TAIL

    /** The full locating prompt, optionally prefixed with [STRONG_PROMPT]. */
    fun locatePrompt(hintSentence: String, strong: Boolean = false): String =
        (if (strong) STRONG_PROMPT else "") + LOCATE_PROMPT + hintSentence + LOCATE_PROMPT_TAIL

    /** The first parseable JSON object in a model reply, tolerating a ```json fence and leading text. */
    fun firstJsonObject(text: String): JSONObject? {
        // Trimming first lets a reply with leading whitespace before a ``` fence still be seen as
        // fenced.
        var s = text.trim()
        if (s.startsWith("```")) {
            s = s.removePrefix("```").trimStart()
            // Only the language tag is dropped. A closing fence after the object does no harm,
            // because the tokenizer stops at the end of the first value.
            if (s.startsWith("json", ignoreCase = true)) s = s.substring(4)
        }
        // Each '{' is tried in turn, so leading prose, or a brace that does not start valid JSON,
        // is skipped in favour of a later object.
        var i = s.indexOf('{')
        while (i >= 0) {
            // A malformed candidate throws, and runCatching turns that into a move to the next
            // brace instead of a failure.
            val value = runCatching { JSONTokener(s.substring(i)).nextValue() }.getOrNull()
            if (value is JSONObject) return value
            i = s.indexOf('{', i + 1)
        }
        return null
    }

    /** Cap for confidence when format validation fails. */
    const val FORMAT_MISMATCH_CAP = 0.5f

    /** Boost for a format-clean reading (capped at 1.0). */
    const val FORMAT_MATCH_BOOST = 0.05f

    /** Upper bound on confusable positions for which variants are generated. */
    const val MAX_CONFUSABLE = 12

    /**
     * Below this confidence a device ID earns a second, ID-targeted pass,
     * and an ID-pass reading is rejected.
     */
    const val ID_PASS_BELOW = 0.7f

    const val JPEG_QUALITY = 90

    /** Longest side an enlarged crop is scaled toward. */
    const val MAX_OUT_SIDE = 1600

    /** Upscale cap for ID crops. */
    const val MAX_SCALE = 3.0f

    /** Stage 1 of the ID pass: ask where the vehicle ID is in each photo. */
    const val LOCATE_PROMPT =
        "You find where the vehicle ID number of a shared e-scooter or e-bike is printed in each photo. " +
            "Look carefully: the ID may be small, rotated, sideways, upside down, curved around a mudguard " +
            "(fender), stem or deck, or partly hidden - report where it is even if you cannot read it. " +
            "It is a short code of letters and digits (often 1 letter and 4 to 6 digits), " +
            "usually near the operator logo or the QR code. " +
            "It is NOT a car number plate, a phone number, a QR code, a logo or a web address. "

    /** Extra instruction asking for an ID box in each "photos" entry. */
    const val ID_BOX_PROMPT =
        "In each \"photos\" entry also include \"id_box_2d\": [ymin, xmin, ymax, xmax] " +
            "around where the vehicle ID number is printed in that photo " +
            "(even if it is too small, rotated or curved to read), or null if no ID is visible. " +
            "\"box_2d\" = [ymin, xmin, ymax, xmax]: integers 0 to 1000, normalised to the photo's height (y) " +
            "and width (x), with 0,0 the top-left corner - y first. " +
            "Example: a box from 38% to 61% across and 33% to 48% down is \"box_2d\": [330, 380, 480, 610]. "

    /**
     * Box coordinates are asked for y first on a 0 to 1000 scale. Whatever reads box_2d must use
     * the same order and scale.
     */
    const val LOCATE_PROMPT_TAIL =
        "Respond with STRICT JSON only: " +
            "{\"photos\": [{\"index\": the photo number (starting at 1), " +
            "\"box_2d\": [ymin, xmin, ymax, xmax] - a box around the whole ID number - " +
            "or null if no vehicle ID is visible}]}. " +
            "\"box_2d\" = [ymin, xmin, ymax, xmax]: integers 0 to 1000, normalised to the photo's height (y) " +
            "and width (x), with 0,0 the top-left corner - y first. " +
            "Example: a box from 38% to 61% across and 33% to 48% down is \"box_2d\": [330, 380, 480, 610]. "

    /** Prefix used when the reporter confirmed that the photo shows the vehicle ID. */
    const val STRONG_PROMPT =
        "The reporter has confirmed that this photo definitely shows the vehicle ID. " +
            "It may be sideways, upside down or curved, and may be small or partly hidden: " +
            "search the whole image, including the mudguard (fender), the stem and the deck, " +
            "and look harder than usual. "

    /**
     * ID_PROMPT speaks of 4 rotations. This must stay in step with ROTATIONS and regionOfImage,
     * which divides image numbers by ROTATIONS.size.
     */
    const val ID_PROMPT =
        "You read the vehicle ID number of a shared e-scooter or e-bike. " +
            "The images are crops of a photo, enlarged and shown at 4 rotations (0, 90, 180 and 270 degrees), " +
            "so in at least one of them the text is upright. " +
            "The ID may be printed sideways, upside down or curved around a mudguard, stem or deck, " +
            "and may be small. It is usually a short code of letters and digits (often 1 letter and 4 to 6 digits) " +
            "printed near the operator logo or the QR code. " +
            "It is NOT a car number plate, a phone number, a QR code, a logo or a web address. "

    /**
     * The fields asked for here are exactly the ones parseIdReply reads: vehicle_id, photo,
     * confidence, rotation_seen.
     */
    const val ID_PROMPT_TAIL =
        "Respond with STRICT JSON only: {\"vehicle_id\": string|null, " +
            "\"photo\": the image number (starting at 1) where it is clearest, " +
            "\"confidence\": 0..1, " +
            "\"rotation_seen\": 0|90|180|270}. " +
            "vehicle_id = exactly as printed, letters and digits only, no spaces; " +
            "null if it is not legible - never guess. "

    /** The four rotations each crop is shown at. */
    val ROTATIONS = listOf(0, 90, 180, 270)

    /** The whole photo as a normalised box. */
    val FULL = NormBox(0f, 0f, 1f, 1f)

    /** Crop context around a located ID box, as a fraction of the box. */
    const val PAD = 0.30f

    /** Minimum crop context in normalised image units (tiny boxes need room). */
    const val MIN_PAD = 0.04f

    /** A region: a photo to read, and where its ID is ([FULL] = the whole photo). */
    data class Region(val photo: Int, val box: NormBox)

    /** At most this many regions are read per pass. */
    const val MAX_REGIONS = 2

    /** Which region (0-based) a reply's 1-based image number belongs to, each region being shown at every rotation. */
    fun regionOfImage(imageNumber: Int?, regions: Int): Int =
        (((imageNumber ?: 1) - 1).coerceAtLeast(0) / ROTATIONS.size).coerceIn(0, maxOf(0, regions - 1))

    /**
     * Regions to read, best first, one per photo and at most [MAX_REGIONS]:
     * located ID boxes (photos tagged `DEVICE_ID` first, then by index),
     * then whole `DEVICE_ID` photos, then whole `OPERATOR_LOGO` photos,
     * then whole close-ups. Photos outside [0, nPhotos) are skipped.
     */
    fun candidates(
        idBoxes: Map<Int, NormBox>,
        assessments: List<PhotoAssessment>,
        nPhotos: Int,
        closeups: Set<Int> = emptySet(),
    ): List<Region> {
        // Tags are normalised so that "device id" and "DEVICE_ID" compare equal. If a photo index
        // appears twice among the assessments, the later one wins.
        val tags = assessments.associate { a -> a.index to a.usefulFor.map { it.trim().uppercase().replace(' ', '_') }.toSet() }
        fun has(photo: Int, tag: String) = tags[photo]?.contains(tag) == true
        val out = ArrayList<Region>()
        fun add(region: Region) {
            // Out-of-range photos are rejected before the duplicate check and the cap, so they
            // never use up a slot.
            if (region.photo !in 0 until nPhotos) return
            // A photo is used at most once. A located box added earlier stops the same photo being
            // added later as a whole-photo region.
            if (out.any { it.photo == region.photo }) return
            if (out.size < MAX_REGIONS) out.add(region)
        }
        // Located boxes on photos tagged DEVICE_ID sort first because false sorts before true.
        // Ties are broken by photo index.
        idBoxes.keys.sortedWith(compareBy<Int>({ !has(it, "DEVICE_ID") }, { it }))
            .forEach { add(Region(it, idBoxes.getValue(it))) }
        (0 until nPhotos).filter { has(it, "DEVICE_ID") }.forEach { add(Region(it, FULL)) }
        (0 until nPhotos).filter { has(it, "OPERATOR_LOGO") }.forEach { add(Region(it, FULL)) }
        // Close-ups are sorted so the order is fixed whatever the Set's iteration order.
        closeups.sorted().forEach { add(Region(it, FULL)) }
        return out
    }

    /** Parse a locate reply's "photos" array into photo index -> normalised box. */
    fun idBoxes(json: JSONObject, nPhotos: Int): Map<Int, NormBox> {
        val arr = json.optJSONArray("photos") ?: return emptyMap()
        val out = LinkedHashMap<Int, NormBox>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // A missing or null index falls back to the array position, which is already 0-based.
            // An explicit index is treated as 1-based.
            val idx = if (obj.has("index") && !obj.isNull("index")) {
                (obj.opt("index")?.toString()?.toDoubleOrNull()?.toInt() ?: (i + 1)) - 1
            } else {
                // A non-numeric index uses i + 1 before the -1, which also gives the array
                // position.
                i
            }
            // The first entry for a photo wins. Later duplicates, and indices outside [0,
            // nPhotos), are skipped.
            if (idx !in 0 until nPhotos || idx in out) continue
            // The id_box_2d field is tried first, so a combined reply with both boxes uses the ID
            // box. A plain locate reply then uses box_2d.
            val box = AiBoxes.parseAiBox(obj, "id_box_2d", "")
                ?: AiBoxes.parseAiBox(obj, "box_2d", "id_box") ?: continue
            out[idx] = box
        }
        return out
    }

    /**
     * Photos to send to the locating stage, in order: photos tagged
     * `DEVICE_ID`, then `OPERATOR_LOGO`, then close-ups, then device
     * views; each photo once, at most [limit].
     */
    fun locateCandidates(
        nPhotos: Int,
        assessments: List<PhotoAssessment>,
        closeups: Set<Int> = emptySet(),
        deviceViews: Set<Int> = emptySet(),
        limit: Int = MAX_REGIONS,
    ): List<Int> {
        val tags = assessments.associate { a -> a.index to a.usefulFor.map { it.trim().uppercase().replace(' ', '_') }.toSet() }
        val photos = 0 until nPhotos
        val idPhotos = photos.filter { "DEVICE_ID" in tags[it].orEmpty() }
        val logoPhotos = photos.filter { "OPERATOR_LOGO" in tags[it].orEmpty() }
        val closeupPhotos = photos.filter { it in closeups }
        val viewPhotos = photos.filter { it in deviceViews }
        val out = mutableListOf<Int>()
        // Photos with several tags stay in the slot of their first group, and are not repeated.
        for (p in idPhotos + logoPhotos + closeupPhotos + viewPhotos) if (p !in out) out += p
        return out.take(limit)
    }

    /** The box grown by [PAD] of its size (at least [MIN_PAD]), clamped to the frame. */
    fun paddedBox(box: NormBox): NormBox {
        // The floor keeps a tiny box from getting almost no context. A 0.02-wide box gets 0.04
        // padding on each side, not 0.006.
        val padW = maxOf(box.w * PAD, MIN_PAD)
        val padH = maxOf(box.h * PAD, MIN_PAD)
        val l = (box.x - padW).coerceIn(0f, 1f)
        val t = (box.y - padH).coerceIn(0f, 1f)
        val r = (box.x + box.w + padW).coerceIn(0f, 1f)
        val b = (box.y + box.h + padH).coerceIn(0f, 1f)
        // maxOf guards the size against going negative when a box lies wholly outside the frame
        // and both edges clamp to the same side.
        return NormBox(l, t, maxOf(0f, r - l), maxOf(0f, b - t))
    }

    /** Upscale factor for a crop of [w] x [h] px: enlarge toward [MAX_OUT_SIDE], bounded by [MAX_SCALE], never shrink. */
    fun scaleFor(w: Int, h: Int): Float {
        // A degenerate size gets scale 1 rather than dividing by zero.
        if (w <= 0 || h <= 0) return 1f
        // A 400x200 crop gives min(3, 1600/400 = 4) = 3, so the output is 1200x600. A 2000-px crop
        // gives 0.8, which is raised to 1, so crops are never shrunk.
        return minOf(MAX_SCALE, MAX_OUT_SIDE.toFloat() / maxOf(w, h)).coerceAtLeast(1f)
    }

    /** Everything needed to crop a located box out of a frame, computed once per box. */
    data class CropPlan(val padded: NormBox, val rect: PixelRect, val scale: Float, val outW: Int, val outH: Int)

    /** Plan a crop for [box] over a [imgW]x[imgH] frame; null if the padded box denormalises to nothing. */
    fun cropPlan(box: NormBox, imgW: Int, imgH: Int): CropPlan? {
        val padded = paddedBox(box)
        val rect = BoxGeometry.toPixels(padded, imgW, imgH) ?: return null
        val scale = scaleFor(rect.width, rect.height)
        // Each output side is at least 1 px, so rounding a very thin crop never produces a
        // zero-size bitmap.
        return CropPlan(padded, rect, scale, (rect.width * scale).roundToInt().coerceAtLeast(1), (rect.height * scale).roundToInt().coerceAtLeast(1))
    }

    /** After rotating a [w]x[h] image by [degrees] (multiple of 90), its size. */
    fun rotatedSize(w: Int, h: Int, degrees: Int): Pair<Int, Int> = if (degrees % 180 == 0) w to h else h to w

    /** What the reader answers, in the shape asked for by [ID_PROMPT_TAIL]. */
    data class IdReply(
        val vehicleId: String?,
        val photo: Int?,
        val confidence: Float,
        val rotation: Int?,
    )

    /**
     * Parse a reader reply. The vehicle_id is kept only when it is 1 to 64
     * letters, digits or `-_. #`; the operator pattern is checked in [accept].
     */
    fun parseIdReply(text: String): IdReply? {
        val root = firstJsonObject(text) ?: return null
        // Both a JSON null and the text "null" become no reading. This follows the prompt's
        // instruction to reply null when the ID is not legible.
        val raw = if (root.isNull("vehicle_id")) null else root.optString("vehicle_id").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
        // A missing or NaN confidence counts as 0, which accept then rejects as below
        // ID_PASS_BELOW.
        val conf = root.optDouble("confidence", 0.0).takeIf { !it.isNaN() }?.toFloat()?.coerceIn(0f, 1f) ?: 0f
        val photo = root.opt("photo")?.toString()?.toDoubleOrNull()?.toInt()
        // Any rotation other than the four that were shown is dropped rather than trusted.
        val rot = root.opt("rotation_seen")?.toString()?.toDoubleOrNull()?.toInt()?.takeIf { it in ROTATIONS }
        // An ID with any other character is dropped, but the reply is still returned so photo and
        // confidence survive.
        val vid = raw?.takeIf { it.matches(Regex("^[A-Za-z0-9\\-_. #]{1,64}$")) }
        return IdReply(vid, photo, conf, rot)
    }

    /**
     * Resolve a reply into a report-worthy reading: validated against the
     * format, rejected when below [ID_PASS_BELOW] or a format mismatch.
     */
    fun accept(reply: IdReply?, format: String?): Validated? {
        if (reply == null) return null
        val id = reply.vehicleId ?: return null
        val validated = validateId(id, reply.confidence, format)
        // This check uses the confidence after validation, so a match boost can lift a reading
        // from 0.66 to 0.71 and get it accepted. A MISMATCH is capped at 0.5, so it would already
        // fail here; the status check still states the rule outright.
        if (validated.confidence < ID_PASS_BELOW) return null
        if (validated.status == FormatStatus.MISMATCH) return null
        return validated
    }
}
