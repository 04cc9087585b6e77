package education.poly.tutor.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import education.poly.tutor.Haptics
import education.poly.tutor.Theme
import education.poly.tutor.audio.LineAudioPlayer
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_button
import kotlinx.coroutines.delay

// MARK: - Typing indicator (three dots)

@Composable
private fun TypingDots() {
    val phase = remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once when the dots enter composition and ends only when it is
    // cancelled as they leave.
    LaunchedEffect(Unit) {
        while (true) {
            delay(350)
            // Cycles 0, 1, 2, 0 every 350 ms, so each dot is lit once per 1050 ms.
            phase.intValue = (phase.intValue + 1) % 3
        }
    }
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Dot i is fully opaque only while phase equals i; the other two stay at 35%.
        repeat(3) { i ->
            Box(
                Modifier
                    .size(6.dp)
                    .alpha(if (phase.intValue == i) 1f else 0.35f)
                    .clip(CircleShape)
                    .background(Theme.colors.color_secondary),
            )
        }
    }
}

/**
 * Per-line play/pause button. A tap toggles playback of the line through the shared player.
 * Shows a spinner while the line is loading, a pause icon while it plays, a play icon otherwise.
 *
 * `regen_text` is handed to the player together with the path.
 */
@Composable
fun LinePlayButton(relative_path: String, regen_text: String? = null) {
    val context = LocalContext.current
    val player = remember { LineAudioPlayer.shared(context) }
    // Only the line whose path the shared player currently holds shows pause or the spinner; every
    // other line shows play.
    val playing = player.playing_path == relative_path
    val loading = player.loading_path == relative_path
    // Hoisted and remembered so `press_button` receives the same action instance across
    // recompositions as long as the path, player and regen text stay the same.
    val onClick: () -> Unit = remember(relative_path, player, regen_text) {
        {
            Haptics.tap()
            player.toggle(relative_path, regen_text)
        }
    }
    val btnModifier = Modifier
        .size(32.dp)
        .press_button(onClick = onClick)
        .clip(CircleShape)
        .background(Theme.colors.surface)
    Box(btnModifier, contentAlignment = Alignment.Center) {
        // Loading takes precedence, so the spinner shows even if this path is also the playing
        // one.
        when {
            loading -> Spinner(color = Theme.colors.color_secondary, size = 14.dp)
            else -> Icon(
                if (playing) TutorIcons.pause else TutorIcons.play,
                size = 14.dp,
                color = Theme.colors.color_secondary,
            )
        }
    }
}
