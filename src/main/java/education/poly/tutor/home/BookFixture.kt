/*
 * Groups a book's title, chapter, progress value and ArtSpec artwork.
 */
package education.poly.tutor.home

data class BookFixture(
    val title: String,
    val chapter: String,
    val progress: Double,
    val art: ArtSpec,
)
