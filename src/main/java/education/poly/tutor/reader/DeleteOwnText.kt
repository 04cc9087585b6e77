/*
 * Removes one of the user's own texts from the store by its id.
 */
package education.poly.tutor.reader

internal suspend fun deleteOwnText(texts: TextsStore, text: TextsStore.OwnText) {
    texts.delete_own_text(text.id)
}
