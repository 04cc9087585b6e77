package education.poly.tutor.word

import androidx.compose.runtime.Composable
import education.poly.tutor.Theme
import education.poly.tutor.components.TutorIcons

/** Speaker button: plays `source` through `audio`; highlighted while audio loads or plays. */
@Composable
fun WordAudioButton(audio: WordAudio, source: WordAudio.Source) {
    val busy = audio.status != WordAudio.Status.idle
    FocusedStatusIconButton(
        icon = TutorIcons.volume,
        selected = busy,
        tint = if (busy) Theme.colors.primary else null,
        action = { audio.play(source) },
    )
}
