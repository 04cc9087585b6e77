/*
 * Draws the tutor conversation screen: a header, a lazy list of chat rows, and the menu, delete
 * and rehear dialogs. Each recomposition flattens the shell model's lines into keyed ChatItem
 * rows: one per user line, one per assistant sentence, an optional citations row, then transient
 * partial, typing, searching and error rows, and finally a bottom sentinel. LaunchedEffects keyed
 * on values derived from the shell (partial length, committed line count, playing sentence key)
 * drive the list's scrolling. Swipe actions on each row report, copy, share or delete a line.
 * Dialog and toast visibility live in MutableState holders owned by ChatView and handed down to
 * the rows and dialogs that flip them.
 */
package education.poly.tutor.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.Theme
import education.poly.tutor.audio.LineAudioPlayer
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.settings.SettingsStore
import kotlinx.coroutines.delay
import kotlin.math.abs
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.core.content.FileProvider
import education.poly.tutor.I18n.t
import education.poly.tutor.Telemetry
import education.poly.tutor.audio.SAMPLE_RATE
import education.poly.tutor.audio.SentenceAudioStore
import education.poly.tutor.audio.TurnAudioStore
import education.poly.tutor.components.copy_to_pasteboard
import education.poly.tutor.db.WordDisplaySettings
import education.poly.tutor.press_button
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One row of the chat list; `line_index` is the sentence index for assistant lines. */
private data class ChatItem(
    val key: String,
    val kind: String,
    val line: ChatShellModel.Line?,
    val line_index: Int,
)

/**
 * ChatView — the tutor conversation, one LazyColumn of bubbles + system rows.
 *
 *  - every line is its own scroll target (keys `u:<id>` / `<id>#<i>` / `c:<id>`);
 *  - playback autoscroll brings the active sentence into view and follows it
 *    while it plays;
 *  - a user commit scrolls the new line to just below the top of the list;
 *  - a growing partial keeps the list at its end;
 *  - title tap opens the menu, which can open the delete confirmation; a report
 *    toast and a rehear-language picker are shown on demand.
 */
