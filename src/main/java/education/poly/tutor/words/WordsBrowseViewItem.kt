package education.poly.tutor.words

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the row at index i of a lazy list with its two row actions, and loads more rows when it
 * draws the last loaded row.
 */
class WordsBrowseViewItem(
    private val items: List<WordsQueries.BrowseRow>,
    private val context: Context,
    private val language: String,
    private val rows: MutableState<List<WordsQueries.BrowseRow>>,
    private val reachedEnd: MutableState<Boolean>,
    private val tab: MutableState<WordsQueries.BrowseTab>,
    private val search: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // Keyed on row, context and language, so recomposition reuses the same callback until one
        // of them changes.
        val onKnown: () -> Unit = remember(context, language, row) {
            MarkKnown(
                row = row,
                context = context,
                language = language,
                rows = rows,
            )
        }
        val onIgnore: () -> Unit = remember(context, language, row) {
            MarkIgnored(
                row = row,
                context = context,
                language = language,
                rows = rows,
            )
        }
        BrowseRowItem(row, onKnown, onIgnore)
        // Reaching the last row triggers loading more rows.
        if (i == rows.value.size - 1) {
            // Keyed on language only, so a language change restarts the effect below.
            val loadNext: suspend CoroutineScope.() -> Unit = remember(language) {
                { loadMoreAction(reachedEnd, tab, search, rows, language) }
            }
            // Keyed on the list size and the language, so the load runs once per page size and
            // starts again after a load grows the list or with the new language's block.
            LaunchedEffect(rows.value.size, language, block = loadNext)
        }
    }
}
