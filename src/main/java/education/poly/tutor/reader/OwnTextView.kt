/*
 * Shows a student's own text as a list of chapters, shows one chapter as a list of lines, and
 * fills in missing mother-locale translations. OwnTextView loads the text and its chapters
 * whenever text_id changes, and passes the tapped chapter id to open_chapter. OwnChapterView loads
 * one chapter from its text's chapter list, stamps it as read, and renders each line with
 * ChatLineView. translateUntranslated works on three state holders passed in by its caller: it
 * reads and replaces the chapter, uses the translating flag to block a second run, and bumps the
 * refresh counter after replacing lines.
 */
package education.poly.tutor.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.Theme
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.press_card
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.chat.ChatLineView
import education.poly.tutor.chat.Spinner
import education.poly.tutor.chat.TranslateApi
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.reader.TextsStore.OwnChapter
import education.poly.tutor.reader.TextsStore.OwnText
import education.poly.tutor.settings.SettingsStore
import kotlinx.coroutines.launch

/** Lists the chapters of one of the student's own texts; tapping a chapter opens it. */
@Composable
fun OwnTextView(text_id: String, on_back: () -> Unit, open_chapter: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so the store is fetched once for as long as this view stays in
    // composition.
    val store = remember { AppServices.shared(context).texts }
    var text by remember { mutableStateOf<OwnText?>(null) }
    var chapters by remember { mutableStateOf(emptyList<OwnChapter>()) }
    val target = Locales.learning_of(AuthStore.shared(context).user)
    // Read again on every recomposition; it is null when there is no signed-in user.
    val mother = AuthStore.shared(context).user?.mother_locale

    // Reruns only when text_id changes. If no own text has that id, text stays null and the header
    // falls back to the "my_article" string.
    LaunchedEffect(text_id) {
        text = store.own_texts().firstOrNull { it.id == text_id }
        chapters = store.own_chapters(text_id)
    }

    Column(modifier = Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            BasicText(
                I18n.t("back"),
                modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = on_back).padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            // The 60dp horizontal padding keeps the centred, single-line title clear of the back
            // link on the left.
            BasicText(
                text?.display_title(mother, target, I18n.t("untitled")) ?: I18n.t("my_article"),
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 60.dp),
                style = TextStyle(
                    color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                ),
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
        }

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp).padding(top = 10.dp),
        ) {
            for (chapter in chapters) {
                // The title falls back in order: the mother-locale entry, then the first stored
                // title, then the "untitled" string.
                val title = chapter.title[mother ?: ""] ?: chapter.title.values.firstOrNull()
                        ?: I18n.t("untitled")
                // A chapter with a read_at value is shown as read, with secondary text colour and
                // a check icon.
                val read = chapter.read_at != null
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .press_card { Haptics.tap(); open_chapter(chapter.id) }
                        .padding(horizontal = 10.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        title, modifier = Modifier.weight(1f),
                        style = TextStyle(
                            color = if (read) Theme.colors.color_secondary else Theme.colors.color, fontSize = 15.sp,
                        ),
                        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
                    )
                    // The count is the number of lines in the chapter, shown with the
                    // "n_sentences" label.
                    BasicText(
                        I18n.t("n_sentences", mapOf("count" to chapter.lines.size.toString())),
                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
                    )
                    if (read) Image(
                        TutorIcons.check, contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        colorFilter = ColorFilter.tint(hsl(145.0, 63.0, 42.0)),
                    )
                }
            }
            // Extra empty space so the last row can scroll up well above the bottom edge.
            Spacer(Modifier.height(160.dp))
        }
    }
}

