package com.a42r.scooterparking.ui.wizard

import com.a42r.scooterparking.domain.AiLimits
import com.a42r.scooterparking.domain.DeviceConfidence
import com.a42r.scooterparking.domain.LocationStatus

/**
 * The guided report wizard's flow rules, as pure functions of a snapshot of the form
 * ([WizardFacts]).
 *
 *  AI photo analysis is an optional step: when it is not in play the wizard drops it via
 *  [steps], and the remaining steps run unchanged.
 */
object WizardFlow {

    /** Location accuracy, in metres, that counts as a good fix. */
    const val GOOD_ACCURACY_M: Float = 50f

    /** The report-confidence thresholds. */
    object Confidence {
        /** Device-ID read confidence below this needs the user to confirm it. */
        const val DEVICE_ID_MIN: Float = 0.7f

        /** Location accuracy worse than this (metres) is flagged as approximate. */
        const val LOCATION_ACCURACY_M: Float = 50f

        /** Operator read confidence below this needs the user to confirm it. */
        const val OPERATOR_MIN: Float = 0.8f

        /** A draft older than this is treated as stale. */
        const val STALE_AFTER_MS: Long = 24L * 60 * 60 * 1000

        /** Minimum photos for a submittable report. */
        const val MIN_PHOTOS: Int = 2
    }

    /**
     * The reason AI analysis can't be attempted, or `null` when it can. Missing AI setup
     * (no OpenRouter account / model) comes first, then a key problem, then a limit.
     */
    fun aiUnavailableReason(
        aiReady: Boolean, keyProblem: String?, limit: AiLimits.Scope?,
    ): String? = when {
        !aiReady -> "AI analysis needs your OpenRouter account: connect it and choose a model in " +
            "Settings → AI. You can still send this report — tap Next and fill in the details yourself."
        keyProblem != null -> "$keyProblem You can still send this report — tap Next."
        limit != null    -> limit.message
        else             -> null
    }

    /** Whether the AI step is in play: AI mode, unless the report is ready without an analysis. */
    fun analyseIncluded(f: WizardFacts): Boolean =
        f.aiMode && (f.phase != ReportPhase.READY || f.aiAnalysed)

    /** The ordered wizard steps. The optional AI step is dropped when [analyseIncluded] is false. */
    fun steps(f: WizardFacts): List<WizardStep> =
        if (analyseIncluded(f)) WizardStep.entries
        else WizardStep.entries.filter { it != WizardStep.ANALYSE }

    /**
     * Where the wizard may stand for [f]'s phase: capture parks on photos, an analysis in
     * progress or unavailable parks on the AI step, and a ready report keeps [step] unless it is
     * the AI step while that step is not included — then location.
     */
    fun coerce(step: WizardStep, f: WizardFacts): WizardStep = when (f.phase) {
        // The step the user asked for is ignored until the phase reaches READY.
        ReportPhase.CAPTURE -> WizardStep.PHOTOS
        ReportPhase.ANALYSING,
        ReportPhase.AI_UNAVAILABLE -> WizardStep.ANALYSE
        ReportPhase.READY ->
            if (step == WizardStep.ANALYSE && !analyseIncluded(f)) WizardStep.LOCATION else step
    }

    /** The step after [step], or null at the end. */
    fun next(step: WizardStep, f: WizardFacts): WizardStep? {
        val s = steps(f)
        // An unknown step gives indexOf -1, so next() returns the first step rather than null;
        // getOrNull turns running past the end into null.
        return s.getOrNull(s.indexOf(step) + 1)
    }

    /** The step before [step], or null at the start. */
    fun previous(step: WizardStep, f: WizardFacts): WizardStep? {
        val s = steps(f)
        // A step that is absent from the list (ANALYSE after being dropped) gives index -2, which
        // getOrNull turns into null.
        return s.getOrNull(s.indexOf(step) - 1)
    }

    /**
     * Where the Next button on [step] actually goes. With [returnToReview], a step whose
     * blockers are already clear returns straight to Review instead of walking the remaining
     * steps (the photos step is never short-circuited).
     */
    fun nextFrom(step: WizardStep, f: WizardFacts, returnToReview: Boolean): WizardStep? =
        if (returnToReview && step != WizardStep.PHOTOS && blockers(step, f).isEmpty())
            /**
             * Jumping straight to REVIEW skips blockers on later steps, which Review lists again
             * through reviewIssues.
             */
            WizardStep.REVIEW
        else next(step, f)

    /** [step]'s 1-based position and the number of steps. */
    fun position(step: WizardStep, f: WizardFacts): Pair<Int, Int> {
        val s = steps(f)
        // A step that is not in the list reports position 0 of n.
        return (s.indexOf(step) + 1) to s.size
    }

