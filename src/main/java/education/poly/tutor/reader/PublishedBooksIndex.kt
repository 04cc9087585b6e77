/*
 * Root of the nesting: books hold sets, which hold version references; timestamp optional.
 */
package education.poly.tutor.reader

data class PublishedBooksIndex(
    val generated_at: String?,
    val books: List<PublishedBookEntry>
)
