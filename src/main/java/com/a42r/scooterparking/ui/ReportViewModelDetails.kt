package com.a42r.scooterparking.ui

import androidx.lifecycle.viewModelScope
import com.a42r.scooterparking.data.Brand
import com.a42r.scooterparking.data.BrandRegistry
import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.IdReader
import com.a42r.scooterparking.domain.NormBox
import com.a42r.scooterparking.domain.ReportField
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The report's details as the wizard's middle steps edit them: operator and devices, the vehicle
// ID fixed from a photo, and the problems. The members the wizard screen itself calls stand in
// ReportViewModel.

// ---- Operator ---------------------------------------------------------------------------------

/** The operators the drop-down offers. */
fun ReportViewModel.operatorList(): List<Brand> = BrandRegistry.known

/** The user picked [name] from the list; the [firstTime] pick also confirms the operator. */
fun ReportViewModel.selectBrand(name: String, firstTime: Boolean = false) {
    setBrand(name, selected = true)
    // Later picks never reset brandConfirmed; only the first one sets it.
    if (firstTime) _state.update { it.copy(brandConfirmed = true) }
}

/** An operator that isn't listed, with the address its reports go to. */
fun ReportViewModel.setOtherOperator(name: String, email: String) = _state.update {
    it.copy(
        brandText = name.trim(),
        otherOperator = true,
        otherOperatorEmail = email.trim(),
        brandConfirmed = true,
        userEdited = it.userEdited + ReportField.OPERATOR,
    )
}

/** The brand for operator [op]: built from [email] for another operator, else a listed one; null when unknown. */
fun ReportViewModel.brandFor(op: String, other: Boolean, email: String): Brand? = when {
    // A blank operator has no brand, whatever [other] says.
    op.isBlank() -> null
    other -> BrandRegistry.operator(op.trim(), email)
    else -> operatorList().firstOrNull { it.name.equals(op.trim(), ignoreCase = true) } ?: BrandRegistry.match(op)
}


// ---- Vehicle ID (one device) ------------------------------------------------------------------

fun ReportViewModel.setDeviceId(id: String) = _state.update {
    // deviceId and primaryDevice are set together so the single-device fields stay in step.
    it.copy(
        deviceId = id,
        primaryDevice = DeviceIdSetter(id)(it.primaryDevice),
        userEdited = it.userEdited + ReportField.DEVICE_ID,
    )
}

fun ReportViewModel.setIdUnreadable(on: Boolean) =
    _state.update { it.copy(primaryDevice = DeviceUnreadableSetter(on)(it.primaryDevice)) }

// ---- Several devices --------------------------------------------------------------------------

internal fun ReportViewModel.updateDevice(index: Int, change: (DeviceDraft) -> DeviceDraft) = _state.update { s ->
    s.copy(devices = s.devices.mapIndexed { i, d -> if (i == index) change(d) else d })
}

/** The single-device fields as one device of the list. */
private fun ReportViewModel.UiState.asDevice(): DeviceDraft = primaryDevice.copy(
    operator = brandText,
    otherOperator = otherOperator,
    otherOperatorEmail = otherOperatorEmail,
    deviceId = deviceId,
    operatorConfidence = aiCheck?.operatorConfidence ?: 0f,
    idConfidence = aiCheck?.deviceIdConfidence ?: 0f,
    operatorEdited = ReportField.OPERATOR in userEdited,
    idEdited = ReportField.DEVICE_ID in userEdited,
)

/** Back to one device: [d]'s fields become the report's. */
private fun ReportViewModel.UiState.single(d: DeviceDraft?): ReportViewModel.UiState = copy(
    brandText = d?.operator ?: brandText,
    otherOperator = d?.otherOperator ?: otherOperator,
    otherOperatorEmail = d?.otherOperatorEmail ?: otherOperatorEmail,
    deviceId = d?.deviceId ?: deviceId,
    primaryDevice = d ?: primaryDevice,
    devices = emptyList(),
    multiDevice = false,
    multiDeviceOn = false,
    multiDeviceUserSet = true,
)

/**
 * Turns the several-devices review on (the current device first, then an empty one unless devices
 * are listed already) or off, keeping the first device.
 */
fun ReportViewModel.setMultiDevice(on: Boolean) = _state.update { s ->
    if (on) {
        // An existing list is kept as it is. asDevice takes its confidences from aiCheck, 0 when
        // there is none.
        s.copy(
            devices = s.devices.ifEmpty { listOf(s.asDevice(), DeviceDraft()) },
            multiDevice = true,
            multiDeviceOn = true,
            multiDeviceUserSet = true,
        )
    } else {
        // Off with an empty list keeps the current single-device fields. Either way the user's
        // choice is recorded in multiDeviceUserSet.
        s.single(s.devices.firstOrNull())
    }
}