    /** Where "Check details" lands: the earliest step past the AI check that still has an open
     *  uncertainty, else [ADJUST_START]. */
    fun checkDetailsStart(f: WizardFacts): WizardStep =
        uncertainties(f).map(Uncertainty::step)
            .filter { it.ordinal > WizardStep.ANALYSE.ordinal }
            .minByOrNull(WizardStep::ordinal)
            ?: ADJUST_START

    /** Where "Adjust details" lands — past the photo AI check. */
    val ADJUST_START: WizardStep = WizardStep.LOCATION

    /** Saving for later is offered once the coach is ready and there is at least one photo. */
    fun offerSaveForLater(f: WizardFacts): Boolean =
        f.coachReady && maxOf(f.candidateCount, f.photoCount) > 0

    /** Where the photos step starts: nothing while photos are on hand, else the remembered
     *  source, else the user's choice. */
    fun photoStart(remembered: PhotoSource?, candidateCount: Int): PhotoStart = when {
        // Photos already on hand take priority over a remembered source, so the camera or gallery
        // never opens on top of existing candidates.
        candidateCount > 0            -> PhotoStart.NONE
        remembered == PhotoSource.CAMERA  -> PhotoStart.OPEN_CAMERA
        remembered == PhotoSource.GALLERY -> PhotoStart.OPEN_GALLERY
        else                      -> PhotoStart.CHOOSE
    }

    /**
     * The photos bar offers a source choice only during capture; every later phase shows a plain
     * Next.
     */
    fun photosBar(f: WizardFacts): PhotosBar =
        if (f.phase == ReportPhase.CAPTURE) PhotosBar.CHOICE else PhotosBar.NEXT

    /** Analysis can run with a photo on hand, AI available, and no shot check in progress. */
    fun canAnalyse(f: WizardFacts): Boolean =
        maxOf(f.candidateCount, f.photoCount) > 0 && f.aiUnavailableReason == null && !f.shotChecking

    /**
     * A finished analysis shows Next, but a running shot check keeps Analyse on screen so the user
     * cannot move past the check.
     */
    fun analyseButton(f: WizardFacts): AnalyseButton =
        if (f.analysisReady && !f.shotChecking) AnalyseButton.NEXT else AnalyseButton.ANALYSE

    /** The re-check offer: analysed, photos added since, and AI neither blocked nor unavailable. */
    fun offerRecheck(f: WizardFacts): Boolean =
        f.aiAnalysed && f.photosAdded && !f.aiBlocked && f.aiUnavailableReason == null

    /** Where the photos step's Next goes: no AI mode skips analysis; capture starts it; changed
     *  photos after an analysis re-analyse unless AI is blocked; an analysed report goes to the
     *  summary. */
    fun photosNext(
        f: WizardFacts,
        photosChangedSinceAnalysis: Boolean = f.photosAdded,
    ): PhotosNext = when {
        // Leaving AI mode always skips analysis, even when an earlier analysis exists.
        !f.aiMode            -> PhotosNext.SKIP_ANALYSIS
        f.phase == ReportPhase.CAPTURE -> PhotosNext.START_ANALYSIS
        // A blocked AI leaves changed photos going to the summary without a new analysis.
        f.aiAnalysed && photosChangedSinceAnalysis && !f.aiBlocked -> PhotosNext.REANALYSE
        f.aiAnalysed         -> PhotosNext.TO_SUMMARY
        else                 -> PhotosNext.SKIP_ANALYSIS
    }

    /**
     * Which step a resumed draft opens on: the first step (other than the AI check and Review)
     * that is still open — it has a blocker, or it is the photos step with fewer than 2 photos —
     * when that comes before [WizardStep.PROBLEMS] (analysis ready) or [WizardStep.REVIEW];
     * otherwise that step.
     */
    fun draftEntryStep(f: WizardFacts, analysisReady: Boolean): WizardStep {
        fun stepOpen(step: WizardStep) = step != WizardStep.ANALYSE && step != WizardStep.REVIEW &&
            (blockers(step, f).isNotEmpty() || (step == WizardStep.PHOTOS && f.photoCount < Confidence.MIN_PHOTOS))
        val openStep = steps(f).firstOrNull { stepOpen(it) }
        val target = if (analysisReady) WizardStep.PROBLEMS else WizardStep.REVIEW
        // Relies on enum order: an open step earlier than the target wins. For example, location
        // missing with analysis ready gives LOCATION rather than PROBLEMS.
        return if (openStep != null && openStep < target) openStep else target
    }

    /** The pre-submission summary is shown only after a completed AI analysis. */
    fun showSummary(f: WizardFacts): Boolean =
        f.aiMode && f.aiAnalysed && f.phase == ReportPhase.READY

