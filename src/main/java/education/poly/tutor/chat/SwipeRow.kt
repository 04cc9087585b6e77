package education.poly.tutor.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import education.poly.tutor.Haptics
import education.poly.tutor.Theme
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_button

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// A row whose content can be dragged horizontally. Swipe right past the threshold to delete; swipe left
// to reveal a row of action buttons. While the buttons are showing, a right swipe past half the threshold
// closes the row again. The content draws over an opaque background, so the layers below only show where
// the content has been dragged away.
@Composable
fun SwipeRow(
    enabled: Boolean = true,
    on_delete: (() -> Unit)? = null,
    reveal_actions: List<SwipeRowAction> = emptyList(),
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // 19dp icons in 56dp-wide press targets.
    val itemWidth = 56.dp
    val screenWidthPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    val thresholdPx = with(density) { 80.dp.toPx() }
    val recognizeSlop = with(density) { 25.dp.toPx() }
    // Each action takes 56dp, so three actions reveal 168dp.
    val revealWidthPx = with(density) { (reveal_actions.size * itemWidth.value).dp.toPx() }
    val dragX = remember { Animatable(0f) }
    // 0 = closed, -revealWidthPx = action buttons revealed (left swipes only).
    val committed = remember { mutableFloatStateOf(0f) }
    val isDeleting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The gesture below outlives recompositions, so it reads the newest delete callback from here.
    val latest_on_delete by rememberUpdatedState(on_delete)
    // Starting a new animateTo cancels the one still running, so the newest target wins.
    fun springTo(target: Float) = scope.launch { dragX.animateTo(target, spring(dampingRatio = 0.8f, stiffness = 380f)) }
    fun close() { committed.floatValue = 0f; springTo(0f) }

    // Clip the whole row (content + layers below) to its bounds; hidden once the delete animation has run.
    Box(modifier = Modifier.fillMaxWidth().alpha(if (isDeleting.value) 0f else 1f).clipToBounds()) {
        // Trash indicator on the left, faded in with pull distance.
        if (on_delete != null) Row(
            Modifier
                .matchParentSize()
                .padding(start = 4.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // Left drags make pull negative, and the alpha clamp keeps the trash hidden then.
            val pull = dragX.value
            Box(
                modifier = Modifier.alpha((pull / thresholdPx).coerceIn(0f, 1f)),
            ) { Icon(TutorIcons.trash, 19.dp, Color.Red) }
            Spacer(Modifier.weight(1f))
        }
        // Action buttons on the right, revealed by swiping left; visible only while the row is dragged left.
        if (reveal_actions.isNotEmpty()) Row(
            modifier = Modifier
                .matchParentSize()
                .alpha(if (dragX.value < -1f) 1f else 0f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.weight(1f))
            reveal_actions.forEach { action ->
                Box(
                    modifier = Modifier
                        .width(itemWidth)
                        .fillMaxHeight()
                        .press_button {
                            Haptics.tap()
                            action.action()
                            // After an action runs, the row closes so the buttons are hidden
                            // again.
                            close()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(action.icon, 19.dp, action.tint ?: Theme.colors.color_secondary, action.accessibility_id)
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(dragX.value.roundToInt(), 0) }
                .background(Theme.colors.background)
                .pointerInput(enabled, on_delete != null, reveal_actions.size) {
                    // With nothing to do, the block returns without watching for gestures. A
                    // change to any key restarts it.
                    if (!enabled || (on_delete == null && reveal_actions.isEmpty())) return@pointerInput
                    awaitEachGesture {
                        // Drags are tracked even when a child inside the content has already
                        // consumed the press.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        var sumX = 0f
                        var sumY = 0f
                        var lock = false
                        while (true) {
                            val event = awaitPointerEvent()
                            // Tracking ends once the first pointer is no longer in the event.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) {
                                if (lock) {
                                    // A real drag happened: settle into the committed state. A small twitch
                                    // (< threshold) snaps back to where it was instead of closing the row.
                                    if (committed.floatValue == 0f) when {
                                        // The content slides out to the screen width, then the row
                                        // is hidden. on_delete runs about 20ms after that.
                                        sumX > thresholdPx && on_delete != null -> { Haptics.tap(); scope.launch { dragX.animateTo(screenWidthPx, tween(180)); isDeleting.value = true; delay(20); latest_on_delete?.invoke() } }
                                        sumX < -thresholdPx && reveal_actions.isNotEmpty() -> { Haptics.tap(); committed.floatValue = -revealWidthPx; springTo(-revealWidthPx) }
                                        else -> springTo(0f)
                                    } else {
                                        // On an open row, a right drag past half the threshold
                                        // (40dp) closes it. Any smaller or leftward drag springs
                                        // back to the revealed position.
                                        if (sumX > thresholdPx / 2f) close() else springTo(-revealWidthPx)
                                    }
                                }
                                break
                            }
                            val pos = change.positionChange()
                            sumX += pos.x; sumY += pos.y
                            if (!lock) {
                                // Horizontal wins only once it passes 25dp and beats the vertical
                                // total. Vertical wins ties and ends tracking without consuming
                                // anything, so an enclosing scroll keeps the gesture.
                                if (abs(sumX) > recognizeSlop && abs(sumX) > abs(sumY)) lock = true
                                else if (abs(sumY) > recognizeSlop && abs(sumY) >= abs(sumX)) break
                            }
                            if (lock) {
                                // Consuming the change stops parents from scrolling while the row
                                // is being dragged.
                                change.consume()
                                // Offsets start from the committed position, so a drag on an open
                                // row starts at -revealWidthPx. With two actions (112dp revealed),
                                // a 30dp right drag puts the content at -82dp.
                                var target = committed.floatValue + sumX
                                // A direction with no handler is clamped, so the content cannot
                                // move that way.
                                if (on_delete == null) target = target.coerceAtMost(0f)
                                if (reveal_actions.isEmpty()) target = target.coerceAtLeast(0f)
                                // snapTo cancels any running spring, so grabbing a settling row
                                // takes over at once.
                                scope.launch { dragX.snapTo(target) }
                            }
                        }
                    }
                }
        ) { content() }
    }
}
