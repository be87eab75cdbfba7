package com.a42r.scooterparking.domain

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Pure helpers for photo privacy: geometry, parsing of model findings, blur rects and copy.
 */
object Privacy {

    /** At or above this confidence a model-reported finding counts as detected. */
    const val FLAG_CONFIDENCE = 0.60f

    /** IoU above this between two same-typed findings (tolerating the overlay padding)
     *  transfers a user override across a re-scan. */
    const val SAME_FINDING_IOU = 0.50f

    /** Base padding as a fraction of the box's edge (so small text blurs whole, not just a
     *  sliver), floored at MIN_PAD_PX so a tiny box still gets breathing room. */
    const val PAD_FRACTION = 0.15f
    const val MIN_PAD_PX = 4

    // Per-photo caps.
    const val MAX_FINDINGS_PER_PHOTO = 20
    const val MAX_BOXES_PER_PHOTO = 20

    /** The prompt clause asking the model to locate privacy findings per photo. */
    const val PROMPT =
        "Also include \"photos\": an array with one entry per photo, in the order given: " +
        "{\"index\": photo number starting at 1, \"privacy\": [{\"type\": \"face\"|\"license_plate\"|" +
        "\"other_pii\", \"box_2d\": [ymin, xmin, ymax, xmax], \"confidence\": 0..1}]}. " +
        "privacy lists every recognisable human face, every readable car or motorbike number " +
        "plate, and other personal information (a house or unit number on private property, a " +
        "name badge, a readable name, phone number or address) visible in that photo. " +
        "Never flag the shared scooter's or e-bike's own vehicle ID, fleet number, QR code, operator logo or its plate — those identify the hired vehicle, not a person. The number printed on the scooter's deck, stem, mudguard or battery, or on a sticker or plate attached to it, is the vehicle ID — never a number plate: shared scooters and e-bikes have no car-style number plates. " +
        "Only people's faces, car or motorbike number plates and other personal data count. " +
        // Locate, never identify.
        "box_2d encloses the whole face / plate / text: \"box_2d\" = [ymin, xmin, ymax, xmax]: " +
        "integers 0 to 1000, normalised to the photo's height (y) and width (x), with 0,0 the " +
        "top-left corner - y first. Example: a box from 38% to 61% across and 33% to 48% down " +
        "is \"box_2d\": [330, 380, 480, 610]. Use an empty array when there is none. " +
        "Only detect and locate: never identify, name or describe anyone. "

    /** The clause that keeps the hired vehicle's own markings out of the findings. */
    const val NOT_THE_SCOOTER =
        "Never flag the shared scooter's or e-bike's own vehicle ID, fleet number, QR code, " +
        "operator logo or its plate — those identify the hired vehicle, not a person. The " +
        "number printed on the scooter's deck, stem, mudguard or battery, or on a sticker or " +
        "plate attached to it, is the vehicle ID — never a number plate: shared scooters and e-bikes have no car-style number plates. " +
        "Only people's faces, car or motorbike number plates and other personal data count. "

    // ── Geometry ────────────────────────────────────────────────────────────

    fun iou(a: NormBox, b: NormBox): Float {
        val ix = max(0f, min(a.x + a.w, b.x + b.w) - max(a.x, b.x))
        val iy = max(0f, min(a.y + a.h, b.y + b.h) - max(a.y, b.y))
        val inter = ix * iy
        // Union is zero only when both boxes have zero area; returning 0 avoids a 0/0 NaN.
        val union = a.w * a.h + b.w * b.h - inter
        return if (union <= 0f) 0f else inter / union
    }

    /**
     * Does [f] describe the finding at ([type], [box])? Same type AND
     * (IoU > 0.5 with the RAW box, or IoU > 0.5 with the PADDED box — exact rects differ as
     * the image bytes differ on re-scan even when the user re-flags "the same" person).
     */
    fun sameFinding(f: PrivacyFinding, type: PrivacyType, box: NormBox): Boolean {
        if (f.type != type) return false
        // The stored box is padded but the fresh one is not, so a fresh box that fits inside the
        // padding margin still matches.
        return iou(f.box, box) > SAME_FINDING_IOU ||
            iou(BoxGeometry.padded(f.box, PAD_FRACTION), box) > SAME_FINDING_IOU
    }

    /**
     * Carry overrides across a re-scan: for each freshly-scanned
     * finding, if any OLD overridden finding matches it (same type, IoU>0.5), it arrives
     * overridden.
     */
    fun carryOverrides(
        old: List<PrivacyFinding>,
        fresh: List<PrivacyFinding>,
    ): List<PrivacyFinding> {
        val overridden = old.filter { it.overridden }
        // With no old overrides the fresh list is returned as is, without copying.
        if (overridden.isEmpty()) return fresh
        // Only old findings with overridden set can pass overrides forward; fresh findings that
        // match nothing keep their own flag.
        return fresh.map { f ->
            if (overridden.any { sameFinding(it, f.type, f.box) }) f.copy(overridden = true) else f
        }
    }

    /** Per-type override button labels, incl. the licence-plate guard. */
    fun overrideLabel(type: PrivacyType): String =
        if (type == PrivacyType.LICENSE_PLATE) "This is the scooter's ID, not a car plate"
        else "Not personal info — keep visible"

    // ── Parse ───────────────────────────────────────────────────────────────

