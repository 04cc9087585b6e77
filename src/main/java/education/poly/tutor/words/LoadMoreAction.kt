/*
 * Forwards its arguments unchanged and in the same order to loadMore, adding no behavior of its
 * own.
 */
package education.poly.tutor.words

import androidx.compose.runtime.MutableState

internal suspend fun loadMoreAction(
    reachedEnd: MutableState<Boolean>,
    tab: MutableState<WordsQueries.BrowseTab>,
    search: MutableState<String>,
    rows: MutableState<List<WordsQueries.BrowseRow>>,
    language: String,
) {
    loadMore(reachedEnd, tab, search, rows, language)
}
