/*
 * Turns gestures on a shelf item into UI state. Each gesture first fires a haptic tap, then either
 * fills a dialog state or opens a book directly. The multi flag decides whether the handler acts
 * on the whole shelfBook list or on the primary set alone.
 */
package education.poly.tutor.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import education.poly.tutor.Haptics

// Long press asks to delete the shelf entry, a tap opens it; shelves with several sets offer a choice first.
internal class ShelfTapHandler(
    private val multi: Boolean,
    private val shelfBook: List<TextsStore.CsvSet>,
    private val primary: TextsStore.CsvSet,
    private val deleteChoice: MutableState<List<TextsStore.CsvSet>?>,
    private val deleteCandidate: MutableState<TextsStore.CsvSet?>,
    private val openBook: (String) -> Unit,
    private val openChoice: MutableState<List<TextsStore.CsvSet>?>,
) : PointerInputEventHandler {
    /**
     * A long press never deletes anything directly; it only sets deleteChoice or deleteCandidate
     * for a dialog to act on.
     */
    override suspend fun PointerInputScope.invoke(): Unit =
        detectTapGestures(
                onLongPress = { _ ->
                    Haptics.tap()
                    if (multi) deleteChoice.value = shelfBook
                    else deleteCandidate.value = primary
                },
            ) { _ ->
                Haptics.tap()
                // With a single set, a tap skips the choice and opens the book by the primary
                // set's set_id.
                if (multi) openChoice.value = shelfBook
                else openBook(primary.set_id)
            }
}
