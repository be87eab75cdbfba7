package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.ViolationType
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Merging scooters detected by the AI across several photos.
 *
 * The model looks at each photo on its own, so the same scooter can show up
 * more than once in a response.
 *
 * This happens at two points:
 *  - [dedupe] merges duplicates in a single response.
 *  - [recheck] merges new detections into rows that already exist, without
 *    overwriting fields a human edited.
 */
object DeviceMerge {

    const val MAX_DEVICES = 10
    const val MAX_MORE = 99

    /** Detections below this confidence are ignored. */
    const val MIN_CONFIDENCE = 0.4f

    /**
     * Minimum box overlap (IoU) for two ID-less detections in the same photo
     * to count as the same scooter.
     */
    const val MERGE_IOU = 0.5f

    /** Entry in the removed set that stands for removed rows without an ID. */
    const val REMOVED_ID_LESS = "#noid"

    private val ID_RE = Regex("^[A-Za-z0-9\\-_. #]{1,64}$")

    /** Compares IDs regardless of separators, spaces and case. */
    fun norm(id: String?): String {
        val raw = id ?: ""
        // Example: "ab-12 c" and "AB12C" both give "AB12C". A null or all-symbol ID gives an empty
        // string, which callers treat as no ID.
        return raw.replace(Regex("[^A-Za-z0-9]"), "").uppercase()
    }

    private fun clean(v: Any?): String? {
        val s = (v as? String)?.trim() ?: return null
        // The text "null" in any case counts as a missing value.
        if (s.isEmpty() || s.equals("null", true)) return null
        return s
    }

    private fun conf(o: JSONObject, key: String): Float =
        o.optDouble(key, 0.0).let { if (it.isNaN()) 0.0 else it }.toFloat().coerceIn(0f, 1f)

    /**
     * Reads a bounding box `[x, y, w, h]`. Values above 1 mean the box is on
     * a 0..1000 scale and is scaled down to 0..1.
     */
    fun parseBox(v: Any?): List<Float>? {
        val arr = v as? JSONArray ?: return null
        if (arr.length() != 4) return null
        // A single entry that is not a number rejects the whole box.
        val raw = (0 until 4).map { arr.opt(it)?.toString()?.toDoubleOrNull() ?: return null }
        val box = when {
            // The scale is picked for the whole box at once: if any one value is above 1, all four
            // are divided by 1000.
            raw.any { it > 1.0 } -> {
                // Values beyond the 0..1000 scale: not a usable box.
                if (raw.any { it > AiBoxes.SCALE }) return null
                raw.map { it / AiBoxes.SCALE }
            }
            else -> raw
        }.map { it.coerceIn(0.0, 1.0).toFloat() }
        // A box without width or height is rejected.
        if (box[2] <= 0f || box[3] <= 0f) return null
        return box
    }

    /** Box from a row, 0..1 coordinates. Prefers `box_2d`, falls back to `box`. */
    fun aiBox(o: JSONObject): List<Float>? =
        AiBoxes.parseAiBox(o, "box_2d", "")?.let { listOf(it.x, it.y, it.w, it.h) }
            ?: parseBox(o.opt("box"))

    /** 1-based photo number to a zero-based index, or null for an unknown photo. */
    private fun photoIndex(v: Any?, nPhotos: Int): Int? {
        // Fractional numbers are truncated, so "2.7" counts as photo 2.
        val n = v?.toString()?.toDoubleOrNull()?.toInt() ?: return null
        val idx = n - 1
        // With nPhotos of 0 or less the upper bound is not checked. Example: photo 3 gives index
        // 2, kept only if nPhotos is 0 or above 2.
        return if (idx >= 0 && (nPhotos <= 0 || idx < nPhotos)) idx else null
    }

