/*
 * Copies the player's isPlaying callbacks into a Compose state, so the UI recomposes when playback
 * starts or stops.
 */
package education.poly.tutor.dayvideos

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlayingStateListener(private val playing: MutableState<Boolean>) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }
}