@Composable
fun ChatView(shell: ChatShellModel, on_back: () -> Unit) {
    /**
     * Context and density are read once per composition; density converts the dp thresholds below
     * into pixels and is passed down for width math in the assistant rows.
     */
    val context = LocalContext.current
    val density = LocalDensity.current
    val settingsStore = remember { SettingsStore.shared(context) }
    val authStore = remember { AuthStore.shared(context) }
    val player = remember { LineAudioPlayer.shared(context) }
    val scope = rememberCoroutineScope()
    /**
     * Both languages come from the signed-in user and are recomputed on each recomposition. They
     * choose which entries of an assistant sentence map are shown and played.
     */
    val learningLang = Locales.learning_of(authStore.user)
    val motherLang = Locales.mother_of(authStore.user)
    val wordDisplay = settingsStore.word_display
    /**
     * menuOpen is handed to ChatMenuDialog as the flag that closes it, so choosing a rate or the
     * delete row also dismisses the menu.
     */
    val menuOpen = remember { mutableStateOf(false) }
    val deleteConfirmOpen = remember { mutableStateOf(false) }
    val reportToastVisible = remember { mutableStateOf(false) }
    /**
     * Counts reports. Each report raises it by one, which restarts the hide-timer effect below.
     */
    val reportToastTick = remember { mutableIntStateOf(0) }
    /**
     * Non-null while the rehear language picker is open for that user line; set by tapping a user
     * message and cleared by dismissing or choosing a language.
     */
    val selectedLine = remember { mutableStateOf<ChatShellModel.Line?>(null) }
    /**
     * A one-element array is a mutable holder whose writes do not trigger recomposition. The
     * remembered swipe handler receives it directly.
     */
    val lastContinueAt = remember { longArrayOf(0L) }
    /**
     * Written by both playback autoscroll phases, so phase 2 waits at least 1.2 s after phase 1 or
     * its own last scroll before scrolling again.
     */
    val lastAutoscroll = remember { longArrayOf(0L) }
    /**
     * Filled by onSizeChanged on the list. It is 0 until the first layout, so offsets computed
     * from it before then come out as 0.
     */
    val viewportHeightPx = remember { mutableIntStateOf(0) }
    val viewportWidthPx = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    /**
     * At density 3, these thresholds are 96, 120, 36 and 480 px.
     */
    val atBottomSlopPx = with(density) { 32.dp.toPx() }
    val continueMinDyPx = with(density) { 40.dp.toPx() }
    val pullDownTolerancePx = with(density) { 12.dp.toPx() }
    /**
     * Phase 2 starts following once the playback point passes this distance above the viewport
     * bottom.
     */
    val barClearancePx = with(density) { 160.dp.toPx() }

    // Hide the report toast a while after each report.
    LaunchedEffect(reportToastTick.intValue) {
        // The tick starts at 0, so nothing runs on first composition. A new report cancels the
        // running delay and starts a fresh 2.5 s wait from the latest report.
        if (reportToastTick.intValue > 0) {
            delay(2500)
            reportToastVisible.value = false
        }
    }

    /**
     * Handed to every SwipeRow as its first argument. It is true only when no assistant turn is
     * active and no line is being reheard.
     */
    val assistantIdle = (!shell.assistant_active && shell.rehearing_line_id == null)
    val playingSentence = shell.playing_sentence
    /**
     * Built in the same "<id>#<index>" form as assistant_line row keys, so it can be looked up
     * directly in chatItems.
     */
    val playingKey = playingSentence?.let { "${it.line_id}#${it.line_index}" }

    /**
     * Rebuilt on every recomposition. Example: a user line u1, then an assistant line a1 with two
     * sentences and citations, gives keys u:u1, a1#0, a1#1, c:a1, bottom.
     */
    val chatItems = mutableListOf<ChatItem>()
    shell.lines.forEach { line ->
        when (line.role) {
            ChatShellModel.LineRole.user ->
                chatItems.add(ChatItem("u:${line.id}", "user", line, 0))
            ChatShellModel.LineRole.assistant -> {
                // One row per sentence. An assistant line with no message_lines contributes no
                // sentence rows.
                for (i in 0 until line.message_lines.size) {
                    chatItems.add(ChatItem("${line.id}#$i", "assistant_line", line, i))
                }
                // The citations row follows the last sentence of its line.
                if (line.citations.isNotEmpty()) {
                    chatItems.add(ChatItem("c:${line.id}", "citations", line, 0))
                }
            }
        }
    }
    /**
     * The transient rows come after all committed lines in a fixed order: partial, typing,
     * searching, error.
     */
    if (shell.user_partial != null) chatItems.add(ChatItem("partial", "partial", null, 0))
    if (shell.pipeline_state == "processing") chatItems.add(ChatItem("typing", "typing", null, 0))
    if (shell.searching_web) chatItems.add(ChatItem("searching", "searching", null, 0))
    if (shell.error_banner != null) chatItems.add(ChatItem("error", "error", null, 0))
    /**
     * The sentinel is always added last, so chatItems is never empty. chatViewAtBottomNow looks
     * for its key.
     */
    chatItems.add(ChatItem("bottom", "bottom", null, 0))

    // Streaming partial follow — keep the list at its end while the partial grows.
    val userScrollSignal = shell.user_partial?.length ?: 0
    /**
     * The key is the partial's length, so the effect restarts whenever the partial grows or
     * shrinks. A null or empty partial gives 0 and returns at once, and an edit that keeps the
     * same length does not scroll.
     */
    LaunchedEffect(userScrollSignal) {
        if (userScrollSignal == 0) return@LaunchedEffect
        // The last index is always the bottom sentinel.
        val last = chatItems.size - 1
        if (last >= 0) {
            listState.animateScrollToItem(last)
        }
    }

    // New user line committed → scroll it to just below the top of the list.
    val userCommitSignal =
        if (shell.lines.lastOrNull()?.role == ChatShellModel.LineRole.user) shell.lines.size else 0
    /**
     * The signal is the line count while the last line is a user line, otherwise 0. Example: 4
     * lines ending with a user line gives 4; when the assistant reply is appended it drops to 0
     * and the effect returns early.
     */
    LaunchedEffect(userCommitSignal) {
        if (userCommitSignal == 0) return@LaunchedEffect
        val commitId = shell.lines.lastOrNull()?.id ?: return@LaunchedEffect
        // Waits about one frame before looking up the row. The lookup uses the chatItems captured
        // when this effect launched.
        delay(16)
        val idx = chatViewIndexOfKey(chatItems, "u:$commitId")
        // -1 means the row is gone, for example if the line was deleted meanwhile; then nothing
        // scrolls.
        if (idx >= 0) {
            // A negative offset leaves a gap above the row equal to 2% of the viewport. With a
            // 2000 px viewport, the row ends up 40 px below the top.
            listState.animateScrollToItem(
                index = idx,
                scrollOffset = -(viewportHeightPx.intValue * 0.02f).toInt())
        }
    }

    // Start at the end of the thread.
    LaunchedEffect(Unit) {
        // More than one item means there is content besides the sentinel. This jumps without
        // animation, once, when ChatView first enters composition.
        if (chatItems.size > 1) {
            listState.scrollToItem(chatItems.size - 1)
        }
    }

    // Playback autoscroll, phase 1: bring the sentence into view when it starts.
    LaunchedEffect(playingKey) {
        // A null key means playback stopped; nothing scrolls then.
        val key = playingKey ?: return@LaunchedEffect
        // Stamping the time here holds off phase 2 for 1.2 s, so it does not override this scroll.
        lastAutoscroll[0] = System.currentTimeMillis()
        delay(16)
        val idx = chatViewIndexOfKey(chatItems, key)
        if (idx >= 0) {
            listState.animateScrollToItem(
                index = idx,
                scrollOffset = -(viewportHeightPx.intValue * 0.02f).toInt())
        }
    }
    // Phase 2: follow the playback position through tall sentences, at most
    // once every 1.2 s, when it reaches the area covered by the bottom bar.
    LaunchedEffect(playingKey) {
        // This effect shares the phase 1 key, so a new sentence cancels the old loop. The loop
        // then polls every 250 ms until the shell reports no playing sentence.
        if (playingKey == null) return@LaunchedEffect
        while (true) {
            delay(250)
            // Reads the live shell value on each tick rather than the playingSentence captured at
            // launch.
            val play = shell.playing_sentence ?: return@LaunchedEffect
            // A zero duration would divide by zero in the progress math below, so that tick is
            // skipped.
            if (play.duration_ms > 0.0) {
                val key = "${play.line_id}#${play.line_index}"
                // Follows only while the sentence row is laid out on screen. An off-screen row is
                // left alone.
                val pivotInfo = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { it.key == key }
                if (pivotInfo != null && pivotInfo.size > 0) {
                    val elapsed = (System.currentTimeMillis() - play.started_at_ms).toDouble()
                    // Progress is the elapsed share of the duration, clamped to 0..1. Example:
                    // started 3000 ms ago with a duration of 6000 ms gives 0.5.
                    val progress = (elapsed / play.duration_ms).coerceIn(0.0, 1.0).toFloat()
                    // Estimates the y of the point playback has reached in the bubble. Example:
                    // offset 900, size 600, progress 0.5 gives 1200.
                    val bubbleEnd = pivotInfo.offset + pivotInfo.size * progress
                    // With a 2000 px viewport and a 480 px clearance the threshold is 1520, so a
                    // bubbleEnd of 1200 triggers no scroll.
                    if (bubbleEnd > viewportHeightPx.intValue - barClearancePx &&
                        System.currentTimeMillis() - lastAutoscroll[0] > 1_200) {
                        lastAutoscroll[0] = System.currentTimeMillis()
                        val containerHeight = viewportHeightPx.intValue.toFloat()
                        val pivotHeight = pivotInfo.size.toFloat()
                        // Sweep is the room left for the row's top. It is negative when the row is
                        // taller than the viewport.
                        val sweep = containerHeight - pivotHeight
                        // When row and viewport heights nearly match, the division below would
                        // blow up, so a fixed 0.42 is used.
                        val anchorT = if (abs(sweep) < 1f) {
                            0.42f
                        } else {
                            (((containerHeight * 0.42f) - pivotHeight * progress) / sweep).coerceIn(0f, 1f)
                        }
                        val idx = chatViewIndexOfKey(chatItems, key)
                        if (idx >= 0) {
                            // For a tall row (sweep -1000) clamped to 1, the top goes to -1000,
                            // which aligns the row's bottom with the viewport's bottom.
                            listState.animateScrollToItem(
                                index = idx,
                                scrollOffset = -(sweep * anchorT).toInt(),
                            )
                        }
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
    ) {
        // The title is cut at its first " | ". Example: "Ordering coffee | Level 2" shows
        // "Ordering coffee". A null title falls back to the localized "chat".
        val headerTitle = shell.chat_title
            ?.split(" | ")
            ?.firstOrNull()
            ?: shell.chat_title ?: I18n.t("chat")

        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp)
        ) {
            // The back link sits at the start edge and calls on_back directly.
            BasicText(
                I18n.t("back"),
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable { on_back() }
                    .padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            // Tapping the centered title and chevron opens the menu dialog with a haptic tap.
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clickable {
                        Haptics.tap()
                        menuOpen.value = true
                    },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight with fill=false lets a long title shrink and ellipsize instead of pushing
                // the chevron off screen.
                BasicText(
                    headerTitle,
                    modifier = Modifier
                        .padding(start = 40.dp)
                        .weight(1f, fill = false),
                    style = TextStyle(
                        color = Theme.colors.color,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(TutorIcons.chevron_down, 12.dp, Theme.colors.color_secondary)
                // This 40 dp spacer mirrors the title's 40 dp start padding, so the title plus
                // chevron stay centered.
                Spacer(Modifier.size(40.dp, 0.dp))
            }
        }

        // Weight 1 gives the list all height left below the header. The toast overlays it inside
        // this Box.
        Box(Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { size ->
                        viewportHeightPx.intValue = size.height
                        // The height feeds the scroll offsets above; the width feeds the text
                        // width in playingLineItem.
                        viewportWidthPx.intValue = size.width
                    }
                    .pointerInput(Unit, remember {
                        // Remembered without keys, so the handler keeps the shell, thresholds and
                        // state objects from the first composition. Passing Unit as the
                        // pointerInput key keeps the gesture detector from restarting.
                        ChatViewSwipeUpHandler(
                            shell, continueMinDyPx, pullDownTolerancePx, lastContinueAt, context, listState, atBottomSlopPx,
                        )
                    }),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 140.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Stable keys keep each row's remembered state across insertions. The row reads
                // its own item back from chatItems by index.
                items(chatItems.size, key = { chatItems[it].key }) { index ->
                    ChatItemRow(
                        chatItems, shell, context, assistantIdle, reportToastVisible, reportToastTick,
                        selectedLine, density, player, learningLang, motherLang, wordDisplay,
                        playingSentence, viewportWidthPx, index,
                    )
                }
            }

            // Drawn 150 dp above the bottom over the list; it disappears when the tick effect
            // clears the flag.
            if (reportToastVisible.value) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 150.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Theme.colors.surface)
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    BasicText(
                        I18n.t("report_line_sent"),
                        style = TextStyle(color = Theme.colors.color, fontSize = 12.5.sp),
                    )
                }
            }
        }
    }

    /**
     * Each dialog is its own window. Closing the menu and opening the confirmation happen as two
     * separate flag writes in ChatMenuDialog.
     */
    if (menuOpen.value) {
        Dialog(onDismissRequest = { menuOpen.value = false }) {
            ChatMenuDialog(settingsStore, shell, menuOpen, deleteConfirmOpen)
        }
    }

    if (deleteConfirmOpen.value) {
        Dialog(onDismissRequest = { deleteConfirmOpen.value = false }) {
            // on_back is passed as onDeleted, so confirming a deletion also leaves the chat
            // screen.
            ChatDeleteConfirmDialog(shell, context, on_back, deleteConfirmOpen)
        }
    }

    /**
     * The picker is shown while a user line is selected. Dismissing clears the selection, and so
     * does choosing a language through rehearLineAs.
     */
    selectedLine.value?.let { line ->
        Dialog(onDismissRequest = { selectedLine.value = null }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Theme.colors.surface)
            ) {
                // Only two fixed languages are offered, each paired with its localized label.
                for ((label, lang) in listOf(I18n.t("rehear_as_zh") to "zh", I18n.t("rehear_as_en") to "en")) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { rehearLineAs(shell, line, lang, selectedLine) }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(TutorIcons.waveform, 16.dp, Theme.colors.color)
                        BasicText(
                            label,
                            style = TextStyle(color = Theme.colors.color, fontSize = 15.sp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Small state accessors used by reportLine to raise the toast flag and bump the report counter.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value
}

private fun readReportCount(state: MutableIntState): Int = state.intValue

private fun setReportCount(state: MutableIntState, value: Int) { state.intValue = value
}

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
    // A missing chat id is sent as an empty string, and the line text is cut to its first 500
    // characters.
    val props = mutableMapOf<String, Any>(
        "chat_id" to (model.chat_id ?: ""),
        "role" to role,
        "line_id" to lineId,
        "text" to spoken.take(500),
    )
    // Only assistant sentences pass an index; user-line reports leave the key out.
    if (atIndex != null) props["line_index"] = atIndex
    Telemetry.track("user_report_line", "warn", props)
    // Raising the flag shows the toast. The counter bump then restarts ChatView's 2.5 s hide
    // timer.
    writeFlag(showReportConfirm, true)
    setReportCount(reportCount, readReportCount(reportCount) + 1)
}

/** Share sheet for a Tutor line's audio: wraps the line's stored PCM in a WAV file in the
 *  cache directory and offers it through the system chooser. */
private fun chatViewShareRecording(context: Context, line: ChatShellModel.Line) {
    // Nothing happens when no PCM is stored for the line or the stored buffer is empty.
    val pcm = TurnAudioStore.shared(context).pcm(line.id) ?: return
    if (pcm.isEmpty()) return
    // The raw PCM is wrapped as WAV at the app-wide SAMPLE_RATE so other apps can play it.
    val wav = SentenceAudioStore.wav_data(pcm, SAMPLE_RATE)
    // The file name pairs a minute-resolution timestamp, in a fixed US-locale pattern, with the
    // first 8 characters of the line id. A second share in the same minute overwrites the same
    // cache file.
    val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())
    val name = "tutor-$stamp-${line.id.take(8)}.wav"
    try {
        val file = File(context.cacheDir, name).apply { writeBytes(wav) }
        // FileProvider resolves the URI through the provider registered under the package name
        // plus ".fileprovider". It throws if the cache path is not covered, and the catch below
        // absorbs that.
        val uri: Uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "audio/wav"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser title is the file name.
        context.startActivity(Intent.createChooser(send, name))
    } catch (_: Exception) {
        // Sharing is best effort; a failure must not crash the sheet.
    }
}

/** True when the `bottom` sentinel is laid out at or above the viewport's bottom edge,
 *  allowing [tolerancePx] of slack. */
internal fun chatViewAtBottomNow(state: LazyListState, tolerancePx: Float): Boolean {
    // Reads the current layout only, so the result reflects the last measured frame.
    val info = state.layoutInfo
    // Returns false whenever the sentinel is not among the visible items, such as after scrolling
    // well up.
    val bottom = info.visibleItemsInfo.lastOrNull { it.key == "bottom" } ?: return false
    // The sentinel's top offset is compared to the viewport end plus slack. Example: end 2000 with
    // 96 px of tolerance accepts offsets up to 2096.
    return bottom.offset <= info.viewportEndOffset + tolerancePx
}

/**
 * Returns -1 when no row has the key; every caller checks for that before scrolling.
 */
private fun chatViewIndexOfKey(items: List<ChatItem>, key: String): Int =
    items.indexOfFirst { it.key == key }

// One row of the chat list, chosen by the row's kind.
@Composable
private fun LazyItemScope.ChatItemRow(
    items: List<ChatItem>,
    model: ChatShellModel,
    context: Context,
    assistantIdle: Boolean,
    reportToastVisible: MutableState<Boolean>,
    reportToastTick: MutableIntState,
    selectedLine: MutableState<ChatShellModel.Line?>,
    density: Density,
    player: LineAudioPlayer,
    learningLang: String,
    motherLang: String,
    wordSettings: WordDisplaySettings,
    playingSentence: ChatShellModel.PlayingSentence?,
    viewportWidthPx: MutableIntState,
    index: Int,
) {
    // Rows dispatch on the kind string. Kinds without a branch render nothing.
    val item = items[index]
    when (item.kind) {
        "citations" -> item.line?.let { line -> SearchSourcesChip(line.citations) }
        "bottom" -> Spacer(Modifier.height(1.dp))
        "typing" -> TypingDots()
        "partial" ->
            UserBubble(model.user_partial.orEmpty().ifEmpty { "…" }, true)
        "user" -> {
            // The user row's actions are report, share (only when stored audio exists for the
            // line) and copy, in that order.
            val line = item.line ?: return
            val actions = buildList {
                add(SwipeRowAction(TutorIcons.flag, accessibility_id = "report_message") {
                    // User reports send the full line text and no sentence index.
                    reportLine(model, reportToastVisible, reportToastTick, line.text, "user", line.id, null)
                })
                if (TurnAudioStore.shared(context).has_audio(line.id)) {
                    add(SwipeRowAction(TutorIcons.upload, accessibility_id = "share_recording") { shareRecordingAction(line, context) })
                }
                add(SwipeRowAction(TutorIcons.copy, accessibility_id = "copy_message") { copyTextAction(context, line) })
            }
            // Remembered per model and line, so SwipeRow gets the same dismiss action until the
            // line changes.
            val dismiss = remember(model, line) { { deleteMessageAction(model, line) } }
            SwipeRow(assistantIdle, dismiss, actions) {
                userMessageItem(line, model, selectedLine)
            }
        }
        "error" -> {
            // Re-reads the banner at draw time; if it cleared after the row list was built, the
            // row is empty.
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
            // Returns early if the line or its sentence is missing, for example when the index is
            // beyond message_lines after a deletion.
            val line = item.line ?: return
            val lineText = line.message_lines.getOrNull(item.line_index) ?: return
            // Keyed on the item as well, because delete targets this sentence's index and not the
            // whole line.
            val dismiss = remember(model, line, item) { { deleteAssistantLineAction(model, line, item) } }
            val actions = listOf(
                SwipeRowAction(TutorIcons.flag, accessibility_id = "report_line") {
                    // Report text is the locale text with "|" removed, the same cleaning used for
                    // copy.
                    val text = ChatStore.locale_text(lineText)?.replace("|", "").orEmpty()
                    reportLine(model, reportToastVisible, reportToastTick, text, "assistant", line.id, item.line_index)
                },
                SwipeRowAction(TutorIcons.copy, accessibility_id = "copy_line") { copyLocaleTextAction(context, lineText) },
            )
            SwipeRow(assistantIdle, dismiss, actions) {
                // The sentence map, the two languages and the live playback state are handed to
                // playingLineItem for display and highlighting.
                playingLineItem(
                    lineText, density, player, line, item, learningLang, motherLang,
                    wordSettings, playingSentence, viewportWidthPx,
                )
            }
        }
        "searching" ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The same small search icon as the citation rows marks the web search in
                // progress.
                Icon(TutorIcons.search, 11.dp, Theme.colors.color_secondary)
                BasicText(
                    I18n.t("searching_web"),
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp),
                )
            }
        else -> {}
    }
}