    /** What the summary offers: send when confident, else check the details or save a draft. */
    fun summaryActions(f: WizardFacts): List<SummaryAction> =
        if (confident(f)) listOf(SummaryAction.SUBMIT, SummaryAction.ADJUST)
        else listOf(SummaryAction.CHECK_DETAILS, SummaryAction.SAVE_DRAFT)

    /** Every detail that is not confidently known, each with the step that fixes it. */
    fun uncertainties(f: WizardFacts): List<Uncertainty> = buildList {
        if (f.multiDevice) {
            if (f.includedDevices.isEmpty())
                add(Uncertainty(UncertainKind.OPERATOR, WizardStep.OPERATOR, "No device switched on"))
            f.allDevices.forEachIndexed { i, d ->
                val n = i + 1
                if (d.included) {
                    when {
                        d.operator.isBlank() ->
                            add(Uncertainty(UncertainKind.OPERATOR, WizardStep.OPERATOR, "Device $n: operator not identified"))
                        !DeviceConfidence.operatorOk(d) ->
                            add(Uncertainty(UncertainKind.OPERATOR, WizardStep.OPERATOR, "Device $n: operator unsure"))
                    }
                    when {
                        // An empty ID marked as unreadable falls through to idOk, so that check
                        // decides whether such a device is flagged.
                        d.deviceId.isBlank() && !d.idUnreadable ->
                            add(Uncertainty(UncertainKind.DEVICE_ID, WizardStep.OPERATOR,
                                "Device $n: ID not read — type it or mark it not readable"))
                        !DeviceConfidence.idOk(d) ->
                            add(Uncertainty(UncertainKind.DEVICE_ID, WizardStep.OPERATOR,
                                "Device $n: ID unsure — please check it"))
                    }
                    // Any text containing '@' counts as an email here; the same loose test is used
                    // in blockers and deviceBlockers.
                    if (d.otherOperator && !d.otherOperatorEmail.contains('@'))
                        add(Uncertainty(UncertainKind.DETAILS, WizardStep.OPERATOR,
                            "Device $n: ${d.operator}'s email is missing"))
                }
            }
        } else {
            when {
                f.operator.isBlank() ->
                    add(Uncertainty(UncertainKind.OPERATOR, WizardStep.OPERATOR, "Operator not identified"))
                f.operatorConfidence < Confidence.OPERATOR_MIN ->
                    add(Uncertainty(UncertainKind.OPERATOR, WizardStep.OPERATOR, "Operator unsure"))
            }
            // In single-device mode, the first device's unreadable flag stands in for the whole
            // report; with no devices the flag counts as false.
            val idUnreadable = f.devices.firstOrNull()?.idUnreadable == true
            when {
                !f.deviceIdRead && !idUnreadable ->
                    add(Uncertainty(UncertainKind.DEVICE_ID, WizardStep.OPERATOR, "Device ID not read"))
                // Confidence only matters once an ID has been read; an unread ID is handled by the
                // branch above.
                f.deviceIdRead && f.deviceIdConfidence < Confidence.DEVICE_ID_MIN ->
                    add(Uncertainty(UncertainKind.DEVICE_ID, WizardStep.OPERATOR,
                        "Device ID unsure — please check it"))
            }
        }

        // A report counts as uncertain while no problem is picked; a problem the user adds by hand
        // clears this, even after an AI run that found none.
        if (f.reasonCount == 0)
            add(Uncertainty(UncertainKind.REASONS, WizardStep.PROBLEMS, "No problem picked"))

        when {
            !f.hasLocation && f.locationStatus == LocationStatus.FINDING ->
                add(Uncertainty(UncertainKind.LOCATION, WizardStep.LOCATION, "Finding your location…"))
            !f.hasLocation ->
                add(Uncertainty(UncertainKind.LOCATION, WizardStep.LOCATION, "Location missing"))
            // A location taken from a photo is never flagged as approximate, whatever its
            // accuracy. Accuracy is compared with >, so exactly 50 m passes.
            !f.locationFromPhoto && f.locationAccuracyM != null && f.locationAccuracyM > Confidence.LOCATION_ACCURACY_M ->
                add(Uncertainty(UncertainKind.LOCATION, WizardStep.LOCATION,
                    "Location approximate ±${f.locationAccuracyM.toInt()} m"))
        }

        if (f.photoCount < Confidence.MIN_PHOTOS)
            add(Uncertainty(UncertainKind.PHOTOS, WizardStep.PHOTOS,
                "At least ${Confidence.MIN_PHOTOS} photos needed (${f.photoCount} included)"))
        if (f.photosAdded)
            add(Uncertainty(UncertainKind.PHOTOS_CHANGED, WizardStep.PHOTOS,
                "Photos added since the AI check — re-check them with AI"))
        if (f.privacyUndecided > 0)
            add(Uncertainty(UncertainKind.PRIVACY, WizardStep.PHOTOS, "Faces or number plates to review"))
        if (f.blurFailed > 0)
            add(Uncertainty(UncertainKind.BLUR_FAILED, WizardStep.PHOTOS, "A photo couldn't be blurred"))

        // A draft seen too long ago.
        if (f.staleDraft)
            // Only the message depends on savedLaterDraft; which age makes a draft stale is
            // decided by whoever sets staleDraft.
            add(Uncertainty(UncertainKind.STALE, WizardStep.REVIEW,
                if (f.savedLaterDraft) "Saved for later more than 6 hours ago — it may have been moved"
                else "Seen more than a day ago"))

        // The single-device operator's email.
        if (!f.multiDevice && f.otherOperator && !f.otherOperatorEmail.contains('@'))
            add(Uncertainty(UncertainKind.DETAILS, WizardStep.OPERATOR, "The operator's email is missing"))

        // The reporter's own contact details.
        if (f.contactIncomplete)
            add(Uncertainty(UncertainKind.DETAILS, WizardStep.PROBLEMS,
                "Your name or email is missing"))
    }

