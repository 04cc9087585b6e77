/*
 * Lets a Compose DisposableEffect release the held ExoPlayer when the effect is disposed.
 */
package education.poly.tutor.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerRelease(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
