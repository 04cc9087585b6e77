package education.poly.tutor.chat

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import education.poly.tutor.Haptics
import kotlin.math.abs

internal class ChatViewSwipeUpHandler(
    private val shell: ChatShellModel,
    private val continueMinDyPx: Float,
    private val pullDownTolerancePx: Float,
    private val lastContinueAt: LongArray,
    private val context: Context,
    private val listState: LazyListState,
    private val atBottomSlopPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
                    // The Initial pass with requireUnconsumed = false lets this see drags even
                    // while the list consumes them for scrolling.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // Sample at-bottom at touch-down, before any movement.
                    val wasAtBottom = chatViewAtBottomNow(listState, atBottomSlopPx)
                    var accDx = 0f   // cumulative horizontal drag
                    var accDy = 0f   // cumulative vertical drag (negative = upward)
                    var maxDy = 0f   // largest cumulative downward drag seen
                    while (true) {
                        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                        // If the tracked pointer is missing from an event, the gesture ends
                        // without continuing.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                        // Lifting the finger ends tracking; the decision below uses the totals up
                        // to this point.
                        if (!change.pressed) break
                        val dx = change.position.x - change.previousPosition.x
                        val dy = change.position.y - change.previousPosition.y
                        accDx += dx
                        accDy += dy
                        // maxDy starts at 0, so it records only downward excursions: down 10 then
                        // up 80 gives accDy -70 and maxDy 10.
                        if (accDy > maxDy) maxDy = accDy
                    }
                    // Continue only on a clear upward drag that began at the
                    // bottom, never went down past the tolerance, and was more
                    // vertical than horizontal. Repeats within 600 ms are ignored.
                    if (shell.queued_sentence_count > 0 &&
                        wasAtBottom &&                              // started at the bottom
                        accDy <= -continueMinDyPx &&                // sustained upward drag
                        maxDy <= pullDownTolerancePx &&             // never pulled down past the tolerance
                        abs(accDx) < abs(accDy)                     // vertical, not horizontal
                    ) {
                        val now = System.currentTimeMillis()
                        // The one-element array keeps the last accepted time across gestures:
                        // after a swipe accepted at 1000 ms, one at 1500 is ignored and one at
                        // 1600 passes.
                        if (now - lastContinueAt[0] >= 600) {
                            lastContinueAt[0] = now
                            Haptics.tap()
                            SwipeHint.shared(context).record_advance()
                            shell.continue_to_next_sentence()
                        }
                    }
                }
    }
}
