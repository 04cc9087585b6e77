/*
 * Builds the signed-in home screen from several lists kept in remembered MutableState holders.
 * These are filled once by a startup effect through the internal load_* functions at the bottom,
 * and then by HomeRefreshCollector, which receives the same holders, whenever UserDb reports
 * changed tables. On each recomposition the starter tasks and notes are filtered, split by kind
 * and passed to select_home_starters. The resulting row drives the for-you cards, the telemetry
 * and the open and dismiss handlers. The other sections read their holders directly, and the
 * private composables below give the header, entry tiles, titles and card rows a shared look.
 */
package education.poly.tutor.home

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.HomeSection
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.RegionConfig
import education.poly.tutor.Telemetry
import education.poly.tutor.Theme
import education.poly.tutor.UpdateNudgeBanner
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.bar.Icon
import education.poly.tutor.chat.ChatShellModel
import education.poly.tutor.chat.ChatStore
import education.poly.tutor.chat.StarterNote
import education.poly.tutor.chat.StarterTask
import education.poly.tutor.chat.StarterTasksStore
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.dayvideos.DayVideoRow
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.UserDb
import education.poly.tutor.press_button
import education.poly.tutor.reader.CatalogStore
import education.poly.tutor.reader.ReaderProgressStore
import education.poly.tutor.reader.TextsStore
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The signed-in start screen: header (sync, settings), the welcome banner, an entry row, then the
 * sections in RegionConfig.current.home_sections order, filled from the user database and kept
 * fresh by HomeRefreshCollector. Every card opens what it shows.
 */
