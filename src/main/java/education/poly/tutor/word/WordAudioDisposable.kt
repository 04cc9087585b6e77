package education.poly.tutor.word

import androidx.compose.runtime.DisposableEffectResult

/// Stops audio when the view leaves the screen.
class WordAudioDisposable(private val wordAudio: WordAudio) : DisposableEffectResult {
    override fun dispose() = wordAudio.stop()
}
