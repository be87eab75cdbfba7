package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.Brand
import com.a42r.scooterparking.data.Violation
import com.a42r.scooterparking.data.ViolationType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object EmailComposer {

    /** Service contact shown in the signature and in the anonymous reporter block. */
    const val SERVICE_EMAIL = "support@reports.example"
    const val SERVICE_SITE = "https://reports.example"

    // Disclosure lines used in the PHOTOS block.
    const val MAP_ATTACHED_LINE = "Map attached - the pin marks the spot."
    const val OTHER_OPERATORS_LINE =
        "Other vehicles in these photos belong to other operators and were reported to them separately."
    const val LINKS_HEADING = "Full-size photos (private links):"

    /** The PHOTOS block's "  <n> photo(s) attached…" line, which [withPhotoLinks] replaces. If the body
     *  has no such line, withPhotoLinks returns the body unchanged. */
    private val PHOTOS_ATTACHED = Regex("(?m)^  \\d+ photos? attached[^\\n]*$")

    /** The email body with the photo-count line swapped for numbered links to the full-size photos;
     *  unchanged when there are no links or no photo-count line. */
    fun withPhotoLinks(body: String, links: List<String>, attachedNote: String? = null): String {
        // With no links, the photo-count line is kept, so the body still says how many photos are
        // attached.
        if (links.isEmpty()) return body
        val replacement = buildString {
            append("  ").append(LINKS_HEADING).append("\n")
            // Links are numbered from 1 in list order.
            links.forEachIndexed { i, url -> append("    Photo ").append(i + 1).append(": ").append(url).append("\n") }
            append("  The links open the full-size photos on reports.example.")
            if (attachedNote != null) append("\n  ").append(attachedNote)
        }
        // Replaced literally, so "$" or "\" in a link or note is kept as written.
        return PHOTOS_ATTACHED.find(body)?.let { body.replaceRange(it.range, replacement) } ?: body
    }

    /** The brand's name, or the generic "ride-share" when there is no named brand. */
    private fun operatorName(brand: Brand?): String = brand?.name?.takeIf { it.isNotBlank() } ?: "ride-share"

    fun subject(
        brand: Brand?,
        deviceId: String?,
        place: Place,
        violations: List<Violation>,
        urgent: Boolean,
        ref: String,
        kind: DeviceKind? = null
    ): String {
        val brandName = operatorName(brand); val kindNoun = (kind ?: DeviceKind.SCOOTER).noun
        // Blank IDs are treated as unreadable, the same as null.
        val id = deviceId?.takeIf { it.isNotBlank() }?.let { "#$it" } ?: "(ID not readable)"
        val raw = if (urgent) {
            "URGENT safety hazard: $brandName $kindNoun $id, ${where(place)} (Ref $ref)"
        } else "${kindNoun.replaceFirstChar { it.uppercase() }} safety report: $brandName $id, ${where(place)} (Ref $ref)"
        // clean runs over the whole subject, so "!" and dashes are removed from the ref and place
        // names too, and any run of whitespace becomes one space.
        return clean(raw)
    }

    internal fun where(place: Place): String {
        // Parts can legitimately contradict (road "Martin Pl", city "Martin"); drop the city if it's
        // already in the road rather than print "Martin Pl, Martin" in a subject line.
        val road = place.road?.trim().orEmpty(); val city = place.city?.trim().orEmpty()
        val parts = buildList {
            if (road.isNotBlank()) add(road)
            // The check is a case-insensitive substring test. Road "Martin Pl" with city "martin"
            // prints just "Martin Pl".
            if (city.isNotBlank() && !road.contains(city, ignoreCase = true)) add(city)
        }
        // This fallback also applies when both road and city are null or blank.
        return parts.joinToString(", ").ifBlank { "location in report" }
    }

    /** Plain hyphens instead of em/en dashes, no "!", single spaces. */
    internal fun clean(s: String) = s.replace('\u2014', '-').replace('\u2013', '-').replace("!", "")
        .replace(Regex("\\s+"), " ").trim()

    fun body(
        brand: Brand?,
        deviceId: String?,
        fix: Fix?,
        place: Place,
        violations: List<Violation>,
        notes: String,
        photoCount: Int,
        observedAt: Long,
        profile: ReporterProfile,
        ref: String,
        urgent: Boolean = false,
        otherOperators: Boolean = false,
        mapAttached: Boolean = false,
        kind: DeviceKind? = null
    ): String {
        val kindNoun = (kind ?: DeviceKind.SCOOTER).noun
        val b = StringBuilder()
        b.append("Hello ").append(operatorName(brand)).append(" support team,\n\n")
        b.append(
            if (urgent) "URGENT: this $kindNoun is in an extremely dangerous position and has caused, or very nearly caused, an accident.\n\n"
            else "Please find below a report of a ${brand?.name?.plus(" ") ?: ""}$kindNoun parked unsafely.\n\n"
        )

        // The core facts — operator, vehicle ID, where, when, the violation, any notes — in a tidy block.
        fact(b, "Operator", brand?.name ?: "Not identified (see photos)")
        // This follows the same blank-equals-unreadable rule as the subject.
        fact(b, "Vehicle ID", deviceId?.takeIf { it.isNotBlank() }?.let { "#$it" } ?: "Not readable (see photos)")
        whereFacts(b, fix, place)
        commonFacts(b, observedAt, violations, urgent, notes, ref)

        b.append("\n")
        b.append(
            if (urgent) "Please treat this as a priority: remove it as soon as possible and check the area is safe."
            else "Could you please arrange for it to be moved or collected and re-parked safely?"
        )
        b.append(" Please quote ").append(ref).append(" in any reply.\n")

        photos(b, photoCount, null, otherOperators, mapAttached)
        tail(b, profile, place, ref)
        return b.toString()
    }

    /** One aligned "  Label:      value" line. */
    private fun fact(b: StringBuilder, label: String, value: String) {
        // 13 columns fit the longest label, "Google Maps:" (12 characters), plus one space. Values
        // therefore start at column 15, which the vehicle list indent below relies on.
        b.append("  ").append(("$label:").padEnd(13)).append(value).append("\n")
    }

    /** Location line, plus the GPS position and a map link when there is a fix. */
    private fun whereFacts(b: StringBuilder, fix: Fix?, place: Place) {
        val where = place.line()
        fact(b, "Location", where.ifBlank { "Address unavailable (use the GPS position)" })
        if (fix != null) {
            val acc = fix.accuracyM?.let { " (+/-${it.toInt()} m)" }.orEmpty()
            // Locale.US keeps a decimal point in the coordinates whatever the device locale is, so
            // the pair stays parseable.
            fact(b, "GPS", "${"%.6f".format(Locale.US, fix.lat)}, ${"%.6f".format(Locale.US, fix.lng)}$acc")
            fact(b, "Google Maps", MapLinks.google(fix))
        }
    }

    /** When it was seen, the problems, the urgent flag, any notes and the reference. */
    private fun commonFacts(
        b: StringBuilder,
        observedAt: Long,
        violations: List<Violation>,
        urgent: Boolean,
        notes: String,
        ref: String
    ) {
        // The date is formatted in the device's default time zone, and "z" prints that zone so the
        // time is unambiguous to the operator.
        fact(b, "Seen", SimpleDateFormat("EEE d MMM yyyy, h:mm a z", Locale.US).format(Date(observedAt)))
        val labels = violations.map { typeLabel(it.type) }
        // With no violations, a non-urgent report still gets a generic Problem line. An urgent one
        // gets none, because its Urgent line already states the problem.
        val problems = labels.ifEmpty { if (!urgent) listOf("Unsafely parked (see photos)") else emptyList() }
        if (problems.isNotEmpty()) fact(b, "Problem", problems.joinToString("; "))
        if (urgent) fact(b, "Urgent", "Yes - caused or nearly caused an accident")
        if (notes.isNotBlank()) fact(b, "Notes", notes.trim().replace(Regex("\\s+"), " "))
        fact(b, "Reference", ref)
    }

    /** PHOTOS block, shared by the single- and multi-vehicle bodies. [multiNote] (the multi-vehicle
     *  "…show every vehicle" suffix) rides after the photo count; [otherOperators]/[mapAttached] add the
     *  matching disclosure lines. */
    private fun photos(b: StringBuilder, photoCount: Int, multiNote: String?, otherOperators: Boolean, mapAttached: Boolean) {
        b.append("\nPHOTOS\n")
        // This line's wording and its two-space indent must keep matching PHOTOS_ATTACHED, or
        // withPhotoLinks silently stops swapping in the links. The multiNote suffix sits before
        // the final period, so it stays inside the matched line.
        b.append(if (photoCount > 0) "  $photoCount photo${if (photoCount == 1) "" else "s"} attached${multiNote ?: ""}.\n" else "  No photos attached.\n")
        if (otherOperators) b.append("  ").append(OTHER_OPERATORS_LINE).append("\n")
        if (mapAttached) b.append("  ").append(MAP_ATTACHED_LINE).append("\n")
    }

    /** Shared letter tail: local rules, escalation, the reporter block (or anonymous pointer), the sign-off
     *  and signature — identical for the single- and multi-vehicle bodies. */
    private fun tail(b: StringBuilder, profile: ReporterProfile, place: Place, ref: String) {
        // Each section is added only when its text is non-blank, so a place with no known rules
        // gets no empty heading.
        Regulations.lookup(place).takeIf { it.isNotBlank() }?.let { b.append("\nLOCAL RULES\n").append(it).append("\n") }
        Regulations.escalation(place).takeIf { it.isNotBlank() }?.let { b.append("\nESCALATION\n").append(it).append("\n") }
        appendReporter(b, profile, place, ref)
        b.append("\nThank you for your help.\n")
        b.append(signature(profile))
    }

    /** The trailing signature — the reporter's name only when they are not anonymous and opted in to
     *  sharing it, then the service's fixed disclosure lines. */
    fun signature(profile: ReporterProfile): String = buildString {
        append("\n--\n")
        // The name is trimmed here but printed as entered in the REPORTER block.
        if (!profile.isAnonymous && profile.includeName && profile.name.isNotBlank()) append("${profile.name.trim()}\n")
        append("Sent with Scooter Parking Crimes on behalf of the reporter, who is responsible for its content.\n")
        append("$SERVICE_EMAIL | $SERVICE_SITE\n")
    }

    /** Subject for the grouped (one report → several vehicles) email. Mirrors [subject] but reflects the
     *  real vehicle count and, when IDs were read, lists them (e.g. "(#84421, #12090)"). [devices] are the
     *  vehicles listed in this report; [moreDevices] counts further vehicles at the spot, so the subject's
     *  count matches the body's "N vehicles at this spot" (which counts [devices]+[moreDevices]). */
    fun subjectFor(
        brand: Brand?,
        devices: List<DeviceDraft>,
        moreDevices: Int,
        place: Place,
        violations: List<Violation>,
        urgent: Boolean,
        ref: String
    ): String {
        // A lone included vehicle reads exactly like a single-vehicle report ("... #35598 ..."); a group —
        // or any report that leaves vehicles out (moreDevices > 0) — gets the grouped "N vehicles (#..)"
        // wording, since the subject's count must match the body's.
        if (devices.size <= 1 && moreDevices == 0) {
            // A single vehicle delegates to subject, so one-vehicle reports look the same
            // whichever entry point is used.
            val d = devices.firstOrNull()
            val candidate = d?.deviceId?.takeIf { it.isNotBlank() }
            // The one included vehicle's own urgent flag also escalates the report.
            return subject(brand, candidate, place, violations, urgent || d?.urgent == true, ref, d?.kind)
        }
        val total = devices.size + moreDevices
        val word = "$total " + vehiclesLabel(brand, devices, total)
        // Surface up to MAX_SUBJECT_IDS real IDs in the subject; overflow folds into the "+N more" trailer
        // so an overflow never reads as an unreadable ID.
        val ids = devices.mapNotNull { it.deviceId.takeIf { id -> id.isNotBlank() } }
        val unread = devices.size - ids.size
        val shown = ids.take(MAX_SUBJECT_IDS).map { "#$it" }
        val parts = if (ids.size > MAX_SUBJECT_IDS) {
            // The trailer counts everything not shown by ID: other read IDs, unreadable ones and
            // moreDevices. For example, 5 read IDs, 1 unreadable and moreDevices 2 give total 8
            // and "(#a, #b, #c +5 more)".
            shown.joinToString(", ") + " +${total - shown.size} more"
        } else {
            // Named-ID parts first, then unreadable, then any vehicles not listed individually.
            val all = buildList {
                addAll(shown)
                if (unread > 0) add("$unread ID" + (if (unread == 1) "" else "s") + " unreadable")
            }
            // Here every read ID is already shown, so the trailer only adds moreDevices. For
            // example, 2 read, 1 unreadable and 1 more give "(#a, #b, 1 ID unreadable +1 more)".
            all.joinToString(", ") + if (moreDevices > 0) " +$moreDevices more" else ""
        }
        val idClause = if (parts.isNotBlank()) " (${parts.trim()})" else ""
        // Per-vehicle escalation, like the body: a vehicle's own flag overrides [urgent], and any one
        // urgent vehicle makes the report urgent.
        val isUrgent = devices.any { it.urgent ?: urgent }
        // Vehicle types can differ at a spot: name the kind only when it's uniform.
        val kinds = devices.map { it.kind ?: DeviceKind.SCOOTER }.toSet()
        // A missing kind counts as scooter, so a scooter and an unset kind still read "Scooter".
        val kindNoun = if (kinds.size == 1) kinds.first().noun else "vehicle"
        val raw = if (isUrgent) "URGENT safety hazard: $word$idClause, ${where(place)} (Ref $ref)"
        else "${kindNoun.replaceFirstChar { it.uppercase() }} safety report: $word$idClause, ${where(place)} (Ref $ref)"
        return clean(raw)
    }

    /**
     * This caps how many IDs appear before the rest fold into "+N more", keeping the subject
     * short.
     */
    private const val MAX_SUBJECT_IDS = 3

    /** Grouped body: one report, one location, every vehicle at that spot in a numbered list instead of
     *  a single Vehicle-ID line. */
    fun bodyFor(
        brand: Brand?,
        devices: List<DeviceDraft>,
        moreDevices: Int,
        fix: Fix?,
        place: Place,
        violations: List<Violation>,
        notes: String,
        photoCount: Int,
        observedAt: Long,
        profile: ReporterProfile,
        ref: String,
        urgent: Boolean = false,
        otherOperators: Boolean = false,
        mapAttached: Boolean = false
    ): String {
        // One vehicle with nothing left out is exactly a single-vehicle report — reuse the flat layout
        // rather than a one-line numbered list.
        if (devices.size <= 1 && moreDevices == 0) {
            // The single-vehicle body is reused here so the layout matches body exactly.
            val d = devices.firstOrNull()
            val candidate = d?.deviceId?.takeIf { it.isNotBlank() }
            // Honour the vehicle's own urgent flag like a multi-vehicle body does.
            val isUrgent = urgent || d?.urgent == true
            // This path passes the merged flag on, so a vehicle flagged false cannot cancel a
            // report-level urgent here.
            return body(brand, candidate, fix, place, violations, notes, photoCount, observedAt, profile, ref, isUrgent, otherOperators, mapAttached, d?.kind)
        }
        val total = devices.size + moreDevices
        // Which listed vehicles are urgent. A vehicle with no flag of its own inherits [urgent]; if any one
        // is urgent the whole report is.
        val urgentIdx = devices.indices.filter { devices[it].urgent ?: urgent }
        // allUrgent switches the wording to "these vehicles are" instead of listing numbers.
        val anyUrgent = urgentIdx.isNotEmpty(); val allUrgent = urgentIdx.size == devices.size
        val b = StringBuilder()
        b.append("Hello ").append(operatorName(brand)).append(" support team,\n\n")
        if (anyUrgent) b.append(
            "URGENT: " + (if (allUrgent) "these vehicles are" else run {
                val n = urgentIdx.map { it + 1 }
                // The numbers are 1-based to match the list below. For example, urgent indices 0,
                // 2 and 3 read "vehicles 1, 3 and 4 are".
                if (n.size == 1) "vehicle ${n[0]} is" else "vehicles ${n.dropLast(1).joinToString(", ")} and ${n.last()} are"
            }) +
                " in an extremely dangerous position and caused, or very nearly caused, an accident.\n"
        )
        b.append("Please find below a report of ").append(total).append(" ").append(vehiclesLabel(brand, devices, total))
            .append(" parked unsafely at one spot.\n\n")

        fact(b, "Operator", brand?.name ?: "Not identified (see photos)")
        fact(b, "Vehicles", "$total ${vehiclesLabel(brand, devices, total)} at this spot")
        // This is 15 spaces, so the numbered vehicles line up under fact values (2 spaces of
        // indent plus a 13-character label).
        val indent = " ".repeat(15)
        devices.forEachIndexed { i, d ->
            // Each vehicle's own kind, scooter by default.
            val noun = (d.kind ?: DeviceKind.SCOOTER).noun.replaceFirstChar { it.uppercase() }
            val idPart = d.deviceId.takeIf { it.isNotBlank() }?.let { "#$it" } ?: "ID not readable"
            b.append("${indent}${i + 1}. $noun $idPart")
            // Each vehicle carries its own escalation, so the dangerous ones stand out in the list.
            if (d.urgent ?: urgent) b.append(" - URGENT")
            // The photo it's tied to (when that photo exists), plus the reporter's description.
            val photoLabel = d.photo?.takeIf { it in 0 until photoCount }?.let { "Photo ${it + 1}" }
            val note = d.description.takeIf { it.isNotBlank() }
            val bits = listOfNotNull(photoLabel, note)
            if (bits.isNotEmpty()) {
                b.append(" (").append(bits.joinToString(", ")).append(")")
            }
            b.append("\n")
        }
        // The unlisted vehicles take their noun from the listed devices' kinds, because their own
        // kinds are not known.
        if (moreDevices > 0) b.append("${indent}+$moreDevices more ${vehiclesLabel(brand, devices, moreDevices)} whose IDs weren't visible\n")

        whereFacts(b, fix, place)
        // anyUrgent, not [urgent], drives the Urgent line, so a single flagged vehicle adds it.
        commonFacts(b, observedAt, violations, anyUrgent, notes, ref)

        b.append("\n")
        b.append(
            if (anyUrgent) "Please treat this as a priority: remove them as soon as possible and check the area is safe."
            else "Could you please arrange for them to be moved or collected and re-parked safely?"
        )
        b.append(" Please quote ").append(ref).append(" in any reply.\n")

        // The grouped body shares one photo set, hence the note that the photos cover every listed
        // vehicle.
        photos(b, photoCount, " (the same photos show every vehicle listed above)", otherOperators, mapAttached)
        tail(b, profile, place, ref)
        return b.toString()
    }

    private fun appendReporter(b: StringBuilder, profile: ReporterProfile, place: Place, ref: String) {
        b.append("\nREPORTER\n")
        // Each contact detail travels only with its own opt-in. Anonymous reports share none of them and
        // instead point the operator back to the service with the reference.
        if (profile.isAnonymous) {
            b.append("  The reporter chose not to share their contact details. To follow up this report, please contact\n")
            b.append("  Scooter Parking Crimes at $SERVICE_EMAIL quoting reference $ref.\n")
            return
        }
        if (profile.includeName && profile.name.isNotBlank()) b.append("  Name:  ${profile.name}\n")
        if (profile.includeEmail && profile.email.isNotBlank()) b.append("  Email: ${profile.email}\n")
        if (profile.includePhone && profile.phone.isNotBlank()) b.append("  Phone: ${profile.phone}\n")
        if (profile.includeCityState) {
            // The area comes from the report's place, not from the reporter's profile. The line is
            // skipped when both city and state are blank.
            listOfNotNull(place.city, place.state).filter { it.isNotBlank() }.joinToString(", ")
                .takeIf { it.isNotBlank() }?.let { b.append("  Area:  $it\n") }
        }
        // This line is printed even when no detail was opted in.
        b.append("  You can reply to the reporter using these details.\n")
    }

    /** Brand-led label for a group of [n] vehicles, e.g. "ride-share scooters". The kind is named only
     *  when every vehicle shares it (no kind counts as scooter); otherwise it reads "vehicle". */
    internal fun vehiclesLabel(brand: Brand?, devices: List<DeviceDraft>, n: Int): String {
        val kinds = devices.map { it.kind ?: DeviceKind.SCOOTER }.toSet()
        val base = if (kinds.size == 1) kinds.first().noun else "vehicle"
        // The plural is formed by appending "s" to the noun.
        val noun = if (n == 1) base else base + "s"
        return "${brand?.name?.plus(" ") ?: "ride-share "}$noun"
    }

    internal fun typeLabel(v: ViolationType) = when (v) {
        ViolationType.BLOCKING_PATH -> "Blocking the footpath / pedestrian path"
        ViolationType.BLOCKING_DOOR_OR_RAMP -> "Blocking a doorway or accessibility ramp"
        ViolationType.IN_ROADWAY -> "Left in the road"
        ViolationType.IN_MEDIAN_OR_GRASS -> "Left on a median strip or grass verge"
        ViolationType.IN_BIKE_LANE -> "Blocking the bike lane"
        ViolationType.DUMPED_OR_DOWN -> "Knocked over / dumped"
        ViolationType.DAMAGED_OR_ABANDONED -> "Appears damaged or abandoned"
        ViolationType.IN_WATER -> "In water"
        ViolationType.DANGEROUS_HAZARD -> "Dangerous hazard to people passing"
        ViolationType.OTHER -> "Other issue (see notes/photos)"
    }
}