@Composable
fun HomeView(
    shell: ChatShellModel,
    open_chat: (String) -> Unit,
    open_history: () -> Unit,
    open_words: () -> Unit,
    open_library: () -> Unit,
    open_book: (String) -> Unit,
    open_own_text: (String) -> Unit,
    open_day_videos: () -> Unit,
    open_photo_picker: () -> Unit,
    open_day_video: (String) -> Unit,
    open_clipboard: () -> Unit,
    open_sync: () -> Unit,
    open_settings: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the same AppServices and CatalogStore references across recompositions, and
    // the loaders and the collector both receive these references.
    val services = remember { AppServices.shared(context) }
    val catalog = remember { CatalogStore.shared(context) }
    val scope = rememberCoroutineScope()
    // Every holder starts empty, so sections that test isNotEmpty stay hidden until the first load
    // fills them.
    val recent_chats = remember { mutableStateOf<List<ChatStore.RecentChat>>(emptyList()) }
    val task_chats = remember { mutableStateOf<List<StarterTask.ChatRef>>(emptyList()) }
    val reading_sets = remember { mutableStateOf<List<TextsStore.CsvSet>>(emptyList()) }
    val own_texts = remember { mutableStateOf<List<TextsStore.OwnText>>(emptyList()) }
    val day_videos = remember { mutableStateOf<List<DayVideoRow>>(emptyList()) }
    val starter_notes = remember { mutableStateOf<List<StarterNote>>(emptyList()) }
    // Starter keys dismissed here hide at once; a note's dismissal is also stamped in the database.
    var dismissed by remember { mutableStateOf(setOf<String>()) }
    // The user is read again on every recomposition, and learning is derived from it for starters,
    // book titles and own-text titles.
    val user = AuthStore.shared(context).user
    val learning = Locales.learning_of(user)

    // Runs once when HomeView enters composition. The loads run one after another, and each holder
    // is assigned as soon as its own query finishes.
    LaunchedEffect(Unit) {
        load_recent(services, recent_chats, task_chats)
        load_starter_notes(services, starter_notes)
        load_day_videos(services, day_videos)
        load_reading(services, catalog, reading_sets, own_texts)
    }
    // The collector sits in its own effect, so refreshes are collected alongside the initial loads
    // instead of waiting behind them. Collection stops when HomeView leaves composition.
    LaunchedEffect(Unit) {
        UserDb.tables_changed.collect(
            HomeRefreshCollector(services, recent_chats, task_chats, catalog, reading_sets, own_texts, day_videos, starter_notes)
        )
    }

    // The starter row: visible tasks, then follow-ups, then lessons, by fair share.
    val tasks = StarterTasksStore.shared(context).tasks.filter {
        // A task shows only when its slug is not hidden, its is_visible check passes against
        // task_chats, and its Task key has not been dismissed on this screen.
        it.id !in StarterTask.hidden_home_slugs && it.is_visible(task_chats.value) && HomeStarter.Task(it).key !in dismissed
    }
    val notes = starter_notes.value.filter { it.id !in dismissed }
    val follow_ups = notes.filter { it.kind == StarterNote.Kind.follow_up }
    val lessons = notes.filter { it.kind == StarterNote.Kind.lesson }
    // Called with the default cap, so the row never exceeds HomeStarter.cap entries.
    val starters = select_home_starters(tasks, follow_ups, lessons)
    // The candidate counts are taken after filtering but before capping. For example, 3 tasks, 2
    // follow-ups and 4 lessons are reported as 3, 2 and 4 even if fewer cards show.
    val candidates = StarterTelemetry.Candidates(tasks.size, follow_ups.size, lessons.size)
    // Reported once the row has settled, and again only when its kinds or candidate counts change.
    LaunchedEffect(StarterTelemetry.shown_signature(starters, candidates)) {
        delay(StarterTelemetry.shown_settle_ms)
        // An empty row is never reported.
        if (starters.isNotEmpty()) {
            Telemetry.track(StarterTelemetry.starters_shown, "info", StarterTelemetry.shown_context(starters, candidates))
        }
    }

    // A starter opens a prepared chat: the tutor speaks its opening lines first.
    fun open_starter(row: StarterRow) {
        // The open is tracked before the chat is prepared, so it is recorded even when
        // start_prepared_chat returns null.
        Telemetry.track(StarterTelemetry.starter_opened, "info", StarterTelemetry.starter_context(row.starter, row.position, row.count))
        // The coroutine belongs to the composition scope, so leaving the screen cancels an
        // unfinished start.
        scope.launch {
            val mother = Locales.mother_of(user)
            val id = when (val s = row.starter) {
                is HomeStarter.Task -> {
                    // The local hour of day is passed to resolve along with both locales.
                    val c = s.task.resolve(learning, mother, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
                    // An empty seed message falls back to the generic prepared-chat message for
                    // the learning locale.
                    val message = c.seed_user_message.ifEmpty { StarterTask.prepared_chat_virtual_user_message(learning) }
                    // For tasks the title keeps the text after the first " | ", and for notes the
                    // text before it. With "A | B", a task titles its chat "B" and a note titles
                    // it "A". A title without the separator is kept whole in both cases.
                    shell.start_prepared_chat(
                        message, c.opening_lines,
                        listOf(mapOf("type" to "task", "slug" to s.task.id, "virtual_user_message" to message, "instructions" to c.task_instructions)),
                        c.title.substringAfter(" | "),
                    )
                }
                is HomeStarter.Note -> {
                    val c = s.note.resolve(learning, mother)
                    val message = StarterTask.prepared_chat_virtual_user_message(learning)
                    // mark_opened runs only when a chat id came back, because it hangs off ?.also.
                    shell.start_prepared_chat(
                        message, c.opening_lines,
                        listOf(mapOf("type" to s.note.kind.context_type, "note_id" to s.note.id, "virtual_user_message" to message, "instructions" to c.instructions)),
                        c.title.substringBefore(" | "),
                    )?.also { services.starter_notes.mark_opened(s.note.id) }
                }
            }
            // Navigation happens only for a non-null id, so a failed start leaves the user on
            // home.
            id?.let(open_chat)
        }
    }

    fun dismiss_starter(row: StarterRow) {
        Telemetry.track(StarterTelemetry.starter_dismissed, "info", StarterTelemetry.starter_context(row.starter, row.position, row.count))
        // The key is added to the set at once, so the next recomposition drops the card before any
        // database write. Adding a key twice changes nothing.
        dismissed = dismissed + row.starter.key
        // Only notes get a stored dismissal. A dismissed task lives only in this remembered set,
        // so it can show again once HomeView leaves composition and is recreated.
        if (row.starter is HomeStarter.Note) scope.launch { DismissNoteAction(services, row.starter).dismiss() }
    }

    // The bottom padding keeps the last section clear of the speak bar.
    Column(
        Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(bottom = 150.dp),
    ) {
        // The brand name takes weight 1f, which pushes the two header buttons to the end of the
        // row.
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                RegionConfig.current.brand_name, Modifier.weight(1f),
                TextStyle(color = Theme.colors.color, fontSize = 22.sp, fontWeight = FontWeight.Bold),
            )
            HeaderButton(TutorIcons.sync_arrows, I18n.t("sync"), open_sync)
            HeaderButton(TutorIcons.more_horiz, I18n.t("settings"), open_settings)
        }
        UpdateNudgeBanner()
        WelcomeBanner()
        // The five tiles each take weight 1f, so they split the row width equally.
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            EntryTile(TutorIcons.stack, I18n.t("words"), open_words)
            EntryTile(TutorIcons.book, I18n.t("my_texts"), open_library)
            EntryTile(TutorIcons.clipboard, I18n.t("clipboard"), open_clipboard)
            EntryTile(TutorIcons.bubbles, I18n.t("chats"), open_history)
            EntryTile(TutorIcons.photo, I18n.t("photos"), open_photo_picker)
        }

        // Sections render in configured order, once per entry. A section missing from
        // home_sections is not drawn.
        for (section in RegionConfig.current.home_sections) when (section) {
            // The for-you title and row appear only when at least one starter survives filtering
            // and capping.
            HomeSection.for_you -> if (starters.isNotEmpty()) {
                HomeSectionTitle(I18n.t("for_you"))
                CardRow {
                    starters.forEachIndexed { i, starter ->
                        val row = StarterRow(starter, i, starters.size)
                        // Keying by starter.key ties each card's composition state to its starter
                        // when cards are dismissed or reordered.
                        key(starter.key) {
                            // Every starter card gets a fixed 260dp width inside the scrolling
                            // row.
                            Box(Modifier.width(260.dp)) {
                                when (starter) {
                                    is HomeStarter.Task -> StarterTaskCard(starter.task, { open_starter(row) }, { dismiss_starter(row) })
                                    is HomeStarter.Note -> StarterNoteCard(starter.note, { open_starter(row) }, { dismiss_starter(row) })
                                }
                            }
                        }
                    }
                }
            }
            // Unlike the other sections, this one always renders its title and fixture tiles, even
            // with no videos.
            HomeSection.day_videos -> {
                HomeSectionTitle(I18n.t("my_videos"), open_day_videos)
                CardRow {
                    // The create tile starts a chat with photos, from which a day video is made.
                    for (tile in Fixtures.day_videos) DayVideoCard(tile, open_photo_picker)
                    for (v in day_videos.value) {
                        // The card title uses title_zh, then title_en, then an empty string.
                        DayVideoCard(DayVideoFixture(DayVideoKind.normal, v.title_zh ?: v.title_en ?: "", art_spec(v.id))) {
                            // Only a video whose status is "ready" opens directly. Any other
                            // status opens the videos list.
                            if (v.status == "ready") open_day_video(v.id) else open_day_videos()
                        }
                    }
                }
            }
            // Shown when either books or own texts exist.
            HomeSection.continue_reading -> if (reading_sets.value.isNotEmpty() || own_texts.value.isNotEmpty()) {
                HomeSectionTitle(I18n.t("continue_reading"), open_library)
                CardRow {
                    for (set in reading_sets.value) BookCard(book_fixture(set, learning)) { open_book(set.set_id) }
                    for (own in own_texts.value) {
                        // The own-text title is resolved with the user's mother locale and the
                        // learning locale, with the localized "untitled" as the fallback.
                        val title = own.display_title(user?.mother_locale, learning, I18n.t("untitled"))
                        // Own texts always show 0.0 progress.
                        BookCard(BookFixture(title, I18n.t("my_article"), 0.0, art_spec(own.id))) { open_own_text(own.id) }
                    }
                }
            }
            HomeSection.recent -> if (recent_chats.value.isNotEmpty()) {
                HomeSectionTitle(I18n.t("chats"), open_history)
                Column(Modifier.padding(horizontal = 12.dp)) {
                    for (c in recent_chats.value) {
                        // The row title falls back from title to snippet to "untitled". Art is
                        // drawn only for chats that carry a task slug.
                        ChatRow(ChatFixture(c.title ?: c.snippet ?: I18n.t("untitled"), c.snippet ?: "", c.updated_at, c.task_slug?.let(::art_spec))) {
                            open_chat(c.id)
                        }
                    }
                }
            }
        }
    }
}

