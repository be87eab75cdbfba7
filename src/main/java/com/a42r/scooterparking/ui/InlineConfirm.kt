/*
 * Implements a two-step inline "remove" confirmation for thumbnails in Compose.
 * rememberInlineConfirm keeps one controller per composition and, whenever its state changes while
 * a key is set, waits the remaining time and then expires it. RemovableThumb shows a remove badge
 * that calls request(key); while isPending(key) holds, it shows a "Remove?" overlay and a
 * RemoveConfirmPill next to the thumbnail. inlineConfirmScope, applied to an enclosing container,
 * cancels the pending confirmation on any press outside the pill. The pill reports its coordinates
 * into the same controller, so the scope modifier and the pill must share one controller instance.
 */
package com.a42r.scooterparking.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun rememberInlineConfirm(): InlineConfirmController {
    val c = remember { InlineConfirmController() }
    // Using state as the LaunchedEffect key restarts the timer on every new state value and
    // cancels the delay coroutine of the previous one.
    val state = c.state
    // Expire a pending confirmation once its remaining time has elapsed.
    LaunchedEffect(state) {
        // Reads c.state again rather than the captured value, and only a set key arms the timer,
        // so an idle state launches nothing.
        if (c.state.key != null) {
            // The clamp keeps an already overdue entry from getting a negative delay: a remaining
            // of -200 ms becomes 0, and expire runs at once.
            delay(c.remaining().coerceAtLeast(0L))
            c.expire()
        }
    }
    return c
}

/**
 * Stores the container's coordinates so the press position, which is local to this container, can
 * be compared with the pill's bounds.
 */
fun Modifier.inlineConfirmScope(c: InlineConfirmController): Modifier =
    onGloballyPositioned { c.scopeCoords = it }
        .pointerInput(c) {
            awaitEachGesture {
                // The Initial pass with requireUnconsumed = false sees every press before the
                // children handle it, even a press a child consumes. The press is not consumed
                // here, so the buttons still get their clicks.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                if (c.state.key != null) {
                    val scope = c.scopeCoords
                    val control = c.controlCoords
                    // localBoundingBoxOf maps the pill's bounds into the container's space. If
                    // either coordinate set is null or detached, the press counts as outside. A
                    // press on the pill's check button counts as inside, so no cancel happens and
                    // the click goes through. A press anywhere else cancels.
                    val insideControl = scope != null && control != null &&
                        scope.isAttached && control.isAttached &&
                        scope.localBoundingBoxOf(control).contains(down.position)
                    if (!insideControl) c.cancel()
                }
            }
        }

@Composable
fun RemovableThumb(
    key: String,
    what: String,
    controller: InlineConfirmController,
    onRemove: () -> Unit,
    thumbModifier: Modifier,
    thumb: @Composable BoxScope.() -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // This one flag picks the overlay and decides whether the pill is shown, so only the thumbnail
    // whose key is pending changes.
    val confirming = controller.isPending(key)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.animateContentSize(),
    ) {
        // thumbModifier sets the thumbnail's bounds, and the pending overlay below fills exactly
        // those bounds through matchParentSize.
        Box(modifier = thumbModifier, contentAlignment = Alignment.TopStart) {
            thumb()
            if (!confirming) {
                // Hit target >= 48 dp even when the visible badge is small.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(48.dp)
                        .clickable(
                            onClickLabel = "Remove $what",
                            role = Role.Button,
                            onClick = {
                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                controller.request(key)
                            },
                        )
                        .semantics { contentDescription = "Remove $what" },
                    contentAlignment = Alignment.TopEnd,
                ) {
                    // Visible badge: smaller icon on a scrim.
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .size(26.dp)
                            .background(Color(0xCC000000), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.White,
                        )
                    }
                }
            } else {
                // Tinted pending overlay scoped to this thumbnail.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Color(0xAA000000),
                            RoundedCornerShape(8.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Remove?",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 2.dp),
                    )
                }
            }
        }
        if (confirming) {
            // The pill sits beside the thumbnail rather than over it, so it does not cover the
            // image.
            Spacer(Modifier.width(4.dp))
            RemoveConfirmPill(what = what, controller = controller, key = key, onRemove = onRemove)
        }
    }
}

/**
 * The confirm pill rendered while a key is in the pending state, announced
 * politely to accessibility services.
 */
@Composable
fun RemoveConfirmPill(
    what: String,
    controller: InlineConfirmController,
    key: String,
    onRemove: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    val shape = RoundedCornerShape(24.dp)
    Surface(
        shape = shape,
        color = Color(0xEE000000),
        modifier = Modifier
            .onGloballyPositioned { controller.controlCoords = it }
            .semantics {
                // A polite live region announces the prompt when the pill appears, without
                // interrupting speech already in progress.
                liveRegion = LiveRegionMode.Polite
                contentDescription = "Remove $what? Confirm or keep."
            },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = {
                    if (controller.confirm(key)) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onRemove()
                    }
                },
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                Icon(Icons.Filled.Check, contentDescription = "Yes, remove $what")
            }
            // cancel takes no key, so the Keep button clears whatever confirmation is pending.
            IconButton(onClick = { controller.cancel() }) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Keep $what",
                    tint = Color.White,
                )
            }
        }
    }
}
