package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.Report

// A report covers one operator only, so an incident with several operators
// becomes several reports: the draft's device rows group by operator and each
// group is composed into its own report.
object IncidentSplitter {
    /**
     * Operator names match case-insensitively and ignoring surrounding spaces, so "Lime " and
     * "lime" land in one group.
     */
    private fun key(d: DeviceDraft) = d.operator.trim().lowercase()

    fun groups(devices: List<DeviceDraft>, moreDevices: Int = 0): List<OperatorGroup> {
        // Excluded rows are dropped before grouping, so an operator whose devices are all unticked
        // gets no group and no email.
        val inc = devices.filter { it.included }
        // Groups follow the order each operator first appears among included devices; that order
        // decides which group gets index 0.
        return inc.map { key(it) }.distinct().mapIndexed { i, k ->
            val ds = inc.filter { key(it) == k }
            OperatorGroup(
                operator = ds.first().operator.trim(),
                otherOperator = ds.any { it.otherOperator },
                otherOperatorEmail = ds.firstOrNull { it.otherOperator && it.otherOperatorEmail.isNotBlank() }
                    ?.otherOperatorEmail ?: "",
                devices = ds,
                // "+N more" can't be attributed to an operator, so it
                // rides along with the first group.
                moreDevices = if (i == 0) moreDevices else 0,
            )
        }
    }

    // Each operator's report gets its own suffix only when the incident
    // actually splits, so a single-operator report keeps the incident
    // reference unchanged.
    fun refFor(incidentRef: String, index: Int, groupCount: Int): String =
        if (groupCount <= 1) incidentRef else ReportRef.withSuffix(incidentRef, index + 1)

    data class Composed(val recipient: String, val subject: String, val body: String)

    fun split(
        template: Report,
        incidentRef: String,
        devices: List<DeviceDraft>,
        moreDevices: Int,
        compose: (OperatorGroup, ref: String, multi: Boolean) -> Composed,
    ): List<Report> {
        // Empty or all-excluded device lists give no groups, so split returns an empty list and no
        // report is built.
        val gs = groups(devices, moreDevices)
        return gs.mapIndexed { i, g ->
            val ref = refFor(incidentRef, i, gs.size)
            val c = compose(g, ref, gs.size > 1)
            template.copy(
                id = if (i == 0) template.id else 0,
                ref = ref,
                brand = g.operator.ifBlank { null },
                // The first listed ID becomes the visible deviceId;
                // the full set also rides in devicesJson for reopen.
                deviceId = g.devices.firstOrNull { it.deviceId.isNotBlank() }?.deviceId,
                recipient = c.recipient,
                subject = c.subject,
                body = c.body,
                urgent = urgent(g, template.urgent),
                incidentRef = incidentRef,
                devicesJson = DeviceDraft.listToJson(g.devices, g.moreDevices),
            )
        }
    }

    // A group is urgent when any of its devices is, each device falling back
    // to the incident's flag.
    fun urgent(group: OperatorGroup, incidentUrgent: Boolean): Boolean =
        group.devices.any { it.urgent ?: incidentUrgent }

    // Every device in a report row; rows without devicesJson fall back to the
    // brand/deviceId columns.
    fun devicesOf(r: Report): List<DeviceDraft> =
        DeviceDraft.listFromJson(r.devicesJson).ifEmpty {
            // Legacy rows yield exactly one device, with blank strings where brand or deviceId was
            // null.
            listOf(DeviceDraft(operator = r.brand ?: "", deviceId = r.deviceId ?: ""))
        }

    // Devices past the first are named in the notes instead. {moreDevices}
    // devices arrived without a readable ID at all, so there's nothing to name.
    fun alsoNote(devices: List<DeviceDraft>, moreDevices: Int = 0): String {
        // Example: devices #12, #34 and one blank ID with moreDevices 2 give "Also: #34, ID not
        // readable, 2 more (IDs not visible)".
        val also = devices.drop(1).map { it.deviceId.ifBlank { null }?.let { id -> "#$id" } ?: "ID not readable" } +
            if (moreDevices > 0) listOf("$moreDevices more (IDs not visible)") else emptyList()
        return if (also.isEmpty()) "" else "Also: " + also.joinToString(", ")
    }

    fun notesWithAlso(notes: String, devices: List<DeviceDraft>, moreDevices: Int = 0): String {
        val also = alsoNote(devices, moreDevices)
        if (also.isEmpty()) return notes
        // Blank notes are replaced by the note; otherwise trailing whitespace is trimmed so the
        // note sits on the next line.
        return if (notes.isBlank()) also else "${notes.trimEnd()}\n$also"
    }

    fun summaryLine(devices: List<DeviceDraft>, moreDevices: Int): String {
        val all = devices.count { it.included } + moreDevices
        // Operator count ignores moreDevices, since those can't be tied to an operator; one email
        // goes per group, matching split.
        val ops = groups(devices).size
        return "$all device${if (all == 1) "" else "s"} · $ops operator${if (ops == 1) "" else "s"} " +
            "· $ops email${if (ops == 1) "" else "s"} will be sent"
    }
}
