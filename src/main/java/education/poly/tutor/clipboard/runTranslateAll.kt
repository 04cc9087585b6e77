/*
 * Passes its arguments unchanged, and in the same order, to translate_all, with mother before
 * learning.
 */
package education.poly.tutor.clipboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun runTranslateAll(
    mother: String,
    learning: String,
    translating: MutableState<Boolean>,
    paragraphs: MutableState<List<List<Map<String, Any>>>>,
    revision: MutableIntState,
) {
    translate_all(mother, learning, translating, paragraphs, revision)
}
