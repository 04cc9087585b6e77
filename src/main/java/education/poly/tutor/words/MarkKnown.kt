/*
 * Binds one browse row with its context, language and row list into a no-argument callback that
 * marks the word known.
 */
package education.poly.tutor.words

import android.content.Context

import androidx.compose.runtime.MutableState

import education.poly.tutor.textlayout.WordStatus

internal class MarkKnown(
    private val row: WordsQueries.BrowseRow,
    private val context: Context,
    private val language: String,
    private val rows: MutableState<List<WordsQueries.BrowseRow>>,
) : () -> Unit {
    override fun invoke() { markWord(context, language, rows, row, WordStatus.known) }
}