    /**
     * Normalise four model box values (0–1 floats OR the 0–1000 convention — a value > 1
     * means the latter, divide by 1000) to a NormBox clamped into the image. A near-zero
     * width or height → null (dropped as noise).
     */
    fun box(values: List<Double?>?): NormBox? {
        if (values == null || values.size != 4) return null
        // A null, infinite or NaN value returns null from box() itself through the non-local
        // return, so one bad value drops the whole box.
        val raw = values.map { v -> if (v == null || v.isInfinite() || v.isNaN()) return null; v }
        // A single value above 1 switches all four to the 0–1000 scale; [0.2, 0.3, 500, 600]
        // becomes [0.0002, 0.0003, 0.5, 0.6].
        val v = if (raw.any { it > 1.0 }) {
            // 0–1000 convention: every value must lie within it.
            if (raw.any { it < 0.0 || it > 1000.0 }) return null
            raw.map { it / 1000.0 }
        } else raw
        val x = v[0].coerceIn(0.0, 1.0)
        val y = v[1].coerceIn(0.0, 1.0)
        // Width is capped at the space left right of x, so x=0.9 with w=0.3 gives w=0.1 and the
        // box never leaves the image.
        val w = v[2].coerceIn(0.0, 1.0 - x)
        val h = v[3].coerceIn(0.0, 1.0 - y)
        // Anything at most 0.002 wide or tall (2 units on the 0–1000 scale) counts as noise.
        if (w <= 0.002 || h <= 0.002) return null
        return NormBox(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat())
    }

    /** Parse one finding object; drop unknown type or degenerate box. */
    fun finding(type: String?, box: List<Double?>?, confidence: Double?): PrivacyFinding? {
        val t = PrivacyType.fromWire(type) ?: return null  // unknown type → dropped
        val b = box(box) ?: return null
        // A missing or non-finite confidence becomes 0.5, which is below FLAG_CONFIDENCE, so such
        // a finding is kept but not flagged.
        val c = confidence?.takeIf { !it.isInfinite() && !it.isNaN() } ?: 0.5
        return PrivacyFinding(t, b, c.coerceIn(0.0, 1.0).toFloat())
    }

    // ── Pixel rect ──────────────────────────────────────────────────────────

    /** A finding box padded + scaled to photo-pixel space for the blur; null when empty. */
    fun toPixelRect(
        box: NormBox,
        width: Int,
        height: Int,
        pad: Float = PAD_FRACTION,
        minPad: Int = MIN_PAD_PX,
    ): PixelRect? {
        if (width <= 0 || height <= 0) return null
        // Padding scales with the box but never drops under minPad; a 10px-wide box with pad 0.15
        // gets 4px, not 1.5px.
        val padX = max(minPad.toFloat(), width * box.w * pad)
        val padY = max(minPad.toFloat(), height * box.h * pad)
        // floor on the left/top and ceil on the right/bottom only ever grow the rect, so edge
        // pixels of the finding are always covered.
        var l = floor(width * box.x - padX).toInt()
        var t = floor(height * box.y - padY).toInt()
        var r = ceil(width * (box.x + box.w) + padX).toInt()
        var b = ceil(height * (box.y + box.h) + padY).toInt()
        l = l.coerceAtLeast(0); t = t.coerceAtLeast(0)
        r = r.coerceAtMost(width); b = b.coerceAtMost(height)
        // Clamping can leave an empty or inverted rect when the box lies on or past an image edge;
        // null means nothing to blur.
        if (r - l < 1 || b - t < 1) return null
        return PixelRect(l, t, r, b)
    }

    // ── Copy ────────────────────────────────────────────────────────────────

    /** Distinct labels of the flagged findings, joined as "a, b and c". */
    fun describe(findings: List<PrivacyFinding>): String {
        // distinct() keeps first-seen order, so two faces and a plate read "Face and Plate".
        val labels = findings.filter { it.flagged }.map { it.type.label }.distinct()
        return when (labels.size) {
            0 -> ""
            // Two labels join with no comma: "a and b"; three become "a, b and c".
            1 -> labels[0]
            else -> labels.dropLast(1).joinToString(", ") + " and " + labels.last()
        }
    }

    /** Coach copy naming each photo with flagged findings; empty when there are none. */
    fun coachMessage(perPhoto: List<List<PrivacyFinding>>): String {
        val photoClauses = perPhoto.mapIndexedNotNull { i, findings ->
            describe(findings).takeIf { it.isNotEmpty() }?.let { "Photo ${i + 1} shows $it" }
        }
        if (photoClauses.isEmpty()) return ""
        return photoClauses.joinToString("; ") +
            " — please retake it without people or number plates in shot, or we'll blur it."
    }

    // ── Send decision ───────────────────────────────────────────────────────

    /**
     * How a photo is sent: a photo that will be blurred goes as its blurred copy when
     * [redactedCopyMade], and is blocked otherwise; any other photo goes as the original.
     */
    fun sendDecision(p: PhotoPrivacy?, redactedCopyMade: Boolean): PhotoSend = when {
        // A null PhotoPrivacy or willBlur set to false or null always sends the original.
        p?.willBlur != true -> PhotoSend.ORIGINAL
        redactedCopyMade -> PhotoSend.REDACTED
        else -> PhotoSend.BLOCKED  // fail closed: never send the raw photo
    }

    /** The analytics `choice` wire value for one photo. */
    fun wireChoice(p: PhotoPrivacy?): String = when {
        p == null -> "none"
        // userRedacted is checked before anything else, so a photo the user redacted reports
        // "blurred" even with no flagged findings.
        p.userRedacted -> "blurred"
        // A KEEP choice reports "keep" only when something is flagged; otherwise it reports
        // "none".
        p.flagged.isEmpty() -> "none"
        p.choice == PrivacyChoice.KEEP -> "keep"
        else -> "blurred"
    }
}
