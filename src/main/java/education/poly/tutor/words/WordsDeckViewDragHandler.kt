/*
 * Turns horizontal drags on a deck card into a decision about its word. Each drag delta is added
 * to the shared drag offset at once, so the card follows the finger. On release the offset is
 * compared with thresholdPx: past it to the right, the card is handed to deckStackFly with
 * direction 1f and the word is marked known. Past it to the left, the card flies with -1f and the
 * word is skipped. Anything in between springs back to zero.
 */
package education.poly.tutor.words

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import education.poly.tutor.textlayout.WordStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WordsDeckViewDragHandler(
    private val drag: Animatable<Float, AnimationVector1D>,
    private val thresholdPx: Float,
    private val item: WordsModel.DeckItem,
    private val model: WordsModel,
    private val scope: CoroutineScope,
    private val flying: MutableState<WordsModel.DeckItem?>,
    private val flyDrag: Animatable<Float, AnimationVector1D>,
    private val screenWidthPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                val x = drag.value
                if (x > thresholdPx) {
                    // The release offset x goes along so the fly-away can start where the finger
                    // let go. For example, with a threshold of 100 px, a release at 150 px takes
                    // this branch.
                    deckStackFly(
                        scope,
                        flying,
                        flyDrag,
                        screenWidthPx,
                        item,
                        1f,
                        x
                    )
                    // The mark is issued right after the fly-away is launched, not after it
                    // finishes.
                    model.mark(item.word, WordStatus.known)
                } else if (x < -thresholdPx) {
                    deckStackFly(
                        scope,
                        flying,
                        flyDrag,
                        screenWidthPx,
                        item,
                        -1f,
                        x
                    )
                    model.skip(item.word)
                } else {
                    // Neither threshold was crossed, for example x = 40 with a threshold of 100.
                    // The card springs back to its resting offset of 0.
                    scope.launch { drag.animateTo(0f, spring(stiffness = 1500f, dampingRatio = 0.7f)) }
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                scope.launch { drag.snapTo(drag.value + dragAmount) }
            },
        )
    }
}
