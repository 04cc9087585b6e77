package education.poly.tutor.chat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import education.poly.tutor.audio.LineAudioPlayer
import education.poly.tutor.components.copy_to_pasteboard
import education.poly.tutor.db.WordDisplaySettings

// Action handlers for chat line menus and the composables that build a user
// message row and a playing line item.

private fun shareRecordingAction(line: ChatShellModel.Line, context: Context) =
    chatViewShareRecording(context, line)

private fun copyTextAction(context: Context, line: ChatShellModel.Line) =
    copy_to_pasteboard(context, line.text)

private fun deleteMessageAction(model: ChatShellModel, line: ChatShellModel.Line) =
    model.delete_message(line.id)

@Composable
private fun userMessageItem(
    line: ChatShellModel.Line,
    model: ChatShellModel,
    rehearMenuLine: MutableState<ChatShellModel.Line?>,
) {
    // Keyed on line, so the handler stays the same across recompositions until the line changes.
    val rehearMenu = remember(line) { { rehearMenuLine.value = line } }
    UserMessage(line, model, rehearMenu)
}

private fun deleteAssistantLineAction(model: ChatShellModel, line: ChatShellModel.Line, item: ChatItem) =
    model.delete_assistant_line(line.id, item.line_index)

private fun copyLocaleTextAction(context: Context, map: Map<String, Any?>) {
    // Pipe characters are stripped, and missing locale text copies an empty string.
    val clean = ChatStore.locale_text(map)?.replace("|", "").orEmpty()
    copy_to_pasteboard(context, clean)
}

@Composable
private fun playingLineItem(
    map: Map<String, Any?>,
    density: Density,
    player: LineAudioPlayer,
    line: ChatShellModel.Line,
    item: ChatItem,
    audioKey: String,
    textKey: String,
    wordSettings: WordDisplaySettings?,
    playingSentence: ChatShellModel.PlayingSentence?,
    listWidthPx: MutableIntState,
) {
    // An empty path counts as no audio, so there is no play button and no width deduction.
    val audioRef = (map["a"] as? String)?.takeIf { it.isNotEmpty() }
    val playButtonWidthPx = with(density) { 38.dp.toPx() }
    val audioStartedAtMs = player.playing_started_at_ms
    // Counts as playing only when the player is on this row's audio path and reports a start time.
    val activeSentence = if (audioRef != null && player.playing_path == audioRef && audioStartedAtMs != null) {
        ChatShellModel.PlayingSentence(
            line_id = line.id,
            line_index = item.line_index,
            started_at_ms = audioStartedAtMs,
            duration_ms = player.playing_duration_ms,
        )
    } else {
        null
    }
    // Available text width: list width minus fixed padding, minus the play button when audio is present.
    val wrapContent = (listWidthPx.intValue - with(density) {
        32.dp.toPx()
    }).toDouble() - if (audioRef != null) playButtonWidthPx.toDouble() else 0.0
    // A model-supplied playing sentence wins only when it names this line and line index;
    // otherwise the one derived from the player is used.
    val rowPlayingSentence = playingSentence?.takeIf {
        it.line_id == line.id && it.line_index == item.line_index
    } ?: activeSentence
    ChatLineView(
        map = map,
        role = audioKey,
        textKey = textKey,
        wrapContentWidthPx = wrapContent,
        wordDisplaySettings = wordSettings,
        nativeAudioSuppressed = false,
        playingSentence = rowPlayingSentence,
        trailingContent = audioRef?.let { path ->
            {
                LinePlayButton(path, (map[audioKey] as? String)?.replace("|", ""))
            }
        },
    )
}