    private fun violations(a: JSONArray?): Set<ViolationType> {
        if (a == null) return emptySet()
        return buildSet {
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (conf(o, "confidence") < MIN_CONFIDENCE) continue
                ViolationType.entries.firstOrNull { it.name == o.optString("type") }?.let { add(it) }
            }
        }
    }

    /** Returns null when the entry says the scooter is not parked badly. */
    internal fun parseDevice(o: JSONObject, nPhotos: Int): DetectedDevice? {
        // Only an explicit false drops the entry; a missing key or any other value keeps it.
        if (o.has("parkedBadly") && o.opt("parkedBadly") == false) return null
        val bc = conf(o, "brandConfidence")
        // A brand is kept only if its confidence passes; its confidence is then set to 0 whenever
        // the brand is dropped.
        val brand = if (bc >= MIN_CONFIDENCE) clean(o.opt("brand"))?.take(80) else null
        val dc = conf(o, "deviceIdConfidence")
        val id = if (dc >= MIN_CONFIDENCE) {
            // IDs outside ID_RE, for example longer than 64 characters, are dropped as if no ID
            // was given.
            clean(o.opt("deviceId"))?.takeIf { ID_RE.matches(it) }
        } else null

        var photo: Int? = null
        var box: List<Float>? = null
        val seen = mutableSetOf<Int>()
        o.optJSONArray("seenIn")?.let { a ->
            for (i in 0 until a.length()) {
                val e = a.optJSONObject(i) ?: continue
                val idx = photoIndex(e.opt("photo"), nPhotos) ?: continue
                seen += idx
                if (photo == null) {
                    // The first valid sighting supplies photo and box.
                    photo = idx
                    box = aiBox(e)
                }
            }
        }
        // A row-level photo overrides the first sighting, and its box comes from the row itself,
        // so it may be null even when a sighting had one.
        photoIndex(o.opt("photo"), nPhotos)?.let { idx ->
            seen += idx
            photo = idx
            // The row's own photo takes precedence over the sightings.
            box = aiBox(o)
        }

        return DetectedDevice(
            brand = brand,
            brandConfidence = if (brand != null) bc else 0f,
            kind = clean(o.opt("kind"))?.uppercase()?.let { s -> DeviceKind.entries.firstOrNull { it.name == s } },
            deviceId = id,
            deviceIdConfidence = if (id != null) dc else 0f,
            photo = photo,
            box = box,
            photos = seen,
            violations = violations(o.optJSONArray("violations")),
            description = clean(o.opt("description")).orEmpty().take(200),
        )
    }

    /**
     * Reads the `devices` array. Without a non-empty one, the top-level
     * brand and ID fields are read as a single device.
     */
    @Throws(JSONException::class)
    fun parse(o: JSONObject, nPhotos: Int): ParsedDevices {
        // NaN is treated as 0 before toInt, and the result is clamped to 0..MAX_MORE.
        val more = o.optDouble("moreDevices", 0.0).let { if (it.isNaN()) 0.0 else it }
            .toInt().coerceIn(0, MAX_MORE)

        (o.opt("devices") as? JSONArray)?.takeIf { it.length() != 0 }?.let { arr ->
            val devices = buildList {
                for (i in 0 until arr.length()) parseDevice(arr.optJSONObject(i) ?: continue, nPhotos)?.let(::add)
            }
            // Dedupe runs before the cap, so duplicates never use up the MAX_DEVICES slots.
            return cap(dedupe(devices), more)
        }

        return ParsedDevices(
            listOfNotNull(parseDevice(JSONObject().apply {
                put("brand", o.opt("brand") ?: JSONObject.NULL)
                put("brandConfidence", conf(o, "brandConfidence").toDouble())
                put("deviceId", o.opt("deviceId") ?: JSONObject.NULL)
                put("deviceIdConfidence", conf(o, "deviceIdConfidence").toDouble())
            }, nPhotos)?.takeIf { it.brand != null || it.deviceId != null }),
            more,
        )
    }

    /** Two brands conflict only when both are known and differ. */
    private fun brandsCompatible(a: String?, b: String?) =
        a == null || b == null || a.equals(b, ignoreCase = true)

    /** [x, y, w, h], same scale, overlap/union. */
    fun iou(a: List<Float>, b: List<Float>): Float {
        val x0 = max(a[0], b[0])
        val y0 = max(a[1], b[1])
        val x1 = min(a[0] + a[2], b[0] + b[2])
        val y1 = min(a[1] + a[3], b[1] + b[3])
        val inter = max(0f, x1 - x0) * max(0f, y1 - y0)
        // Boxes with zero area give a union of 0, and the result is 0 instead of a division by
        // zero.
        val union = a[2] * a[3] + b[2] * b[3] - inter
        return if (union <= 0f) 0f else inter / union
    }

    /**
     * Whether two detections are one and the same scooter.
     *
     * With IDs on both sides, the IDs decide (and the brands must not conflict).
     * Without an ID on either side, both must have the same brand (or none),
     * the same photo and overlapping boxes.
     */
    fun sameDevice(a: DetectedDevice, b: DetectedDevice): Boolean {
        val idA = norm(a.deviceId)
        val idB = norm(b.deviceId)

        // An ID on both sides decides alone; photo and box are not compared.
        if (idA.isNotEmpty() && idB.isNotEmpty()) {
            return idA == idB && brandsCompatible(a.brand, b.brand)
        }
        // One side with an ID and one without never match, even in the same spot.
        if (idA.isNotEmpty() || idB.isNotEmpty()) return false
        val sameBrand = (a.brand == null && b.brand == null) ||
            (a.brand != null && b.brand != null && a.brand.equals(b.brand, ignoreCase = true))
        if (!sameBrand) return false
        val pa = a.photo
        val pb = b.photo
        if (pa == null || pb == null || pa != pb) return false
        val ba = a.box
        val bb = b.box
        // Strictly above MERGE_IOU. Example: two equal boxes offset by a third of their width have
        // IoU 0.5 and stay apart.
        return ba != null && bb != null && iou(ba, bb) > MERGE_IOU
    }

    /**
     * Combines two detections of the same scooter into one row. The ID with
     * the higher confidence wins; other fields are taken from [a] and filled
     * from [b]. Photos and violations are united.
     */
    fun merge(a: DetectedDevice, b: DetectedDevice): DetectedDevice {
        // On equal confidence the ID from a stays.
        val useB = b.deviceId != null &&
            (a.deviceId == null || b.deviceIdConfidence > a.deviceIdConfidence)
        // The box follows the photo: it is taken from b only when a has no photo, so photo and box
        // always come from the same detection.
        val first = a.photo != null
        return a.copy(
            brand = a.brand ?: b.brand,
            brandConfidence = max(a.brandConfidence, b.brandConfidence),
            kind = a.kind ?: b.kind,
            deviceId = if (useB) b.deviceId else a.deviceId,
            deviceIdConfidence = max(a.deviceIdConfidence, b.deviceIdConfidence),
            photo = a.photo ?: b.photo,
            box = if (first) a.box else b.box,
            photos = a.photos + b.photos,
            violations = a.violations + b.violations,
            description = a.description.ifBlank { b.description },
        )
    }

    /** Merges duplicates into the first matching row, keeping order. */
    fun dedupe(list: List<DetectedDevice>): List<DetectedDevice> {
        val out = mutableListOf<DetectedDevice>()
        for (d in list) {
            // Each detection is compared only with rows already merged, and folded into the first
            // match; merge order follows input order.
            val i = out.indexOfFirst { sameDevice(it, d) }
            if (i < 0) out += d else out[i] = merge(out[i], d)
        }
        return out
    }

    /** Keeps at most [MAX_DEVICES] rows; the overflow is added to the hidden count. */
    fun cap(list: List<DetectedDevice>, more: Int) = ParsedDevices(
        devices = list.take(MAX_DEVICES),
        moreDevices = (more + (list.size - MAX_DEVICES).coerceAtLeast(0)).coerceIn(0, MAX_MORE),
    )

    /**
     * Adds new detections to rows that already exist.
     *
     * Matches by normalized ID, otherwise ID-less rows by operator; the first
     * ID-less detection maps to row 0, which is left unchanged. Unmatched
     * detections become new rows unless removed or the list is full. Fields a
     * human edited are kept.
     */
    fun recheck(
        current: List<DeviceDraft>,
        detected: List<DetectedDevice>,
        removed: Set<String>,
        toDraft: (DetectedDevice) -> DeviceDraft,
    ): List<DeviceDraft> {
        // With no rows yet, detections become rows in order; removed entries and edited flags play
        // no part.
        if (current.isEmpty()) {
            return detected.map(toDraft).take(MAX_DEVICES)
        }
        val out = current.toMutableList()
        // Rows already filled or added in this pass; an ID-less detection skips them, so two
        // detections never merge into the same row. Row 0 starts in the set.
        val fresh = mutableSetOf(0)

        detected.forEachIndexed { i, det ->
            val d = toDraft(det)
            val key = d.normId
            val idx = when {
                // Matching by ID ignores the fresh set, so two detections with the same ID both
                // land on the same row.
                key.isNotEmpty() -> out.indexOfFirst { it.normId == key }
                // The first detection with no ID maps to row 0, whatever its operator.
                i == 0 -> 0
                // Without an ID, match a row without ID from the same operator.
                else -> out.indices.firstOrNull {
                    it !in fresh && out[it].deviceId.isBlank() &&
                        out[it].operator.equals(d.operator, ignoreCase = true)
                } ?: -1
            }
            when {
                // Row 0 is never touched here: a detection that maps to it, by ID or as the first
                // ID-less one, is dropped, and row 0 is not added to again.
                idx == 0 -> Unit
                idx > 0 -> {
                    // Fill gaps only; edited fields stay as they are.
                    val row = out[idx]
                    out[idx] = row.copy(
                        operator = if (!row.operatorEdited &&
                            (row.operator.isBlank() || d.operatorConfidence >= row.operatorConfidence)
                        ) d.operator.ifBlank { row.operator } else row.operator,
                        operatorConfidence = if (row.operatorEdited) row.operatorConfidence
                        else max(row.operatorConfidence, d.operatorConfidence),
                        deviceId = if (!row.idEdited && row.deviceId.isBlank())
                            d.deviceId else row.deviceId,
                        idConfidence = if (row.idEdited) row.idConfidence
                        else max(row.idConfidence, d.idConfidence),
                        kind = row.kind ?: d.kind,
                        description = row.description.ifBlank { d.description },
                        photo = row.photo ?: d.photo,
                        box = row.box ?: d.box,
                    )
                    fresh += idx
                }
                // A removed row stays removed: a new detection with its ID, or any ID-less one
                // once an ID-less row was removed, is not added back.
                key.isNotEmpty() && key in removed -> Unit
                key.isEmpty() && REMOVED_ID_LESS in removed -> Unit
                // Once the list holds MAX_DEVICES rows, unmatched detections are dropped without
                // being counted anywhere.
                out.size >= MAX_DEVICES -> Unit
                else -> {
                    out += d
                    fresh += out.lastIndex
                }
            }
        }
        return out
    }
}
