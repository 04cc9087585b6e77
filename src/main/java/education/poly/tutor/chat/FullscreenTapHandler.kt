/*
 * Handles taps on the fullscreen image: a double tap toggles zoom on a caller-owned scale state,
 * and a single tap calls the dismiss callback.
 */
package education.poly.tutor.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullscreenTapHandler(
  private val scale_state: MutableState<Float>,
  private val on_dismiss: () -> Unit,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // A scale above 1.5 resets to 1, otherwise it jumps to 2.5; e.g. a pinched 1.3 goes to 2.5.
    detectTapGestures(
      onDoubleTap = {
        scale_state.value = if (scale_state.value > 1.5f) 1f else 2.5f
      },
      onTap = { on_dismiss() },
    )
  }
}
