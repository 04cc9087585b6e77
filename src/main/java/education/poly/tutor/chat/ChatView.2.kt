package education.poly.tutor.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import education.poly.tutor.Telemetry
import education.poly.tutor.audio.SentenceAudioStore
import education.poly.tutor.audio.TurnAudioStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value
}


private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value
}

private fun readReportCount(state: MutableIntState): Int = state.intValue

private fun readLine(state: MutableState<ChatShellModel.Line?>): ChatShellModel.Line? = state.value

private fun readIndexA(state: MutableIntState): Int = state.intValue

private fun readIndexB(state: MutableIntState): Int = state.intValue

/** Files a user report for one rendered line as a `warn` telemetry event, then shows the
 *  report confirmation and bumps the report count. `atIndex` is attached only when known. */
private fun reportLine(
    model: ChatShellModel,
    showReportConfirm: MutableState<Boolean>,
    reportCount: MutableIntState,
    spoken: String,
    role: String,
    lineId: String,
    atIndex: Int?,
) {
    val props = mutableMapOf<String, Any>(
        "chat_id" to (model.chat_id ?: ""),
        "role" to role,
        "line_id" to lineId,
        "text" to spoken.take(500),
    )
    if (atIndex != null) props["line_index"] = atIndex
    Telemetry.track("user_report_line", "warn", props)
    writeFlagC(showReportConfirm, true)
    setReportCount(reportCount, readReportCount(reportCount) + 1)
}

/** Share sheet for a Tutor line's audio: wraps the line's stored PCM in a WAV file in the
 *  cache directory and offers it through the system chooser. */
private fun shareRecording(context: Context, line: ChatShellModel.Line) {
    // Lines with no stored audio, or empty audio, offer no share sheet.
    val pcm = TurnAudioStore.shared(context).pcm(line.id) ?: return
    if (pcm.isEmpty()) return
    val wav = SentenceAudioStore.wav_data(pcm, 16_000)
    val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())
    // The first 8 characters of the id keep two shares in the same minute from overwriting each
    // other.
    val name = "tutor-$stamp-${line.id.take(8)}.wav"
    try {
        val file = File(context.cacheDir, name).apply { writeBytes(wav) }
        val uri: Uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "audio/wav"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, name))
    } catch (_: Exception) {
        // Sharing is best effort; a failure must not crash the sheet.
    }
}

/** True when the `bottom` sentinel is laid out at or above the viewport's bottom edge,
 *  allowing [tolerancePx] of slack. */
internal fun atBottomNow(state: LazyListState, tolerancePx: Float): Boolean {
    val info = state.layoutInfo
    // If the sentinel is not laid out, as on an empty list or when scrolled far up, this is not at
    // bottom.
    val bottom = info.visibleItemsInfo.lastOrNull { it.key == "bottom" } ?: return false
    // The sentinel's start offset is compared, so it counts as reached once its top edge is within
    // tolerance past the viewport end. With viewportEndOffset 1200 and tolerancePx 48, offsets up
    // to 1248 pass.
    return bottom.offset <= info.viewportEndOffset + tolerancePx
}

/**
 * Returns -1 when no item has the key.
 */
private fun indexOfKey(items: List<ChatItem>, key: String): Int =
    items.indexOfFirst { it.key == key }
