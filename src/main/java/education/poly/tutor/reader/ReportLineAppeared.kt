/*
 * Passes a line's appearance on to readerViewLineAppeared, reordering the arguments to match that
 * function's parameter order.
 */
package education.poly.tutor.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun reportLineAppeared(
    setId: String,
    bookIndex: Int,
    chapter: Int,
    model: ReaderLines,
    progress: MutableState<ReaderProgress>,
    furthestSeen: MutableIntState,
    lastSaved: MutableIntState,
    line: ReaderLines.Line,
) {
    readerViewLineAppeared(bookIndex, chapter, model, furthestSeen, progress, setId, lastSaved, line)
}
