/*
 * Applies pinch zoom to the fullscreen image by updating a scale state owned by the caller.
 */
package education.poly.tutor.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullscreenGestureHandler(
  private val scale_state: MutableState<Float>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Zoom is a per-event ratio, so scales compound; the clamp holds 1 to 5, e.g. 4 × 1.5 gives 5.
    detectTransformGestures { _, _, zoom, _ ->
      scale_state.value = (scale_state.value * zoom).coerceIn(1f, 5f)
    }
  }
}
