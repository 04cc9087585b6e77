/*
 * Describes one book with optional author and cover URL, holding its sets.
 */
package education.poly.tutor.reader

data class PublishedBookEntry(
    val book_id: String,
    val title: String,
    val author: String?,
    val cover_url: String?,
    val sets: List<PublishedSetEntry>
)
