package com.a42r.scooterparking.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsing + serialization for the privacy JSON shapes:
 *  - a `"privacy"` array → `List<PrivacyFinding>` ([findings]).
 *  - a response's top-level `"photos"` array → findings routed per photo by its `"index"` ([perPhoto]).
 *  - per-photo state → JSON: [toJson] (a finding or a redaction box), [overridesToJson] (a photo's overrides
 *    JSONArray), [entry] (the per-photo privacy object), [photoPrivacy] (the array string), [hasFindings].
 *  - the user-redaction set ([RedactBox] + a [RedactMode] per photo): [redactionToJson] / [redactionFromJson].
 */
object PrivacyJson {

    /**
     * Each element becomes a Double, or null when absent or non-numeric (optDouble yields NaN
     * there), so positions stay aligned with x,y,w,h; a null array gives null.
     */
    private fun doubles(a: JSONArray?): List<Double?>? = a?.let { arr -> (0 until arr.length()).map { arr.optDouble(it).takeIf { v -> !v.isNaN() } } }

    /** Parse a `"privacy"` array → findings, capped at 20. */
    fun findings(a: JSONArray?): List<PrivacyFinding> {
        if (a == null) return emptyList()
        val out = mutableListOf<PrivacyFinding>()
        for (i in 0 until a.length()) {
            val obj = a.optJSONObject(i) ?: continue
            // "box" is either an array or an object; "w"/"h" fall back to "width"/"height", and a missing value is null.
            val coords = obj.optJSONArray("box")?.let(::doubles)
                ?: obj.optJSONObject("box")?.let { b -> listOf(b.optDouble("x"), b.optDouble("y"), b.optDouble("w", b.optDouble("width")), b.optDouble("h", b.optDouble("height"))).map { v -> v.takeIf { !it.isNaN() } } }
            // A "box_2d" that parses takes precedence over "box"; the "box" coordinates are only
            // used when it is absent or unusable.
            val box = AiBoxes.parseAiBox(obj, "box_2d", "")
            val conf = obj.optDouble("confidence").takeIf { !it.isNaN() }
            val f = if (box != null) {
                // An unknown type drops the finding; a missing confidence defaults to 0.5.
                PrivacyType.fromWire(obj.optString("type"))?.let {
                    // Confidence is clamped to 0..1, so a model-sent 1.7 stores as 1.0 and -0.2 as
                    // 0.0.
                    PrivacyFinding(it, box, (conf ?: 0.5).coerceIn(0.0, 1.0).toFloat())
                }
            } else {
                // No "box_2d": build the finding from the "box" coordinates.
                Privacy.finding(obj.optString("type"), coords, conf)
            }
            // The "overridden" flag survives a save and reload, since toJson writes it back for
            // overridden findings.
            if (f != null) out += if (obj.optBoolean("overridden", false)) f.copy(overridden = true) else f
        }
        // The cap applies after parsing, so dropped or unparseable entries do not count toward the
        // 20.
        return out.take(Privacy.MAX_FINDINGS_PER_PHOTO)
    }

