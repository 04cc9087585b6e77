package education.poly.tutor.dayvideos

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/**
 * Tap the video to toggle play/pause.
 */
suspend fun PointerInputScope.togglePlayOnTap(
    player: MutableState<ExoPlayer?>,
    playing: MutableState<Boolean>,
    durationMs: MutableState<Int>,
    currentMs: MutableState<Int>,
) = detectTapGestures(onTap = { toggle_play(player, playing, currentMs, durationMs) })
