/*
 * Restores the saved reading position by jumping, without animation, to the chapter's furthest
 * line, placed about 40% down the viewport.
 */
package education.poly.tutor.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToFurthestLine(
    bookIndex: Int,
    chapter: Int,
    model: ReaderLines,
    listState: LazyListState,
    viewportHeightPx: Float,
    loadedGeneration: MutableIntState,
    progress: MutableState<ReaderProgress>,
) {
    // Does nothing while loadedGeneration is still 0.
    if (loadedGeneration.intValue == 0) return
    val st = progress.value.chapter_state(bookIndex, chapter)
    // Skips finished chapters, a furthest line of 3 or less, and one at or past line_count.
    if (st == null || st.read || st.furthest_line <= 3 || st.furthest_line >= model.line_count) return
    val index = model.lines.indexOfFirst { it.line_number == st.furthest_line }
    if (index >= 0) {
        listState.scrollToItem(
            index,
            scrollOffset = -(viewportHeightPx * 0.4f).toInt(),
        )
    }
}
