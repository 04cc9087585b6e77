package education.poly.tutor.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.audio.LineAudioPlayer
import education.poly.tutor.audio.TurnAudioStore
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.WordDisplaySettings

// One row of the chat list, chosen by the row's kind.
@Composable
private fun LazyItemScope.chatItem(
    items: List<ChatItem>,
    index: Int,
    model: ChatShellModel,
    context: Context,
    rtlLine: Boolean,
    reportKind: MutableState<String?>,
    reportIndex: MutableIntState,
    flippedLines: MutableState<Set<String>>,
    density: Density,
    player: LineAudioPlayer,
    officialId: String,
    targetLanguage: String,
    wordSettings: WordDisplaySettings,
    playingSentence: ChatShellModel.PlayingSentence?,
    viewRef: MutableIntState,
) {
    val item = items[index]
    // Kinds not listed below fall through to else and draw nothing.
    when (item.kind) {
        "citations" -> item.line?.let { line -> SearchSourcesChip(line.citations) }
        "bottom" -> Spacer(Modifier.height(1.dp))
        "typing" -> TypingDots()
        "partial" ->
            UserBubble(model.user_partial.orEmpty().ifEmpty { "…" }, true)
        "user" -> {
            // The return leaves the whole composable, so a user row without a line draws nothing
            // at all.
            val line = item.line ?: return
            val actions = buildList {
                add(SwipeRowAction(TutorIcons.flag, action = "report_message") {
                    report_line(model, reportKind, reportIndex, line.text, "user", line.id, null)
                })
                // The share action is offered only when audio is stored under this line id, so the
                // action list can hold two or three entries.
                if (TurnAudioStore.shared(context).has_audio(line.id)) {
                    add(SwipeRowAction(TutorIcons.upload, action = "share_recording") { shareRecording(line, context) })
                }
                add(SwipeRowAction(TutorIcons.copy, action = "copy_message") { copyMessage(context, line) })
            }
            // Keyed on model and line so the same lambda is kept across recompositions and only
            // rebuilt when either changes.
            val dismiss = remember(model, line) { { dismissMessage(model, line) } }
            SwipeRow(rtlLine, dismiss, actions) {
                messageContent(line, model, flippedLines)
            }
        }
        "error" -> {
            // With no banner text the error row stays empty.
            model.error_banner?.let { text ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(percent = 50))
                        .background(Color.Red.copy(alpha = 0.75f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    BasicText(text, style = TextStyle(color = Color.White, fontSize = 12.5.sp))
                }
            }
        }
        "assistant_line" -> {
            val line = item.line ?: return
            // A line_index past the end of message_lines makes getOrNull return null, so this row
            // draws nothing instead of throwing.
            val lineText = line.message_lines.getOrNull(item.line_index) ?: return
            // Also keyed on item, since several rows share one line and differ only by line_index;
            // each row gets its own callback.
            val dismiss = remember(model, line, item) { { lineActions(model, line, item) } }
            val actions = listOf(
                SwipeRowAction(TutorIcons.flag, action = "report_line") {
                    // The "|" characters are stripped before reporting, and a null localized text
                    // is sent as an empty string.
                    val text = ChatStore.locale_text(lineText)?.replace("|", "").orEmpty()
                    report_line(model, reportKind, reportIndex, text, "assistant", line.id, item.line_index)
                },
                SwipeRowAction(TutorIcons.copy, action = "copy_line") { copyLine(context, lineText) },
            )
            SwipeRow(rtlLine, dismiss, actions) {
                lineContent(
                    lineText, density, player, line, item, officialId, targetLanguage,
                    wordSettings, playingSentence, viewRef,
                )
            }
        }
        "searching" ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(TutorIcons.search, 11.dp, Theme.colors.color_secondary)
                BasicText(
                    I18n.t("searching_web"),
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp),
                )
            }
        else -> {}
    }
}
