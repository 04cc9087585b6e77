/*
 * On disposal, releases the held player and then nulls the state, so the state never holds a
 * released player; a null state does nothing.
 */
package education.poly.tutor.dayvideos

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class ReleasePlayerOnDispose(private val playerState: MutableState<ExoPlayer?>) :
    DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
        playerState.value = null
    }
}
