/*
 * Adds the published set the user picked for a discovered book by passing that entry and the
 * book's id to addSet.
 */
package education.poly.tutor.reader

import androidx.compose.runtime.MutableState

internal suspend fun addChosenSet(
    set: PublishedSetEntry,
    choice: DiscoverBook,
    texts: TextsStore,
    openBook: (String) -> Unit,
    addingBookId: MutableState<String?>,
    sets: MutableState<List<TextsStore.CsvSet>>,
    ownTexts: MutableState<List<TextsStore.OwnText>>,
    addError: MutableState<String?>,
): Unit = addSet(texts, openBook, addingBookId, sets, ownTexts, addError, set, choice.book.book_id)
