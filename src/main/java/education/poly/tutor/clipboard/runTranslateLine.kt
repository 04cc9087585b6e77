/*
 * Forwards a request to translate one line, identified by paragraph and line index, to
 * translate_line.
 */
package education.poly.tutor.clipboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun runTranslateLine(
    paragraphIndex: Int,
    lineIndex: Int,
    mother: String,
    learning: String,
    paragraphs: MutableState<List<List<Map<String, Any>>>>,
    revision: MutableIntState,
) {
    // The argument order differs here: the indices come last, after revision.
    translate_line(
        mother,
        learning,
        paragraphs,
        revision,
        paragraphIndex,
        lineIndex,
    )
}