/** Leaves several-devices mode keeping only device [index]. */
fun ReportViewModel.keepOnlyDevice(index: Int) = _state.update { s -> s.single(s.devices.getOrNull(index)) }

fun ReportViewModel.addDevice() = _state.update { it.copy(devices = it.devices + DeviceDraft()) }

/**
 * An index out of range removes nothing.
 */
fun ReportViewModel.removeDevice(index: Int) =
    _state.update { s -> s.copy(devices = s.devices.filterIndexed { i, _ -> i != index }) }

/** Devices counted at the spot without a readable ID; never below 0. */
fun ReportViewModel.setMoreDevices(count: Int) = _state.update { it.copy(moreDevices = count.coerceAtLeast(0)) }

/**
 * Through updateDevice, an index out of range changes no device.
 */
fun ReportViewModel.setDeviceIncluded(index: Int, on: Boolean) = updateDevice(index, DeviceIncludedUpdate(on))

fun ReportViewModel.setDeviceOperator(index: Int, name: String) = updateDevice(index, DeviceOperatorUpdate(name))

fun ReportViewModel.setDeviceUnreadable(index: Int, on: Boolean) = updateDevice(index, DeviceUnreadableSetter(on))

fun ReportViewModel.setDeviceId(index: Int, id: String) = updateDevice(index, DeviceIdSetter(id))

fun ReportViewModel.setDeviceOtherOperatorAt(index: Int, name: String, email: String) =
    updateDevice(index, DeviceOtherOperatorUpdate(name, email))


// ---- Vehicle ID fixed from a photo ------------------------------------------------------------

/** Has the AI look for the vehicle ID on [photo]: where it is and what it says. */
fun ReportViewModel.fixIdFind(photo: File) {
    // Read before the launch. A blank operator goes as null, so the AI gets no operator hint.
    val operator = _state.value.brandText.ifBlank { null }
    // The old result is cleared so it isn't shown while the new find runs.
    _state.update { it.copy(idFixBusy = true, idFixResult = null) }
    viewModelScope.launch {
        // A photo where no box is found keeps the box marked before.
        val found = app.analyzer().findId(photo, operator)
        // A fix closed meanwhile (clearIdFix) drops the answer.
        _state.update { s ->
            if (!s.idFixBusy) s else s.copy(idFixBusy = false, idFixResult = found.read, idFixBox = found.box ?: s.idFixBox)
        }
    }
}

/** Has the AI read the vehicle ID inside [box] of [photo]; the whole photo without a box. */
fun ReportViewModel.fixIdRead(photo: File, box: NormBox?) {
    val operator = _state.value.brandText.ifBlank { null }
    _state.update { it.copy(idFixBusy = true, idFixResult = null) }
    viewModelScope.launch {
        // Without a box the whole photo is read (IdReader.FULL).
        val read = app.analyzer().readId(photo, box ?: IdReader.FULL, operator)
        // As in fixIdFind, an answer that comes after clearIdFix is dropped.
        _state.update { s -> if (!s.idFixBusy) s else s.copy(idFixBusy = false, idFixResult = read) }
    }
}

/** The user's vehicle ID, read from [photo] (its box, when marked, kept for the close-up). */
fun ReportViewModel.saveFixedId(photo: File, box: NormBox?, value: String) {
    // The ID is trimmed before it is stored.
    val id = value.trim()
    val path = photo.absolutePath
    // A newly marked box is kept per photo path; without one, that photo's earlier box is used.
    _state.update { s ->
        s.copy(
            deviceId = id,
            primaryDevice = DeviceIdSetter(id)(s.primaryDevice),
            userEdited = s.userEdited + ReportField.DEVICE_ID,
            idPhoto = path,
            idBox = box ?: s.idBoxes[path],
            idBoxes = if (box != null) s.idBoxes + (path to box) else s.idBoxes,
        )
    }
    // Called after the update, so the pending find or read ends and any late answer is dropped.
    clearIdFix()
}

/** The vehicle ID can't be read on any photo: the ID is left blank and marked so. */
fun ReportViewModel.markIdUnreadable() {
    _state.update {
        it.copy(
            deviceId = "",
            primaryDevice = DeviceUnreadableSetter(true)(DeviceIdSetter("")(it.primaryDevice)),
            userEdited = it.userEdited + ReportField.DEVICE_ID,
        )
    }
    clearIdFix()
}

// ---- Problems ---------------------------------------------------------------------------------

/** Ticks or unticks problem [type]. */
fun ReportViewModel.toggleViolation(type: ViolationType) = _state.update {
    // REASONS counts as edited even when an untick brings the list back to what it was.
    it.copy(
        violations = if (type in it.violations) it.violations - type else it.violations + type,
        userEdited = it.userEdited + ReportField.REASONS,
    )
}

fun ReportViewModel.setNotes(text: String) =
    _state.update { it.copy(notes = text, userEdited = it.userEdited + ReportField.NOTES) }