/** A library set as a home book card: title, the chapter the reader is at, and the share of chapters read. */
private fun book_fixture(set: TextsStore.CsvSet, learning: String): BookFixture {
    // Progress comes from ReaderProgressStore for this set, through read_count and chapter.
    val p = ReaderProgressStore.load(set.set_id)
    // Chapters are summed over the books of the version matching the first two characters of
    // learning, falling back to the canonical version and then to 0. For example, "ab-CD" looks up
    // version "ab".
    val total = (set.version(learning.take(2)) ?: set.canonical)?.metadata?.books?.sumOf { it.chapters } ?: 0
    // With 7 read of 10 chapters the progress is 0.7, with 12 read it is capped at 1.0, and a
    // total of 0 gives 0.0 without dividing.
    val progress = if (total > 0) (p.read_count.toDouble() / total).coerceAtMost(1.0) else 0.0
    return BookFixture(set.title(learning), I18n.t("chapter_n_title", mapOf("index" to "${p.chapter}")), progress, art_spec(set.set_id))
}

@Composable
private fun HeaderButton(icon: ImageVector, label: String, on_tap: () -> Unit) {
    // Each tap gives haptic feedback before the callback runs.
    Row(
        Modifier.press_button { Haptics.tap(); on_tap() }.padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, 16.dp, Theme.colors.color_secondary)
        BasicText(label, style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp))
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.EntryTile(icon: ImageVector, label: String, on_tap: () -> Unit) {
    // The outer 4dp padding comes before the background, so it shows as a gap between tiles.
    Column(
        Modifier.weight(1f).padding(4.dp).press_button { Haptics.tap(); on_tap() }
            .clip(RoundedCornerShape(12.dp)).background(Theme.colors.surface).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, 20.dp, Theme.colors.primary)
        // maxLines = 1 keeps long labels from wrapping, so every tile keeps the same height.
        BasicText(label, style = TextStyle(color = Theme.colors.color, fontSize = 11.5.sp), maxLines = 1)
    }
}

