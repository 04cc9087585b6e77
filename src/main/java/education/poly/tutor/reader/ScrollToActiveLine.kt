/*
 * Scrolls the list to the line the player is on, and only while it is playing.
 */
package education.poly.tutor.reader

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToActiveLine(
    listen: ListenPlayer,
    model: ReaderLines,
    listState: LazyListState,
    viewportHeightPx: Float,
) {
    val ln = listen.active_line ?: return
    if (!listen.playing) return
    val index = model.lines.indexOfFirst { it.line_number == ln }
    if (index >= 0) {
        val item = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == index }
        // Scrolls only when the row is off screen or clipped at either edge; the negative offset
        // places it about 40% down, e.g. 400 px on a 1000 px viewport.
        if (item == null || item.offset < 0 || item.offset + item.size > viewportHeightPx) {
            listState.animateScrollToItem(index, scrollOffset = -(viewportHeightPx * 0.4f).toInt())
        }
    }
}
