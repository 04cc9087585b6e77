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
 *  - title tap opens the menu, which can open the details dialog; a report
 *    toast and a rehear-language picker are shown on demand.
 */
@Composable
fun ChatView(shell: ChatShellModel, on_back: () -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val settingsStore = remember { SettingsStore.shared(context) }
    val authStore = remember { AuthStore.shared(context) }
    val player = remember { LineAudioPlayer.shared(context) }
    val scope = rememberCoroutineScope()
    val learningLang = Locales.learning_of(authStore.user)
    val motherLang = Locales.mother_of(authStore.user)
    val wordDisplay = settingsStore.word_display
    val menuOpen = remember { mutableStateOf(false) }
    val detailsOpen = remember { mutableStateOf(false) }
    val reportToastVisible = remember { mutableStateOf(false) }
    val reportToastTick = remember { mutableIntStateOf(0) }
    val selectedLine = remember { mutableStateOf<ChatShellModel.Line?>(null) }
    /**
     * Single-slot arrays hold timestamps that change without causing recomposition.
     */
    val lastUserScroll = remember { longArrayOf(0L) }
    val lastAutoscroll = remember { longArrayOf(0L) }
    val viewportHeightPx = remember { mutableIntStateOf(0) }
    val viewportWidthPx = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    val tapSizePx = with(density) { 32.dp.toPx() }
    val sidePaddingPx = with(density) { 40.dp.toPx() }
    val gapPx = with(density) { 12.dp.toPx() }
    val barClearancePx = with(density) { 160.dp.toPx() }

    // Hide the report toast a while after each report.
    LaunchedEffect(reportToastTick.intValue) {
        // Tick 0 is the initial state with no report yet.
        if (reportToastTick.intValue > 0) {
            delay(2500)
            reportToastVisible.value = false
        }
    }

    val assistantIdle = (!shell.assistant_active && shell.rehearing_line_id == null)
    val playingSentence = shell.playing_sentence
    val playingKey = playingSentence?.let { "${it.line_id}#${it.line_index}" }

    val chatItems = mutableListOf<ChatItem>()
    shell.lines.forEach { line ->
        when (line.role) {
            ChatShellModel.LineRole.user ->
                chatItems.add(ChatItem("u:${line.id}", "user", line, 0))
            ChatShellModel.LineRole.assistant -> {
                // An assistant line with no message lines adds no sentence rows, only its
                // citations row if any.
                for (i in 0 until line.message_lines.size) {
                    chatItems.add(ChatItem("${line.id}#$i", "assistant_line", line, i))
                }
                if (line.citations.isNotEmpty()) {
                    chatItems.add(ChatItem("c:${line.id}", "citations", line, 0))
                }
            }
        }
    }
    if (shell.user_partial != null) chatItems.add(ChatItem("partial", "partial", null, 0))
    if (shell.pipeline_state == "processing") chatItems.add(ChatItem("typing", "typing", null, 0))
    if (shell.searching_web) chatItems.add(ChatItem("searching", "searching", null, 0))
    if (shell.error_banner != null) chatItems.add(ChatItem("error", "error", null, 0))
    /**
     * Always the last item, so scrolling to the final index lands at the end of the thread.
     */
    chatItems.add(ChatItem("bottom", "bottom", null, 0))

    // Streaming partial follow — keep the list at its end while the partial grows.
    val userScrollSignal = shell.user_partial?.length ?: 0
    LaunchedEffect(userScrollSignal) {
        if (userScrollSignal == 0) return@LaunchedEffect
        val last = chatItems.size - 1
        if (last >= 0) {
            listState.animateScrollToItem(last)
        }
    }

    // New user line committed → scroll it to just below the top of the list.
    val userCommitSignal =
        if (shell.lines.lastOrNull()?.role == ChatShellModel.LineRole.user) shell.lines.size else 0
    LaunchedEffect(userCommitSignal) {
        if (userCommitSignal == 0) return@LaunchedEffect
        val commitId = shell.lines.lastOrNull()?.id ?: return@LaunchedEffect
        // Wait about one frame so the list has laid out the new rows before scrolling to them.
        delay(16)
        val idx = chatViewIndexOfKey(chatItems, "u:$commitId")
        if (idx >= 0) {
            listState.animateScrollToItem(
                index = idx,
                scrollOffset = -(viewportHeightPx.intValue * 0.02f).toInt())
        }
    }

    // Start at the end of the thread.
    LaunchedEffect(Unit) {
        // "bottom" is always present, so one item means there is nothing to scroll to.
        if (chatItems.size > 1) {
            listState.scrollToItem(chatItems.size - 1)
        }
    }

    // Playback autoscroll, phase 1: bring the sentence into view when it starts.
    LaunchedEffect(playingKey) {
        val key = playingKey ?: return@LaunchedEffect
        // Stamp the jump so phase 2 waits 1.2 s before its first follow scroll.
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
        if (playingKey == null) return@LaunchedEffect
        while (true) {
            delay(250)
            // The loop ends when playback stops; a new playingKey cancels it and starts a fresh
            // one.
            val play = shell.playing_sentence ?: return@LaunchedEffect
            if (play.duration_ms > 0.0) {
                // Built from the current sentence, not the captured key, so a lagging restart does
                // not track the old row.
                val key = "${play.line_id}#${play.line_index}"
                val pivotInfo = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { it.key == key }
                if (pivotInfo != null && pivotInfo.size > 0) {
                    val elapsed = (System.currentTimeMillis() - play.started_at_ms).toDouble()
                    val progress = (elapsed / play.duration_ms).coerceIn(0.0, 1.0).toFloat()
                    // Estimated on-screen y of the spoken position, assuming speech moves through
                    // the bubble linearly with elapsed time.
                    val bubbleEnd = pivotInfo.offset + pivotInfo.size * progress
                    // Only act once that point passes behind the bottom bar (160 dp above the
                    // viewport end), and no sooner than 1.2 s after the last autoscroll.
                    if (bubbleEnd > viewportHeightPx.intValue - barClearancePx &&
                        System.currentTimeMillis() - lastAutoscroll[0] > 1_200) {
                        lastAutoscroll[0] = System.currentTimeMillis()
                        val containerHeight = viewportHeightPx.intValue.toFloat()
                        val pivotHeight = pivotInfo.size.toFloat()
                        val sweep = containerHeight - pivotHeight
                        // A bubble within 1 px of the viewport height would divide by nearly zero,
                        // so use the fixed fraction.
                        val anchorT = if (abs(sweep) < 1f) {
                            0.42f
                        } else {
                            (((containerHeight * 0.42f) - pivotHeight * progress) / sweep).coerceIn(0f, 1f)
                        }
                        val idx = chatViewIndexOfKey(chatItems, key)
                        if (idx >= 0) {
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

    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
    ) {
        // Keeps only the text before the first " | "; the "chat" fallback applies only when there
        // is no title.
        val headerTitle = shell.chat_title
            ?.split(" | ")
            ?.firstOrNull()
            ?: shell.chat_title ?: I18n.t("chat")

        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp)
        ) {
            BasicText(
                I18n.t("back"),
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable { on_back() }
                    .padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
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
                // Mirrors the 40 dp start padding so the title stays centred and clear of the back
                // button.
                Spacer(Modifier.size(40.dp, 0.dp))
            }
        }

        Box(Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { size ->
                        viewportHeightPx.intValue = size.height
                        viewportWidthPx.intValue = size.width
                    }
                    .pointerInput(Unit) {
                        chatViewTapGestures(
                            shell, sidePaddingPx, gapPx, lastUserScroll, context, listState, tapSizePx,
                        )
                    },
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 140.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                items(chatItems.size, key = { chatItems[it].key }) { index ->
                    ChatItemRow(
                        chatItems, shell, context, assistantIdle, reportToastVisible, reportToastTick,
                        selectedLine, density, player, learningLang, motherLang, wordDisplay,
                        playingSentence, viewportWidthPx, index,
                    )
                }
            }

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

    if (menuOpen.value) {
        Dialog(onDismissRequest = { menuOpen.value = false }) {
            ChatMenuDialog(settingsStore, shell, menuOpen, detailsOpen)
        }
    }

    if (detailsOpen.value) {
        Dialog(onDismissRequest = { detailsOpen.value = false }) {
            ChatDetailsDialog(shell, context, on_back, detailsOpen)
        }
    }

    selectedLine.value?.let { line ->
        Dialog(onDismissRequest = { selectedLine.value = null }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Theme.colors.surface)
            ) {
                // The picker always offers these two languages, whatever the user's own languages
                // are.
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
