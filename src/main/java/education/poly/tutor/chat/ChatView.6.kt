package education.poly.tutor.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.Theme
import education.poly.tutor.audio.TurnAudioStore

@Composable
private fun UserMessage(line: ChatShellModel.Line, model: ChatShellModel, onRehearMenu: () -> Unit) {
    val context = LocalContext.current
    val rehearing = model.rehearing_line_id == line.id
    // A tap opens the rehear menu only when this line has stored audio and nothing is being replayed.
    val isTappable = model.rehearing_line_id == null && TurnAudioStore.shared(context).has_audio(line.id)
    val tapModifier = if (isTappable) {
        // Keying on line.id restarts the tap detector if this slot is reused for a different line.
        Modifier.pointerInput(line.id) {
            detectTapGestures(onTap = { Haptics.tap(); onRehearMenu() })
        }
    } else Modifier
    // While this line's audio replays it is dimmed to half opacity and shows a spinner beside the
    // bubble.
    Column(
        modifier = Modifier.fillMaxWidth().alpha(if (rehearing) 0.5f else 1f).then(tapModifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        if (line.image_paths.isNotEmpty()) {
            UserMessageImages(image_paths = line.image_paths)
        }
        // The bubble is skipped only for an image-only message; a line with neither text nor
        // images still gets an empty bubble, so the row never collapses to nothing.
        if (line.text.isNotEmpty() || line.image_paths.isEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UserBubble(text = line.text, partial = false)
                if (rehearing) {
                    Spinner(color = Theme.colors.color_secondary, size = 14.dp)
                }
            }
        }
    }
}

@Composable
private fun UserBubble(text: String, partial: Boolean) {
    // The 48dp start inset keeps user bubbles off the left edge, leaving them right-aligned.
    Box(
        modifier = Modifier.fillMaxWidth().padding(start = 48.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        BasicText(
            text = text,
            modifier = Modifier.alpha(if (partial) 0.7f else 1f),
            style = TextStyle(
                color = Theme.colors.primary,
                fontSize = 16.sp,
                textAlign = TextAlign.End,
            ),
        )
    }
}
