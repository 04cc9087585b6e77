/*
 * Adds a discovered book's first available published set to the library through addSet, passing
 * the book's id and the shared state holders.
 */
package education.poly.tutor.reader

import androidx.compose.runtime.MutableState

/**
 * book.available must hold at least one entry, because index 0 is read without a check.
 */
internal suspend fun addBookSet(
    book: DiscoverBook,
    texts: TextsStore,
    openBook: (String) -> Unit,
    addingBookId: MutableState<String?>,
    sets: MutableState<List<TextsStore.CsvSet>>,
    ownTexts: MutableState<List<TextsStore.OwnText>>,
    addError: MutableState<String?>,
) =
    addSet(texts, openBook, addingBookId, sets, ownTexts, addError, book.available[0], book.book.book_id)