// Action handlers for chat line menus and the composables that build a user
// message row and a playing line item.

private fun shareRecordingAction(line: ChatShellModel.Line, context: Context) =
    chatViewShareRecording(context, line)

/**
 * Copies the user line's raw text, unlike copyLocaleTextAction which cleans assistant text.
 */
private fun copyTextAction(context: Context, line: ChatShellModel.Line) =
    copy_to_pasteboard(context, line.text)

/**
 * Deletes the whole user message by id.
 */
private fun deleteMessageAction(model: ChatShellModel, line: ChatShellModel.Line) =
    model.delete_message(line.id)

/**
 * Wraps UserMessage with a callback that stores this line as the selection, which opens the rehear
 * picker in ChatView.
 */
@Composable
private fun userMessageItem(
    line: ChatShellModel.Line,
    model: ChatShellModel,
    rehearMenuLine: MutableState<ChatShellModel.Line?>,
) {
    val rehearMenu = remember(line) { { rehearMenuLine.value = line } }
    UserMessage(line, model, rehearMenu)
}

/**
 * Deletes one sentence, addressed by line id and the row's sentence index.
 */
private fun deleteAssistantLineAction(model: ChatShellModel, line: ChatShellModel.Line, item: ChatItem) =
    model.delete_assistant_line(line.id, item.line_index)

