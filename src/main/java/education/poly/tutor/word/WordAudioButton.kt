package education.poly.tutor.word

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import education.poly.tutor.Theme
import education.poly.tutor.components.TutorIcons

/** Speaker button: plays `source` through `audio`; highlighted while audio loads or plays. */
@Composable
fun WordAudioButton(audio: WordAudio, source: WordAudio.Source) {
    val busy = audio.status != WordAudio.Status.idle
    // "word_audio" is the speaker's accessibility id, as other icon-only buttons carry one.
    Box(Modifier.semantics { contentDescription = "word_audio" }) {
        FocusedStatusIconButton(
            icon = TutorIcons.volume,
            selected = busy,
            tint = if (busy) Theme.colors.primary else null,
            action = { audio.play(source) },
        )
    }
}
