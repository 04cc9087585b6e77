/*
 * Exposes read_clipboard as a suspend function with named parameters, passing every argument
 * straight through.
 */
package education.poly.tutor.clipboard

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun runReadClipboard(
    context: Context,
    learning: String,
    paragraphs: MutableState<List<List<Map<String, Any>>>>,
    hasRead: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // The state holders are passed as objects, so writes made through them reach their Compose
    // readers.
    read_clipboard(context, learning, paragraphs, hasRead, revision)
}