/**
 * Copies the locale text of an assistant sentence with "|" removed; a null result copies an empty
 * string.
 */
private fun copyLocaleTextAction(context: Context, map: Map<String, Any?>) {
    val clean = ChatStore.locale_text(map)?.replace("|", "").orEmpty()
    copy_to_pasteboard(context, clean)
}

/**
 * Renders one assistant sentence, computing its text width and which playback, if any, to
 * highlight.
 */
@Composable
private fun playingLineItem(
    map: Map<String, Any?>,
    density: Density,
    player: LineAudioPlayer,
    line: ChatShellModel.Line,
    item: ChatItem,
    learningLang: String,
    motherLang: String,
    wordSettings: WordDisplaySettings,
    playingSentence: ChatShellModel.PlayingSentence?,
    listWidthPx: MutableIntState,
) {
    // The sentence's audio path is its "a" entry. An empty or non-string value means there is no
    // audio and no play button.
    val audioRef = (map["a"] as? String)?.takeIf { it.isNotEmpty() }
    val playButtonWidthPx = with(density) { 38.dp.toPx() }
    val audioStartedAtMs = player.playing_started_at_ms
    // A highlight is built from the player only when it is playing this sentence's path and has a
    // start time.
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
    val availableWidthPx = (listWidthPx.intValue - with(density) {
        32.dp.toPx()
    }).toDouble() - if (audioRef != null) playButtonWidthPx.toDouble() else 0.0
    // The shell's playing sentence wins when it points at this row; otherwise the player-derived
    // one, which may be null, is used.
    val rowPlayingSentence = playingSentence?.takeIf {
        it.line_id == line.id && it.line_index == item.line_index
    } ?: activeSentence
    ChatLineView(
        line = map,
        learning = learningLang,
        mother = motherLang,
        container_width_px = availableWidthPx,
        settings = wordSettings,
        my_own_words = false,
        highlight = rowPlayingSentence,
        trailing_accessory = audioRef?.let { path ->
            {
                // The button gets the learning-language text with "|" stripped as its regen text.
                LinePlayButton(path, (map[learningLang] as? String)?.replace("|", ""))
            }
        },
    )
}

