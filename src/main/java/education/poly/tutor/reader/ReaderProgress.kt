/*
 * Tracks the current book and chapter plus per-chapter progress, keyed "book.chapter" as in "1.3".
 */
package education.poly.tutor.reader

/// Where the reader is and how far through each chapter.
data class ReaderProgress(
    var book_index: Int = 1,
    var chapter: Int = 1,
    val chapters: MutableMap<String, Chapter> = mutableMapOf(),
) {
    data class Chapter(
        var furthest_line: Int = 0,
        var line_count: Int = 0,
        var read: Boolean = false,
    ) {
        val fraction: Double
            get() = if (line_count > 0) (furthest_line.toDouble() / line_count).coerceAtMost(1.0) else 0.0
    }

    fun chapter_state(book_index: Int, chapter: Int): Chapter? =
        chapters["$book_index.$chapter"]

    val read_count: Int get() = chapters.values.count { it.read }
}