    /** No uncertainty left. */
    fun confident(f: WizardFacts): Boolean = uncertainties(f).isEmpty()

    /** What keeps [step]'s Next from advancing, phrased for the user. */
    fun blockers(step: WizardStep, f: WizardFacts): List<String> = buildList {
        when (step) {
            WizardStep.PHOTOS -> when {
                // Candidates count here as well, so a photo that was taken but not included gets
                // the second, more specific message.
                maxOf(f.candidateCount, f.photoCount) == 0 -> add("Add at least one photo to continue.")
                // A photo is on hand but none is included.
                f.photoCount == 0 -> add("Include at least one photo to continue.")
            }
            // The AI step holds while the analysis runs or when AI turned out unavailable.
            WizardStep.ANALYSE -> when (f.phase) {
                ReportPhase.CAPTURE, ReportPhase.ANALYSING ->
                    add("Waiting for the AI to read the photos…")
                ReportPhase.AI_UNAVAILABLE ->
                    add("Choose one of the options above to continue.")
                else -> {}
            }
            WizardStep.LOCATION -> {
                if (!f.hasLocation) add("Set the location: use GPS, or search an address.")
            }
            WizardStep.OPERATOR -> when {
                // In multi-device mode the single-device operator fields are ignored completely.
                f.multiDevice -> addAll(deviceBlockers(f).map(WizardIssue::message))
                f.operator.isBlank() -> add("Choose the operator.")
                f.otherOperator && !f.otherOperatorEmail.contains('@') ->
                    add("Add the operator's email.")
            }
            WizardStep.PROBLEMS -> {
                if (f.reasonCount == 0) add("Pick at least one problem.")
                if (f.contactIncomplete)
                    add("Add your name or email (Personal settings), or turn off “Share my contact details”.")
            }
            else -> {}
        }
    }

    /**
     * The multi-device operator blockers. Each device-specific one carries
     * [WizardIssue.switchOffDevice], since switching that device off also resolves it.
     */
    fun deviceBlockers(f: WizardFacts): List<WizardIssue> = buildList {
        if (f.includedDevices.isEmpty())
            add(WizardIssue(WizardStep.OPERATOR, "Switch on at least one device."))
        f.allDevices.forEachIndexed { i, d ->
            val n = i + 1
            // Skipped devices still use up an index, so device numbers and switchOffDevice stay
            // tied to the position in allDevices.
            if (!d.included) return@forEachIndexed
            when {
                d.operator.isBlank() -> add(WizardIssue(
                    WizardStep.OPERATOR,
                    "Choose the operator for device $n.",
                    switchOffDevice = i,
                ))
                d.otherOperator && !d.otherOperatorEmail.contains('@') ->
                    add(WizardIssue(
                        WizardStep.OPERATOR,
                        "Add ${d.operator}'s email, or switch device $n off.",
                        switchOffDevice = i,
                    ))
            }
        }
    }

    /** Everything Review lists before sending: the photo minimum, then each later step's blockers. */
    fun reviewIssues(f: WizardFacts): List<WizardIssue> = buildList {
        // Review needs 2 photos even though the photos step lets the user continue with one.
        if (f.photoCount < Confidence.MIN_PHOTOS)
            add(WizardIssue(WizardStep.PHOTOS, "At least 2 photos (${f.photoCount} so far)."))
        for (step in listOf(WizardStep.LOCATION, WizardStep.OPERATOR, WizardStep.PROBLEMS)) {
            // This uses deviceBlockers directly so each multi-device issue keeps its
            // switchOffDevice index, which the message-only blockers() would drop.
            if (step == WizardStep.OPERATOR && f.multiDevice) {
                addAll(deviceBlockers(f))
                continue
            }
            for (message in blockers(step, f)) add(WizardIssue(step, message))
        }
    }
}
