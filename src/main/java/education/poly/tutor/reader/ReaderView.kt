/*
 * Renders a chapter reader in Compose: it loads one chapter's lines, shows them in a lazy list,
 * records how far the reader got and drives a listen player over the same lines. A LaunchedEffect
 * keyed on set, book, chapter and a retry counter runs load(). load() fetches the set, reloads
 * progress from ReaderProgressStore, fills ReaderLines, configures the player, saves, and bumps a
 * generation counter that keys the scroll restore. The progress state, the last_line and
 * last_saved counters and the generation state are shared with the top-level helpers.
 * readerViewLineAppeared moves the read marker forward, and readerViewSaveProgress saves at most
 * every five lines unless forced. neighbor_chapter picks the targets of the footer chips, crossing
 * book boundaries.
 */
package education.poly.tutor.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.chat.ChatLineView
import education.poly.tutor.chat.Spinner
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.press_button
import education.poly.tutor.settings.SettingsStore

/** The in-app reader — one chapter's lines in the learning language, a
 * "listen" control (hidden when the player has no audio), prev/next-chapter
 * footer chips, and reading progress kept through ReaderProgressStore. */
@Composable
fun ReaderView(
    set_id: String,
    book_index: Int,
    chapter: Int,
    on_back: () -> Unit,
    open_reader: (String, Int, Int) -> Unit,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val texts = remember { AppServices.shared(ctx).texts }
    val settings = remember { SettingsStore.shared(ctx) }
    // Remembered with no keys, so the same player serves every chapter opened in this composition;
    // load() reconfigures it for each chapter.
    val player = remember { ListenPlayer(ctx) }
    // Keyed on book and chapter, so each chapter gets a fresh ReaderLines. A retry reuses it, so
    // lines already shown stay visible while reloading.
    val lines = remember(book_index, chapter) { ReaderLines() }
    // Not keyed, so the fetched set is cached across chapter changes; load() only fetches it while
    // it is null.
    var set by remember { mutableStateOf<TextsStore.CsvSet?>(null) }
    // Held as a MutableState so the top-level helpers can read the same ReaderProgress object that
    // load() replaces.
    val progress_state = remember { mutableStateOf(ReaderProgress()) }
    var progress by progress_state
    var loading by remember(book_index, chapter) { mutableStateOf(true) }
    // bumped after every finished chapter load; keys the scroll restore
    val generation_state = remember { mutableIntStateOf(0) }
    var loadedGeneration by generation_state
    // Only ever incremented; each bump restarts the load effect, even for the same chapter.
    var retryCount by remember { mutableIntStateOf(0) }
    // Keyed on the chapter: the chips open the next one in this same composition.
    val last_line = remember(book_index, chapter) { mutableIntStateOf(0) }
    // Line number at the last save. Its gap to last_line drives the five-line throttle, and both
    // counters restart at 0 for each chapter.
    val last_saved = remember(book_index, chapter) { mutableIntStateOf(0) }
    val learning = Locales.learning_of(AuthStore.shared(ctx).user)
    // Null when no user is signed in.
    val mother = AuthStore.shared(ctx).user?.mother_locale

    // Binds this chapter's counters and progress state, so callers only choose whether to force
    // the save.
    fun save_progress(force: Boolean) = readerViewSaveProgress(set_id, last_line, last_saved, progress_state, force)

    suspend fun load() {
        loading = true
        // If the set cannot be found, loading ends with no lines loaded and nothing saved.
        if (set == null) set = texts.set_by_id(set_id)
        val s = set
        if (s == null) { loading = false; return }
        // Progress is reloaded from the store on every load, replacing the in-memory object that
        // the helpers read through progress_state.
        progress = ReaderProgressStore.load(set_id)
        progress.book_index = book_index
        progress.chapter = chapter
        // Must run before the player is configured and the chapter entry is written, because both
        // use line_count and the metadata filled here.
        lines.load(s, book_index, chapter, learning, mother)
        player.configure(
            set_id, book_index, chapter, lines.line_count,
            lines.learning_metadata, lines.mother_metadata,
        )
        AutoWarm.warm_chapter(
            set_id,
            listOf(lines.learning_metadata, lines.mother_metadata),
            book_index,
            chapter,
            lines.line_count,
        )
        // Reuses the stored entry for this chapter, or starts a new one, and refreshes its line
        // count. It is stored under the key "book.chapter" (book 2, chapter 5 gives "2.5") and
        // saved at once.
        val entry = progress.chapter_state(book_index, chapter) ?: ReaderProgress.Chapter()
        entry.line_count = lines.line_count
        progress.chapters["$book_index.$chapter"] = entry
        ReaderProgressStore.save(set_id, progress)
        set?.canonical?.let { texts.stamp_read(it.id) }
        loading = false
        // Bumped after loading is cleared, so the scroll-restore effect keyed on it runs only once
        // the lines are in place.
        loadedGeneration += 1
    }

    LaunchedEffect(set_id, book_index, chapter, retryCount) {
        load()
    }
    // save immediately when leaving the chapter so the resume point is never lost
    DisposableEffect(Unit) { ReaderDisposeEffect(player, set_id, last_line, last_saved, progress_state) }

    val books = set?.canonical?.metadata?.books
    val book = books?.firstOrNull { it.index == book_index }
    // Several books with a match give the book title plus the number; a book titled "X" at chapter
    // 3 shows "X 3". Otherwise the localized chapter title is filled with the chapter index.
    val title = if (books != null && books.size > 1 && book != null) "${book.title} $chapter"
    else I18n.t("chapter_n_title", mapOf("index" to chapter.toString()))

    Column(
        Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // toolbar
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicText(
                I18n.t("back"),
                Modifier.align(Alignment.CenterStart).clickable { on_back() }.padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                title,
                Modifier.align(Alignment.Center),
                style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
        }

        BoxWithConstraints(Modifier.weight(1f)) {
            // Subtracts the 16dp start and 16dp end content padding. A 360dp width at density 2
            // gives 720 − 64 = 656 px.
            val content_width = with(density) { (maxWidth.toPx() - 32.dp.toPx()).toDouble() }
            val viewport_height = with(density) { maxHeight.toPx() }
            // The spinner shows only while loading with nothing to display. A retry that keeps old
            // lines shows those lines instead.
            val is_empty = loading && lines.lines.isEmpty()

            when {
                is_empty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Spinner(Theme.colors.color_secondary, 26.dp)
                }
                lines.error_message != null -> Column(
                    Modifier.fillMaxSize(), Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    Alignment.CenterHorizontally,
                ) {
                    BasicText(lines.error_message ?: "", style = TextStyle(color = Theme.colors.color_secondary, fontSize = 14.sp))
                    BasicText(
                        I18n.t("retry"),
                        Modifier.clickable { retryCount++ }.padding(6.dp),
                        style = TextStyle(color = Theme.colors.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                else -> {
                    val list_state = rememberLazyListState()
                    // after each load, scroll back to the furthest line read
                    LaunchedEffect(loadedGeneration) {
                        scrollToFurthestLine(book_index, chapter, lines, list_state, viewport_height, generation_state, progress_state)
                    }
                    // keep the line being played in view
                    LaunchedEffect(player.active_line) { scrollToActiveLine(player, lines, list_state, viewport_height) }

                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = list_state,
                        contentPadding = PaddingValues(
                            start = 16.dp, top = 12.dp, end = 16.dp,
                            // leaves room under the last line for the listen control
                            bottom = 150.dp,
                        ),
                    ) {
                        // Keyed by line number so each row keeps its identity, and its per-item
                        // effect, across recompositions.
                        items(lines.lines.size, key = { lines.lines[it].line_number }) { i ->
                            val line = lines.lines[i]
                            // highlight the card that is being played
                            val is_active = player.playing && player.active_line == line.line_number
                            Box(
                                Modifier.fillMaxWidth().background(
                                    if (is_active) Theme.colors.primary.copy(alpha = 0.07f) else Color.Transparent,
                                    RoundedCornerShape(10.dp),
                                ).padding(bottom = if (line.end_paragraph) 16.dp else 6.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                ChatLineView(
                                    line.dict,
                                    lines.learning_key,
                                    lines.mother_key,
                                    content_width,
                                    settings.word_display,
                                    false,
                                    // only the sentence played for this line is lit
                                    highlight = if (player.highlight?.line_id == "reader_${line.line_number}") player.highlight else null,
                                )
                            }
                            // Runs each time this row enters composition, which in a lazy list
                            // happens as the line nears the viewport.
                            LaunchedEffect(Unit) {
                                reportLineAppeared(set_id, book_index, chapter, lines, progress_state, last_line, last_saved, line)
                            }
                        }
                        // The footer is left out while there are no lines, for example on an empty
                        // or failed load.
                        if (lines.lines.isNotEmpty()) {
                            item(key = "footer") {
                                Row(
                                    Modifier.fillMaxWidth().padding(top = 24.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    val prev = neighbor_chapter(set, learning, book_index, chapter, -1)
                                    // Recomputed on every composition of the footer; a null result
                                    // hides that chip.
                                    val next = neighbor_chapter(set, learning, book_index, chapter, 1)
                                    if (prev != null) {
                                        NavChip(I18n.t("previous_chapter"), left_chevron = true) {
                                            Haptics.tap()
                                            // Forced, so the latest line reached is stored before
                                            // the chapter changes even when fewer than five lines
                                            // have passed since the last save.
                                            save_progress(force = true)
                                            open_reader(set_id, prev.first, prev.second)
                                        }
                                    }
                                    if (next != null) {
                                        NavChip(I18n.t("next_chapter"), left_chevron = false) {
                                            Haptics.tap()
                                            save_progress(force = true)
                                            open_reader(set_id, next.first, next.second)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Listen control — a play/pause button, plus a playback-rate pill
            // while playing; hidden when the player has no audio.
            if (player.available && lines.lines.isNotEmpty()) {
                fun play_tap() {
                    Haptics.tap()
                    if (player.playing) player.pause()
                    else {
                        // resume the active card; else the furthest reached
                        // line of an unfinished chapter (past line 3); else line 1
                        val start = player.active_line
                            ?: progress.chapter_state(book_index, chapter)?.let {
                                if (!it.read && it.furthest_line > 3 && it.furthest_line < lines.line_count)
                                    it.furthest_line else null
                            } ?: 1
                        // Caps the start at the line count; maxOf keeps the cap at least 1 for an
                        // empty chapter, so the start never drops to 0.
                        player.play(start.coerceAtMost(maxOf(lines.line_count, 1)))
                    }
                }
                // step to the next faster rate, wrapping round to the slowest
                fun change_rate() {
                    Haptics.tap()
                    val steps = listOf(0.7, 0.8, 0.9, 1.0, 1.1)
                    val cur = settings.settings.listen.playback_rate
                    // The 0.001 margin keeps a stored rate that is a hair above its step from
                    // selecting that step again. For example 0.9 gives 1.0, and 1.1 finds nothing,
                    // so it wraps to 0.7.
                    val next = steps.firstOrNull { it > cur + 0.001 } ?: steps[0]
                    settings.update { it.copy(listen = it.listen.copy(playback_rate = next)) }
                }
                Box(
                    Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                        .padding(bottom = 28.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        Modifier.size(52.dp).shadow(8.dp, CircleShape).press_button(
                            on_click = ::play_tap,
                        ).background(Theme.colors.primary, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        androidx.compose.foundation.Image(
                            imageVector = if (player.playing) TutorIcons.pause else TutorIcons.play,
                            contentDescription = "listen_button",
                            modifier = Modifier.size(22.dp),
                            colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(Color.White),
                        )
                    }
                    if (player.playing) {
                        // The rate pill sits 76dp to the left of the play button and appears only
                        // while playing.
                        BasicText(
                            java.lang.String.format(java.util.Locale.US, "%s×", trim_rate(settings.settings.listen.playback_rate)),
                            Modifier.align(Alignment.CenterStart).offset(x = (-76).dp).shadow(6.dp, CircleShape).press_button(
                                on_click = ::change_rate,
                            )
                                .background(Theme.colors.surface, CircleShape)
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            style = TextStyle(color = Theme.colors.color, fontSize = 13.sp, fontWeight = FontWeight.Bold),
                        )
                    }
                }
            }
        }
    }
}

/** Throttled progress save — every 5 lines (always when forced). */
internal fun readerViewSaveProgress(
    set_id: String, last_line: MutableIntState, last_saved: MutableIntState,
    progress: MutableState<ReaderProgress>, force: Boolean,
) {
    // With last_saved 10, last_line 14 returns early and last_line 15 saves. Forced saves skip the
    // check.
    if (!force && last_line.intValue - last_saved.intValue < 5) return
    // The marker moves before the store call, so the next throttle window counts from this line.
    last_saved.intValue = last_line.intValue
    ReaderProgressStore.save(set_id, progress.value)
}

/** A line scrolled into view: advance the read marker; save throttled, or
 * at once when the chapter is finished. */
internal fun readerViewLineAppeared(
    book_index: Int, chapter: Int, lines: ReaderLines, last_line: MutableIntState,
    progress_state: MutableState<ReaderProgress>, set_id: String, last_saved: MutableIntState,
    line: ReaderLines.Line,
) {
    var lastLine by last_line
    val progress = progress_state.value
    // Only forward movement counts: a line at or before the last one seen, including a repeat of
    // the same line, changes nothing.
    if (line.line_number <= lastLine) return
    lastLine = line.line_number
    val entry = progress.chapter_state(book_index, chapter) ?: ReaderProgress.Chapter()
    entry.line_count = lines.line_count
    // furthest_line may already be higher from an earlier session, so it only ever grows.
    if (line.line_number > entry.furthest_line) {
        entry.furthest_line = line.line_number
    }
    // The line_count check keeps a zero-line chapter from being marked read when 0 >= 0.
    if (entry.furthest_line >= lines.line_count && lines.line_count > 0) entry.read = true
    progress.chapters["$book_index.$chapter"] = entry
    // Once the chapter is read, every further advance saves at once.
    readerViewSaveProgress(set_id, last_line, last_saved, progress_state, force = entry.read)
}

/** "1.0" → "1", "0.7" → "0.7" — the rate pill label. */
private fun trim_rate(rate: Double): String =
    rate.toLong().takeIf { rate == it.toDouble() }?.toString() ?: rate.toString()

/** Previous/next chapter navigation that crosses book boundaries: walking past
 * a book's last chapter lands on the next book's chapter 1, and walking before
 * a book's chapter 1 lands on the previous book's last chapter. Books come from
 * the version for the learning language, else the canonical one. */
private fun neighbor_chapter(
    set: TextsStore.CsvSet?, learning: String,
    book_index: Int, chapter: Int, step: Int,
): Pair<Int, Int>? {
    // Looks the version up by the first two characters of the learning locale, so "es-MX" gives
    // "es". A missing set, version or metadata yields null, and no chip is shown.
    val meta = (set?.version(learning.take(2)) ?: set?.canonical)?.metadata ?: return null
    val books = meta.books
    val current_book = books.firstOrNull { it.index == book_index } ?: return null
    val same_book_next = chapter + step
    // Inside the current book, chapter 3 of 5 with step +1 gives (book, 4).
    if (same_book_next in 1..current_book.chapters) return book_index to same_book_next

    // Move to the next/previous book (sorted by index), landing on its first or
    // last chapter respectively.
    val sorted = books.sortedBy { it.index }
    val current_pos = sorted.indexOfFirst { it.index == book_index }
    if (current_pos < 0) return null
    if (step > 0 && current_pos + 1 < sorted.size) {
        // With books 1 (5 chapters) and 2 (3 chapters), chapter 1.5 with step +1 gives (2, 1).
        return sorted[current_pos + 1].index to 1
    }
    if (step < 0 && current_pos > 0) {
        val previous_book = sorted[current_pos - 1]
        // From 2.1 with step −1 this gives (1, 5). From 2.3 with step +1 and no later book, the
        // function falls through to null.
        return previous_book.index to previous_book.chapters
    }
    return null
}

/**
 * A pill-shaped chip with a chevron on the left when left_chevron is true, otherwise on the right.
 * The chevrons have null content descriptions, so only the label describes the chip.
 */
@Composable
private fun NavChip(label: String, left_chevron: Boolean, on_tap: () -> Unit) {
    Row(
        Modifier.clip(CircleShape).press_button(on_click = on_tap)
            .background(Theme.colors.surface, CircleShape)
            .padding(horizontal = 18.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (left_chevron) {
            androidx.compose.foundation.Image(
                imageVector = TutorIcons.chevron_left, contentDescription = null,
                modifier = Modifier.size(12.dp), colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(Theme.colors.color),
            )
        }
        BasicText(label, style = TextStyle(color = Theme.colors.color, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold))
        if (!left_chevron) {
            androidx.compose.foundation.Image(
                imageVector = TutorIcons.chevron_right, contentDescription = null,
                modifier = Modifier.size(12.dp), colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(Theme.colors.color),
            )
        }
    }
}