/**
 * Shows a user line's images and bubble. It dims to half opacity with a spinner while this line is
 * being reheard.
 */
@Composable
private fun UserMessage(line: ChatShellModel.Line, model: ChatShellModel, onRehearMenu: () -> Unit) {
    val context = LocalContext.current
    val rehearing = model.rehearing_line_id == line.id
    // A tap opens the rehear menu only when this line has stored audio and nothing is being replayed.
    val isTappable = model.rehearing_line_id == null && TurnAudioStore.shared(context).has_audio(line.id)
    val tapModifier = if (isTappable) {
        // Keyed on the line id, so the tap detector restarts only when the row shows a different
        // line.
        Modifier.pointerInput(line.id) {
            detectTapGestures(onTap = { Haptics.tap(); onRehearMenu() })
        }
    } else Modifier
    Column(
        modifier = Modifier.fillMaxWidth().alpha(if (rehearing) 0.5f else 1f).then(tapModifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        if (line.image_paths.isNotEmpty()) {
            UserMessageImages(image_paths = line.image_paths)
        }
        // The bubble shows when there is text, or when there are no images, so a line with neither
        // still renders an empty bubble.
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

/**
 * Right-aligns user text. The 48 dp start inset keeps it off the left edge, and a partial draws at
 * 70% opacity.
 */
@Composable
private fun UserBubble(text: String, partial: Boolean) {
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

// MARK: - Typing indicator (three dots)

@Composable
private fun TypingDots() {
    // The phase cycles 0, 1, 2 every 350 ms while the row is composed; the loop ends when the row
    // leaves composition.
    val phase = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(350)
            phase.intValue = (phase.intValue + 1) % 3
        }
    }
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the dot whose index equals the phase is fully opaque, so the bright dot steps left
        // to right.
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
    // All buttons share one player. State is derived by comparing this path with the player's
    // playing and loading paths.
    val context = LocalContext.current
    val player = remember { LineAudioPlayer.shared(context) }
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
        .press_button(on_click = onClick)
        .clip(CircleShape)
        .background(Theme.colors.surface)
    Box(btnModifier, contentAlignment = Alignment.Center) {
        // Loading takes precedence, so a path marked both loading and playing shows the spinner.
        when {
            loading -> Spinner(color = Theme.colors.color_secondary, size = 14.dp)
            else -> Icon(
                if (playing) TutorIcons.pause else TutorIcons.play,
                size = 14.dp,
                tint = Theme.colors.color_secondary,
                description = if (playing) "pause_line" else "play_line",
            )
        }
    }
}

// Speech-rate choices and, for an existing chat, the delete row of the chat panel.
@Composable
fun ChatMenuDialog(store: SettingsStore, model: ChatShellModel, showSpeedSheet: MutableState<Boolean>, showDeleteConfirm: MutableState<Boolean>) {
    // Lists the speech rates. showSpeedSheet is the flag that closes this panel; ChatView passes
    // its menu flag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.colors.surface)
            .padding(vertical = 8.dp),
    ) {
        BasicText(
            I18n.t("speech_rate"),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp),
        )
        // Eight fixed choices from 0.5x to 1.2x in 0.1 steps.
        val rates = listOf(0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2)
        rates.forEach { rate ->
            // Compare with a tolerance since rates are doubles
            val selected = abs(store.settings.tts.speech_rate - rate) < 0.01
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // copy replaces only the speech rate and keeps every other setting as it
                        // was.
                        store.update { it.copy(tts = it.tts.copy(speech_rate = rate)) }
                        showSpeedSheet.value = false
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                BasicText(
                    String.format(Locale.US, "%.1fx", rate),
                    style = TextStyle(
                        color = if (selected) Theme.colors.primary else Theme.colors.color,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
        // The delete row appears only for a chat that has an id.
        if (model.chat_id != null) {
            Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Theme.colors.border_color))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The menu closes before the confirmation opens; each is a separate Dialog
                        // in ChatView.
                        showSpeedSheet.value = false
                        showDeleteConfirm.value = true
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(TutorIcons.trash, 16.dp, Color.Red)
                BasicText(I18n.t("delete"), style = TextStyle(color = Color.Red, fontSize = 15.sp))
            }
        }
    }
}

