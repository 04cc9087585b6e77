/*
 * Holds one book entry read from a version's metadata JSON.
 */
package education.poly.tutor.reader

data class CsvBookMeta(
    val index: Int,
    val title: String,
    val chapters: Int,
)
