/*
 * Immutable row record; timestamps stay one unparsed string, and equality compares all fields.
 */
package education.poly.tutor.reader

data class ParsedCsvRow(
    val book: Int,
    val chapter: Int,
    val line_number: Int,
    val words: String,
    val ms_timestamps: String,
    val end_paragraph: Boolean
)
