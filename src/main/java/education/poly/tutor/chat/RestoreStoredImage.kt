package education.poly.tutor.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/// Fallback for the fullscreen image view.
///
/// Makes sure the stored path is available locally, then marks the restore
/// as attempted and bumps the reload tick so the view loads the image again.
internal suspend fun restoreStoredImage(
  storedPath: String,
  restoreAttempted: MutableState<Boolean>,
  reloadTick: MutableIntState,
) {
  ChatImageFetcher.shared.ensure_local(storedPath)
  // Updated only after ensure_local returns; if it throws, neither the flag nor the tick changes.
  restoreAttempted.value = true
  reloadTick.intValue = reloadTick.intValue + 1
}
