package education.poly.tutor.reader

import androidx.compose.runtime.MutableState
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun bookTapped(
    book: DiscoverBook,
    scope: CoroutineScope, store: TextsStore, onSetSelected: (String) -> Unit,
    busy: MutableState<Boolean>, status: MutableState<String?>,
    refreshCounter: MutableState<Int>, discoverVisible: MutableState<Boolean>,
    pendingBook: MutableState<DiscoverBook?>,
) {
    Haptics.tap()
    // Exactly one available entry acts at once. Zero or several go to the pending-book selection.
    if (book.available.size == 1) scope.launch {
        bookTapAction(book, store, onSetSelected, busy, status, refreshCounter, discoverVisible)
    } else selectDiscoverBook(pendingBook, book)
}

private fun catalogRefreshed(scope: CoroutineScope, store: CatalogStore) {
    scope.launch { catalogRefreshAction(store) }
}

private fun csvSetChosen(set: TextsStore.CsvSet, selectedCsvSet: MutableState<TextsStore.CsvSet?>) {
    selectCsvSet(selectedCsvSet, set)
}

private fun csvSetCleared(scope: CoroutineScope, store: TextsStore, csv: TextsStore.CsvSet, selectedCsvSet: MutableState<TextsStore.CsvSet?>) {
    // launch returns before storing finishes, so the selection clears immediately.
    scope.launch { storeCsvSet(store, csv) }; selectCsvSet(selectedCsvSet, null)
}

private fun ownTextCleared(scope: CoroutineScope, store: TextsStore, own: TextsStore.OwnText, selectedOwn: MutableState<TextsStore.OwnText?>) {
    scope.launch { storeOwnText(store, own) }; selectOwnText(selectedOwn, null)
}

private fun publishedEntryTapped(
    scope: CoroutineScope, entry: PublishedSetEntry, book: DiscoverBook,
    store: TextsStore, onSetSelected: (String) -> Unit,
    busy: MutableState<Boolean>, status: MutableState<String?>,
    refreshCounter: MutableState<Int>, discoverVisible: MutableState<Boolean>,
) {
    scope.launch {
        publishedEntryAction(entry, book, store, onSetSelected, busy, status, refreshCounter, discoverVisible)
    }
}

private fun setTapped(onSetSelected: (String) -> Unit, set: TextsStore.CsvSet) {
    Haptics.tap(); onSetSelected(set.set_id)
}

/**
 * Only the first two characters of s pick the version, so "en-US" looks up "en". Otherwise
 * canonical metadata is used, and with neither the sum is 0.
 */
private fun totalChapters(s: String, set: TextsStore.CsvSet): Int =
    (set.version(s.take(2))?.metadata?.books ?: set.canonical?.metadata?.books ?: emptyList()).sumOf { it.chapters }

private fun chapterLabel(i: Int, i1: Int, set: TextsStore.CsvSet): String {
    val books = set.canonical?.metadata?.books ?: emptyList()
    val book = books.firstOrNull { it.index == i }
    // The title is prefixed only when there are several books and one has index i.
    return if (books.size > 1 && book != null) "${book.title} · ${I18n.t("chapter_n_title", mapOf("index" to "$i1"))}"
    else I18n.t("chapter_n_title", mapOf("index" to "$i1"))
}

// Groups sets by book id, keeping the order in which each book was first seen.
private fun shelfBooks(sets: List<TextsStore.CsvSet>, bookIdFor: (String) -> String?): List<List<TextsStore.CsvSet>> {
    val order = mutableListOf<String>(); val groups = mutableMapOf<String, MutableList<TextsStore.CsvSet>>()
    // A set with no book id falls back to its own set_id and forms a one-set shelf. A key enters
    // order only the first time it is seen.
    for (set in sets) { val key = bookIdFor(set.set_id) ?: set.set_id; if (key !in groups) order += key; groups.getOrPut(key) { mutableListOf() } += set }
    // Every key in order has a group, so the empty-list fallback is never reached.
    return order.map { groups[it] ?: mutableListOf() }
}
