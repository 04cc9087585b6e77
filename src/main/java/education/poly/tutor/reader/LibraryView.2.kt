package education.poly.tutor.reader

import androidx.compose.runtime.MutableState
import education.poly.tutor.Haptics
import education.poly.tutor.I18n

private fun readCsvSets(state: MutableState<List<TextsStore.CsvSet>>): List<TextsStore.CsvSet> = state.value

private fun readOwnTexts(state: MutableState<List<TextsStore.OwnText>>): List<TextsStore.OwnText> = state.value

private fun readText(state: MutableState<String?>): String? = state.value

private fun readSelectedSet(state: MutableState<TextsStore.CsvSet?>): TextsStore.CsvSet? = state.value

private fun readSelectedSetVariants(state: MutableState<List<TextsStore.CsvSet>>): List<TextsStore.CsvSet> = state.value

private fun readSelectedOwnText(state: MutableState<TextsStore.OwnText?>): TextsStore.OwnText? = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun readSelectedBook(state: MutableState<DiscoverBook?>): DiscoverBook? = state.value

private fun readDiscoverBookSets(state: MutableState<List<TextsStore.CsvSet>>): List<TextsStore.CsvSet> = state.value

private suspend fun reload(
    store: TextsStore,
    csvSetsState: MutableState<List<TextsStore.CsvSet>>,
    ownTextsState: MutableState<List<TextsStore.OwnText>>,
) {
    setCsvSets(csvSetsState, store.csv_sets())
    setOwnTexts(ownTextsState, store.own_texts())
}

/**
 * A set without a level is labelled as the original edition; otherwise the level fills the word
 * count.
 */
private fun levelLabel(entry: PublishedSetEntry): String =
    entry.level?.let { I18n.t("n_words_level", mapOf("count" to it.toString())) }
        ?: I18n.t("original_edition")

// Level label of the published set matching a shelf set, or null when the catalog has no such set.
private fun shelfLevelLabel(store: CatalogStore, set: TextsStore.CsvSet): String? {
    val entry = store.book_entry(set.set_id) ?: return null
    val sets = entry.sets ?: return null
    val match = sets.firstOrNull { it.set_id == set.set_id } ?: return null
    return levelLabel(match)
}

private suspend fun addSet(
    store: TextsStore,
    onAdded: (String) -> Unit,
    pendingState: MutableState<String?>,
    csvSetsState: MutableState<List<TextsStore.CsvSet>>,
    ownTextsState: MutableState<List<TextsStore.OwnText>>,
    errorState: MutableState<String?>,
    entry: PublishedSetEntry,
    s: String,
) {
    // Only one add runs at a time: while the pending state holds a value, further calls return at
    // once.
    if (readText(pendingState) != null) return
    setText(pendingState, s)
    try {
        // Every version's metadata is fetched before the store is touched, so one failed fetch
        // adds nothing.
        val metadata = entry.versions.map { CsvCatalog.fetch_metadata(it.metadata_url) }
        store.add_set(metadata)
        reload(store, csvSetsState, ownTextsState)
        Haptics.tap()
        AutoWarm.warm_added_set(metadata)
        onAdded(entry.set_id)
    } catch (e: Exception) {
        // Falls back to toString when the exception has no message, so the error shown is never
        // null.
        setError(errorState, e.message ?: e.toString())
    } finally {
        // Clearing in finally frees the pending slot after success and failure alike, so a failed
        // add never blocks later ones.
        setText(pendingState, null)
    }
}
