/*
 * Forwards its arguments to save_as_text in the same order and adds no logic of its own.
 */
package education.poly.tutor.clipboard

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun runSaveAsText(
    context: Context,
    learning: String,
    mother: String,
    saveTitle: MutableState<String>,
    paragraphs: MutableState<List<List<Map<String, Any>>>>,
    saved: MutableState<Boolean>,
    saveError: MutableState<String?>,
) {
    // saveTitle, saved and saveError go in as state holders, so the callee can read and set them.
    save_as_text(
        context,
        learning,
        mother,
        saveTitle,
        paragraphs,
        saved,
        saveError,
    )
}