    /**
     * Parse a response's top-level `"photos"` array →
     * each entry's `"privacy"` findings routed to the photo it names by its 1-based `"index"`. Returns one list per
     * input photo (index `i` ↔ photo `i+1`); a photo the model omitted (or an out-of-range index) gets no findings.
     */
    fun perPhoto(o: JSONObject, n: Int): List<List<PrivacyFinding>> {
        val out = MutableList(n) { mutableListOf<PrivacyFinding>() }
        val arr = o.optJSONArray("photos") ?: return out
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            // Missing "index" → assume array order.
            val idx = if (p.has("index")) p.optInt("index", i + 1) - 1 else i
            // Duplicate indices accumulate: two entries naming the same photo both add their
            // findings to it.
            if (idx !in 0 until n) continue
            out[idx].addAll(findings(p.optJSONArray("privacy")))
        }
        return out
    }

    /** One finding → its storage object. Overridden findings are also tagged `source: "ai"` and `overridden: true`. */
    fun toJson(f: PrivacyFinding): JSONObject =
        JSONObject().put("type", f.type.wire)
            .put("box", JSONArray().put(f.box.x).put(f.box.y).put(f.box.w).put(f.box.h))
            .put("confidence", f.confidence.toDouble()).apply {
                if (f.overridden) put("source", "ai").put("overridden", true)
            }

    /** A photo's overrides → a JSONArray, or null when it has none. */
    fun overridesToJson(p: PhotoPrivacy): JSONArray? {
        if (p.overridden.isEmpty()) return null
        return JSONArray().also { arr -> p.overridden.forEach { arr.put(toJson(it)) } }
    }

    /**
     * Per-photo privacy object with "findings" and "choice". Only a user-redacted photo saved as
     * "blurred" stores the user's boxes plus overrides, the mode and "redacted_by"; otherwise the
     * AI findings are stored, and a null photo gives an empty findings array.
     */
    fun entry(p: PhotoPrivacy?, choice: String): JSONObject {
        val o = JSONObject()
        if (p != null && p.userRedacted && choice == "blurred") {
            // User-redacted and blurred: the findings are the user's boxes plus the overrides, tagged with the mode
            // and marked as redacted by the user.
            val redaction = p.redaction!!
            val arr = JSONArray()
            redaction.boxes.forEach { arr.put(toJson(it)) }
            p.overridden.forEach { arr.put(toJson(it)) }
            o.put("findings", arr).put("choice", choice).put("mode", redaction.mode.wire).put("redacted_by", "user")
        } else {
            val arr = JSONArray()
            p?.findings?.forEach { arr.put(toJson(it)) }
            o.put("findings", arr).put("choice", choice)
        }
        return o
    }

    /** Does a saved entry record at least one finding? A missing or non-array `findings` reads as none. */
    fun hasFindings(entry: JSONObject): Boolean = (entry.optJSONArray("findings")?.length() ?: 0) > 0

    /** The array string storing each photo's privacy entry. */
    fun photoPrivacy(entries: List<Pair<PhotoPrivacy, String>>): String =
        JSONArray().also { arr -> entries.forEach { (p, c) -> arr.put(entry(p, c)) } }.toString()

    /** The storage `"box"` value: a 4-element `x,y,w,h` JSONArray. */
    private fun boxJson(b: NormBox): JSONArray = JSONArray().put(b.x).put(b.y).put(b.w).put(b.h)

    /** A [RedactBox] → its storage object. A user-drawn box is stored with confidence 1.0, any other with at
     *  least 0.6. */
    fun toJson(b: RedactBox): JSONObject =
        JSONObject().put("type", b.type.wire).put("box", boxJson(b.box))
            .put("confidence", (if (b.source == BoxSource.USER) 1.0f else maxOf(b.confidence, Privacy.FLAG_CONFIDENCE)).toDouble())
            .put("source", b.source.wire)

    /** The user's box set + mode → JSON. */
    fun redactionToJson(r: UserRedaction): JSONObject {
        // Unlike toJson(RedactBox), confidence is stored as-is, so a reload keeps the original
        // value instead of the 0.6 floor or 1.0.
        val boxes = JSONArray()
        r.boxes.forEach { b ->
            boxes.put(
                JSONObject()
                    .put("type", b.type.wire)
                    .put("box", boxJson(b.box))
                    .put("source", b.source.wire)
                    .put("confidence", b.confidence.toDouble()),
            )
        }
        return JSONObject().put("mode", r.mode.wire).put("boxes", boxes)
    }

    /** JSON → a [UserRedaction], or null when it carries no usable boxes. An absent / unknown per-box `type` falls
     *  back to [PrivacyType.OTHER_PII]; at most 20 boxes are kept. */
    fun redactionFromJson(o: JSONObject?): UserRedaction? {
        val arr = o?.optJSONArray("boxes") ?: return null
        val boxes = buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Boxes that Privacy.box rejects are skipped, and skipped entries do not count
                // toward the 20-box cap.
                val box = Privacy.box(doubles(obj.optJSONArray("box"))) ?: continue
                val type = PrivacyType.fromWire(obj.optString("type")) ?: PrivacyType.OTHER_PII
                val source = BoxSource.fromWire(obj.optString("source"))
                // A missing confidence reads as 1.0, the user-drawn default.
                add(RedactBox(box, type, source, obj.optDouble("confidence", 1.0).toFloat().coerceIn(0f, 1f)))
            }
        }.take(Privacy.MAX_BOXES_PER_PHOTO)
        // An empty or fully invalid box list yields null rather than an empty redaction.
        if (boxes.isEmpty()) return null
        // o is non-null here because a null o returned at the first line.
        return UserRedaction(boxes = boxes, mode = RedactMode.fromWire(o!!.optString("mode")))
    }
}
