package education.poly.tutor.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReaderDisposeEffect(
    private val listen: ListenPlayer,
    private val setId: String,
    private val furthestSeen: MutableIntState,
    private val lastSaved: MutableIntState,
    private val progress: MutableState<ReaderProgress>,
) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition: playback is stopped, then progress is saved with
     * force = true as the final write for this set.
     */
    override fun dispose() {
        listen.stop()
        readerViewSaveProgress(setId, furthestSeen, lastSaved, progress, force = true)
    }
}