// Card asking whether to delete the current chat; confirming deletes it and calls onDeleted.
@Composable
private fun ChatDeleteConfirmDialog(
    model: ChatShellModel,
    context: Context,
    onDeleted: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Cancel only hides the card. Delete hides it, removes the chat when it has an id, and then
    // calls onDeleted.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.colors.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BasicText(
            text = t("delete_chat_confirm"),
            style = TextStyle(color = Theme.colors.color, fontSize = 15.sp),
        )
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .press_button(on_click = remember { { showDeleteConfirm.value = false } })
                    .padding(8.dp),
            ) {
                BasicText(
                    text = t("cancel"),
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp),
                )
            }
            Box(
                modifier = Modifier
                    .press_button(
                        on_click = remember(model, context, onDeleted) {
                            {
                                // onDeleted runs even when there is no chat id, so the screen is
                                // still left.
                                showDeleteConfirm.value = false
                                val chatId = model.chat_id
                                if (chatId != null) {
                                    ChatDeletion.delete(context, chatId, model)
                                }
                                onDeleted()
                            }
                        },
                    )
                    .padding(8.dp),
            ) {
                BasicText(
                    text = t("delete"),
                    style = TextStyle(color = Color.Red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

// Closes the line menu and rehears the given text of that line.
private fun rehearLineAs(
    model: ChatShellModel,
    line: ChatShellModel.Line,
    lang: String,
    selectedLine: MutableState<ChatShellModel.Line?>,
) {
    // Clearing the selection first removes the picker dialog before the rehear starts.
    selectedLine.value = null
    Haptics.tap()
    // Rehear is keyed by the line id and takes the language to transcribe in.
    model.rehear(line.id, lang)
}

/** The web sources a reply cited, one row each: the title (or the url); a tap opens it. */
@Composable
private fun SearchSourcesChip(citations: List<ChatShellModel.WebSource>) {
    // Rows open their url through the platform URI handler.
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Theme.colors.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        citations.forEach { source ->
            Row(
                modifier = Modifier.clickable { uriHandler.openUri(source.url) },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(TutorIcons.search, 11.dp, Theme.colors.color_secondary)
                // An empty title falls back to the url. Each entry stays on one line and is
                // ellipsized.
                BasicText(
                    source.title.ifEmpty { source.url },
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