/** Section title; with [on_more] it is tappable and shows a chevron. */
@Composable
private fun HomeSectionTitle(title: String, on_more: (() -> Unit)? = null) {
    // press_button is added only when on_more is given, so titles without it do not react to taps.
    Row(
        Modifier.padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 10.dp)
            .then(if (on_more != null) Modifier.press_button { Haptics.tap(); on_more() } else Modifier),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BasicText(title, style = TextStyle(color = Theme.colors.color, fontSize = 17.sp, fontWeight = FontWeight.Bold))
        // The chevron marks exactly the titles that are tappable.
        if (on_more != null) Icon(TutorIcons.chevron_right, 13.dp, Theme.colors.color_secondary)
    }
}

@Composable
private fun CardRow(content: @Composable () -> Unit) {
    // The padding comes after horizontalScroll, so it sits inside the scrolled content. The first
    // and last cards get a 16dp inset that scrolls with them.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/** Reloads the recent chats and the chat refs that decide which starter tasks still show. */
internal suspend fun load_recent(
    services: AppServices,
    recent_chats: MutableState<List<ChatStore.RecentChat>>,
    task_chats: MutableState<List<StarterTask.ChatRef>>,
) {
    // recent_chats feeds the chats section, while task_chats feeds the is_visible filter for
    // starter tasks.
    recent_chats.value = services.chats.recent_chats()
    task_chats.value = services.chats.chats_for_task_visibility()
}

/** Reloads the books and own texts for continue reading, then the published catalog (once). */
internal suspend fun load_reading(
    services: AppServices,
    catalog: CatalogStore,
    reading_sets: MutableState<List<TextsStore.CsvSet>>,
    own_texts: MutableState<List<TextsStore.OwnText>>,
) {
    // Both lists are assigned before catalog.load, so continue reading can show without waiting
    // for the catalog.
    reading_sets.value = services.texts.csv_sets()
    own_texts.value = services.texts.own_texts()
    catalog.load()
}

internal suspend fun load_day_videos(services: AppServices, day_videos: MutableState<List<DayVideoRow>>) {
    // Replaces the whole list, which feeds the user cards after the fixture tiles.
    day_videos.value = services.day_videos.all()
}

internal suspend fun load_starter_notes(services: AppServices, starter_notes: MutableState<List<StarterNote>>) {
    // available() supplies the notes that the filter above splits into follow-ups and lessons.
    starter_notes.value = services.starter_notes.available()
}
