/*
 * Removes a CSV set from the store, handing over the whole set.
 */
package education.poly.tutor.reader

internal suspend fun deleteSet(texts: TextsStore, set: TextsStore.CsvSet) {
    texts.delete_set(set)
}