@Composable
fun OwnChapterView(chapter_id: String, text_id: String, on_back: () -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val store = remember { AppServices.shared(context).texts }
    val settings = remember { SettingsStore.shared(context) }
    // Kept as a MutableState object, not only a delegate, so the translation call can write the
    // chapter back into it.
    val chapter_state = remember { mutableStateOf<OwnChapter?>(null) }
    var chapter by chapter_state
    val mother = AuthStore.shared(context).user?.mother_locale
    // A chapter still needs translating while any line lacks a
    // mother-locale value.
    val needs_translation = chapter != null && mother != null
        && chapter!!.lines.any { ((it[mother] as? String) ?: "").isEmpty() }
    // Also passed whole to the translation call. It drives the spinner and stops a second run from
    // starting.
    val translating_state = remember { mutableStateOf(false) }
    val translating by translating_state
    // Bumped after translating so the line keys change and the lines are
    // redrawn.
    val refresh_state = remember { mutableIntStateOf(0) }
    val refresh by refresh_state

    // Keyed on chapter_id only, so a change of text_id alone does not reload. The chapter is
    // picked by id from all chapters of text_id, and it is stamped as read only when it was found.
    LaunchedEffect(chapter_id) {
        chapter = store.own_chapters(text_id).firstOrNull { it.id == chapter_id }
        if (chapter != null) store.stamp_chapter_read(chapter_id, text_id)
    }

    Column(modifier = Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            BasicText(
                I18n.t("back"),
                modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = on_back).padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                chapter?.let { it.title[mother ?: ""] ?: it.title.values.firstOrNull() } ?: "",
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 60.dp),
                style = TextStyle(
                    color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                ),
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
            // The translate control appears only when the user has a mother locale, that locale
            // differs from the chapter's language, and at least one line lacks a translation. Once
            // every line is filled, needs_translation is false and the control disappears.
            if (chapter != null && mother != null && mother != chapter!!.language && needs_translation) {
                if (translating) {
                    Box(modifier = Modifier.align(Alignment.CenterEnd).padding(10.dp)) {
                        Spinner(Theme.colors.color_secondary, 18.dp)
                    }
                } else {
                    Image(
                        TutorIcons.translate, contentDescription = "own_chapter_translate",
                        modifier = Modifier.align(Alignment.CenterEnd).size(34.dp)
                            .press_button {
                                Haptics.tap()
                                // Runs in the composition's scope, so leaving the screen cancels a
                                // translation that is still in progress.
                                scope.launch {
                                    translateChapter(mother, store, chapter_id, chapter_state, translating_state, refresh_state)
                                }
                            }.padding(7.dp),
                        colorFilter = ColorFilter.tint(Theme.colors.primary),
                    )
                }
            }
        }

        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // Content width in pixels is the container width minus the 16dp start and end content
            // padding. For example, 360dp at density 2 gives 720 − 64 = 656 px.
            val contentWidthPx = with(density) { (maxWidth.toPx() - 32.dp.toPx()).toDouble() }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 150.dp),
            ) {
                val current = chapter
                if (current != null) {
                    // key includes the refresh generation so translated lines
                    // are redrawn right away.
                    items(current.lines.size, key = { "l${it}_r$refresh" }) { index ->
                        val line = current.lines[index]
                        // A line whose "p" entry is true ends a paragraph and gets a 26dp gap
                        // below it instead of 12dp.
                        val isParagraph = line["p"] == true
                        Box(modifier = Modifier.padding(bottom = if (isParagraph) 26.dp else 12.dp)) {
                            ChatLineView(
                                line = line,
                                learning = current.language,
                                mother = mother,
                                container_width_px = contentWidthPx,
                                settings = settings.word_display,
                                my_own_words = false,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Translates every line of the chapter that lacks a mother-locale value. */
internal suspend fun translateUntranslated(
    mother: String,
    store: TextsStore,
    chapter_id: String,
    chapter_state: MutableState<OwnChapter?>,
    translating_state: MutableState<Boolean>,
    refresh_state: MutableIntState,
) {
    var chapter by chapter_state
    var translating by translating_state
    var refresh by refresh_state
    // With no chapter loaded there is nothing to translate. If a run is already in progress, this
    // call returns without doing anything.
    val ch = chapter ?: return
    if (translating) return
    // The flag is set before the first suspension point. Any later call that sees it set returns
    // at the line above.
    translating = true
    try {
        // Translate every line lacking a
        // mother-locale value, in batches of 50.
        val pending = ch.lines.indices.mapNotNull { i ->
            if (((ch.lines[i][mother] as? String) ?: "").isEmpty())
                // Each pending entry pairs a line's index with its source-language text, with "|"
                // characters removed. A missing source value becomes an empty string.
                i to ((ch.lines[i][ch.language] as? String) ?: "").replace("|", "")
            else null
        }
        if (pending.isNotEmpty()) {
            // Per-line mutable copies, so the maps held by the current chapter are left untouched
            // until the copy replaces it.
            val lines = ch.lines.map { it.toMutableMap() }.toMutableList()
            var start = 0
            while (start < pending.size) {
                // Slices of at most 50 entries. For example, 120 pending lines are sent as 0–50,
                // 50–100 and 100–120.
                val batch = pending.subList(start, minOf(start + 50, pending.size))
                // If a batch returns null, the function returns early. Batches already written
                // into the local copy are then discarded, the chapter state is unchanged, and
                // nothing is stored.
                val results = TranslateApi.translate_batch(
                    batch.map { it.second }, ch.language, mother,
                ) ?: return // no result: leave the chapter as it was
                // results is indexed by position within the batch. Each translation goes back to
                // its line's original index idx under the mother key.
                batch.forEachIndexed { i, (idx, _) -> lines[idx][mother] = results[i] }
                start += 50
            }
            // Replacing the chapter makes needs_translation recompute, and the refresh bump
            // changes every line key so the list redraws. The new lines are then saved through the
            // store.
            chapter = ch.copy(lines = lines)
            refresh++
            store.update_chapter_lines(chapter_id, lines)
        }
    } finally {
        // Cleared on success, on the early return and on any exception, so the translate control
        // becomes usable again.
        translating = false
    }
}
