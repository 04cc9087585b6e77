/*
 * Shows the user's saved words for one language as a paged list with filter tabs, a search field
 * that also pulls in matching dictionary headwords, rows that can be swiped to mark, and a menu
 * that imports or exports words as CSV. The composable keeps tab, search, rows and the end-of-list
 * flag in MutableState objects and hands those same objects to reload, loadMore, markWord and
 * importWords, which read and write them from coroutines. A change of tab or search restarts
 * reload, which fetches the first page. Composing the last row triggers loadMore, which appends
 * the next page at an offset equal to the number of rows shown. Both functions snapshot the filter
 * before querying and throw their result away if the filter changed in the meantime.
 */
package education.poly.tutor.words

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.UserDb
import education.poly.tutor.dictionary.Dictionaries
import education.poly.tutor.textlayout.WordStatus
import education.poly.tutor.word.FocusedWordModel
import education.poly.tutor.word.FocusedWordTheme
import java.io.BufferedReader
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// ──────────────────────────────────────────────
// MARK: - WordsBrowseView
// ──────────────────────────────────────────────

// Word list page with filter tabs, search and CSV import / export.
@Composable
fun WordsBrowseView(model: WordsModel, initial_tab: WordsQueries.BrowseTab, on_back: () -> Unit) {
    // The context is used for the content resolver, for the dictionaries and for the vocab service
    // in markWord.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val language = model.language

    // Pronunciation and tone tabs only for Chinese.
    val tabs: List<WordsQueries.BrowseTab> = if (language == "zh") listOf(
        WordsQueries.BrowseTab.recent,
        WordsQueries.BrowseTab.most_seen,
        WordsQueries.BrowseTab.pronunciation, WordsQueries.BrowseTab.tone,
        WordsQueries.BrowseTab.known,
    ) else listOf(
        WordsQueries.BrowseTab.recent,
        WordsQueries.BrowseTab.most_seen,
        WordsQueries.BrowseTab.known,
    )

    // Held as state objects so the top-level reload, loadMore and importWords can share them.
    val tab_state = remember { mutableStateOf(initial_tab) }
    // Starts empty, so the first reload fetches the unfiltered first page of the initial tab.
    val search_state = remember { mutableStateOf("") }
    val rows_state = remember { mutableStateOf(emptyList<WordsQueries.BrowseRow>()) }
    val reached_end_state = remember { mutableStateOf(false) }
    // Non-null means the result popup at the bottom is shown, and null hides it. It is passed to
    // importWords as the state object, not as its current value.
    val import_message_state = remember { mutableStateOf<String?>(null) }
    // Delegated reads and writes go through the shared state objects, so the pills and the search
    // field update the same values that reload and loadMore compare against.
    var tab by tab_state
    var search by search_state
    // Read-only here: the list changes only through reload, loadMore, markWord and importWords,
    // which write rows_state directly.
    val rows by rows_state
    var menuOpen by remember { mutableStateOf(false) }
    var importMessage by import_message_state
    // Remembered once, so recomposition does not call Dictionaries.shared again.
    val dictionaries = remember { Dictionaries.shared(context) }

    // Because the function body is an exhaustive when expression, any new BrowseTab constant needs
    // a branch here before the code compiles.
    fun tab_label(t: WordsQueries.BrowseTab): String = when (t) {
        WordsQueries.BrowseTab.recent -> I18n.t("tab_recent")
        WordsQueries.BrowseTab.most_seen -> I18n.t("tab_common")
        WordsQueries.BrowseTab.pronunciation -> I18n.t("pronunciation")
        WordsQueries.BrowseTab.tone -> I18n.t("tone")
        WordsQueries.BrowseTab.known -> I18n.t("known_short")
    }

    // CSV import
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // With no user database open, a picked file is ignored without any message.
        val db = UserDb.db ?: return@rememberLauncherForActivityResult
        // Reads the whole file as UTF-8. A failure to open or read, or a null stream, becomes null
        // and is reported as a read failure below.
        val text: String? = try {
            context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText)
        } catch (_: Exception) { null }
        if (text == null) {
            importMessage = I18n.t("read_file_failed"); return@rememberLauncherForActivityResult
        }
        // An empty parse result means no usable rows, so no database work is started.
        val parsed = parse_csv_words(text)
        if (parsed.isEmpty()) {
            importMessage = I18n.t("import_no_valid_rows"); return@rememberLauncherForActivityResult
        }
        // rememberCoroutineScope cancels this import if the view leaves the composition.
        // importWords gets the filter and row states so it can update the list and the message.
        scope.launch {
            importWords(
                context, parsed, db, import_message_state, dictionaries, language,
                tab_state, search_state, reached_end_state, rows_state,
            )
        }
    }

    // CSV export
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Export also needs the user database. Without it the chosen file is left as the picker
        // created it.
        val db = UserDb.db ?: return@rememberLauncherForActivityResult
        scope.launch { exportWords(context, uri, db) }
    }

    // Keyed on both filter values, so each change cancels the running reload and starts a new one.
    // reload's own staleness check covers results that arrive during the switch.
    LaunchedEffect(tab, search) {
        reload(dictionaries, language, tab_state, search_state, reached_end_state, rows_state)
    }

    // Root column: header, search bar, optional pills, then the list, which takes the remaining
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
    ) {
        // Header: Back · "All words" · import menu
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            BasicText(
                I18n.t("back"),
                modifier = Modifier.align(Alignment.CenterStart).clickable { on_back() }.padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                I18n.t("all_words"),
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            // This box is the anchor for the menu popup, so the TopEnd alignment places the menu
            // at the header's right edge.
            Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                Image(
                    TutorIcons.more_horiz, contentDescription = "words_import_menu",
                    modifier = Modifier.size(34.dp).clickable { menuOpen = true }.padding(7.dp),
                    colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
                )
                if (menuOpen) {
                    // A tap outside the popup closes the menu through onDismissRequest.
                    Popup(alignment = Alignment.TopEnd, onDismissRequest = { menuOpen = false }) {
                        Column(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(Theme.colors.surface)
                                .border(1.dp, Theme.colors.border_color, RoundedCornerShape(12.dp))
                                .width(190.dp),
                        ) {
                            MenuRow(TutorIcons.download, I18n.t("import_csv")) {
                                menuOpen = false
                                launcher.launch(arrayOf("text/*"))
                            }
                            MenuRow(TutorIcons.upload, I18n.t("export_csv")) {
                                menuOpen = false
                                // The suggested file name ends in the current Unix time in
                                // seconds, so repeated exports get different default names.
                                exportLauncher.launch("tutor-words-${System.currentTimeMillis() / 1000}.csv")
                            }
                        }
                    }
                }
            }
        }

        // Each keystroke writes search, which restarts the LaunchedEffect above and reloads the
        // list.
        SearchBar(search, { search = it }, Modifier.padding(horizontal = 16.dp).padding(top = 6.dp))

        // The pills are hidden while a search is active. The selected tab keeps its value and is
        // still passed to the browse query together with the search text.
        if (search.isEmpty()) {
            // Filter pills row (scrolls horizontally when wide)
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (t in tabs) {
                    // The selected pill is drawn in the primary colour with on_primary text; the
                    // others use the surface colour.
                    val on = tab == t
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (on) Theme.colors.primary else Theme.colors.surface)
                            .clickable { Haptics.tap(); tab = t }
                            .padding(horizontal = 13.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the known tab shows a check icon before its label.
                        if (t == WordsQueries.BrowseTab.known) {
                            Image(
                                TutorIcons.check, contentDescription = null,
                                modifier = Modifier.size(11.dp),
                                colorFilter = ColorFilter.tint(if (on) Theme.colors.on_primary else Theme.colors.color),
                            )
                        }
                        BasicText(
                            tab_label(t),
                            style = TextStyle(
                                color = if (on) Theme.colors.on_primary else Theme.colors.color,
                                fontSize = 13.sp,
                                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                            ),
                        )
                    }
                }
            }
        }

        // weight(1f) lets the list fill the space left under the header, search bar and pills, and
        // scroll within it.
        LazyColumn(modifier = Modifier.weight(1f).padding(top = 6.dp)) {
            // Rows are keyed by word, and LazyColumn requires unique keys. reload therefore adds
            // only those dictionary headwords that are not already among the database rows.
            itemsIndexed(rows, key = { _, r -> r.word }) { index, r ->
                if (index == rows.size - 1) {
                    // Runs when the last row is composed, and again whenever the row count changes
                    // while that row is still composed. For example, with 50 rows, composing index
                    // 49 calls loadMore with offset 50.
                    LaunchedEffect(rows.size) {
                        loadMore(reached_end_state, tab_state, search_state, rows_state, language)
                    }
                }
                BrowseRowItem(
                    row = r,
                    on_known = { markWord(context, language, rows_state, r, WordStatus.known) },
                    on_ignore = { markWord(context, language, rows_state, r, WordStatus.ignore) },
                )
            }
            // The empty text distinguishes an empty tab from a search with no matches.
            if (rows.isEmpty()) {
                item {
                    BasicText(
                        if (search.isEmpty()) I18n.t("no_words_here") else I18n.t("not_found"),
                        modifier = Modifier.fillMaxWidth().padding(top = 40.dp).wrapContentWidth(),
                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp),
                    )
                }
            }
            // A bottom spacer, so the last row is not flush with the screen edge.
            item {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // Shown whenever importMessage is set, either by the launcher's early exits or through the
    // state object passed to importWords. Dismissing the popup or pressing OK clears it.
    if (importMessage != null) {
        Popup(alignment = Alignment.Center, onDismissRequest = { importMessage = null }) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Theme.colors.surface)
                    .border(1.dp, Theme.colors.border_color, RoundedCornerShape(16.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    I18n.t("import_done"),
                    style = TextStyle(color = Theme.colors.color, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                )
                // importMessage is a delegated property, so Kotlin cannot smart-cast it to
                // non-null here, even inside the null check above.
                BasicText(
                    importMessage ?: "",
                    modifier = Modifier.padding(top = 8.dp),
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp),
                )
                BasicText(
                    I18n.t("ok"),
                    modifier = Modifier.padding(top = 14.dp).clickable { importMessage = null }.padding(8.dp),
                    style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

/**
 * Replaces the list with the first page for the current tab and search. It fetches the rows from
 * the database, appends dictionary headwords when searching, and then writes rows and reachedEnd
 * only if the filter has not changed since the query began.
 */
internal suspend fun reload(
    dictionaries: Dictionaries,
    language: String,
    tab: MutableState<WordsQueries.BrowseTab>,
    search: MutableState<String>,
    reachedEnd: MutableState<Boolean>,
    rows: MutableState<List<WordsQueries.BrowseRow>>,
) {
    // The filter values are captured before any suspension, so the check at the end compares what
    // was queried with what is current.
    val t = tab.value
    val q = search.value
    // Cleared at once, so a new filter does not inherit the previous filter's end-of-list flag.
    reachedEnd.value = false
    val db = UserDb.db
    // A missing database or any query exception gives an empty list, which shows the empty-state
    // text.
    val fetched: List<WordsQueries.BrowseRow> = if (db == null) emptyList() else {
        try { DbQueue.run { WordsQueries.browse(db, language, t, q) } } catch (_: Exception) { emptyList() }
    }
    // Fill in dictionary headwords for the query, skipping words already
    // shown from the DB.
    val filled: List<WordsQueries.BrowseRow> = if (q.isNotEmpty()) {
        // Dictionary headwords are fetched only for a non-empty query. The rows built from them
        // are not read from the user database.
        val dictWords = dictionaries.search_headwords(q, language)
        val seen = fetched.map { it.word }.toSet()
        val extra = dictWords.filter { it !in seen }.map {
            WordsQueries.BrowseRow(it, WordStatus.unknown, 0, "", false)
        }
        // Database rows come first and dictionary-only rows after them.
        fetched + extra
    } else fetched
    // Drop the result if the filter changed while the query was in flight.
    if (t == tab.value && q == search.value) {
        rows.value = filled
        // A search always counts as complete, so loadMore never pages search results. Without a
        // search, a full page of 50 leaves paging open, while 49 or fewer marks the end.
        reachedEnd.value = q.isNotEmpty() || filled.size < 50
    }
}

/**
 * Appends the next page for the current tab and search, using the number of rows already shown as
 * the query offset.
 */
internal suspend fun loadMore(
    reachedEnd: MutableState<Boolean>,
    tab: MutableState<WordsQueries.BrowseTab>,
    search: MutableState<String>,
    rows: MutableState<List<WordsQueries.BrowseRow>>,
    language: String,
) {
    // Also stops paging for search results, because reload marks those complete.
    if (reachedEnd.value) return
    val db = UserDb.db ?: return
    val t = tab.value
    val q = search.value
    // For example, with 100 rows shown, the query starts at offset 100 and the result goes after
    // row 99.
    val offset = rows.value.size
    // Only apply the result if the filter hasn't changed meanwhile.
    val more = try { DbQueue.run { WordsQueries.browse(db, language, t, q, offset = offset) } } catch (_: Exception) { emptyList() }
    // The result is dropped without touching reachedEnd. The new filter's reload sets that flag.
    if (t != tab.value || q != search.value) return
    rows.value = rows.value + more
    // A short page ends paging. So does an exception, because it yields an empty list and 0 < 50.
    if (more.size < 50) reachedEnd.value = true
}

/**
 * Called from a row swipe. It records the new status for the word and updates the visible list.
 */
internal fun markWord(
    context: Context,
    language: String,
    rows: MutableState<List<WordsQueries.BrowseRow>>,
    row: WordsQueries.BrowseRow,
    status: WordStatus,
) {
    // The haptic tap fires before the status update, so feedback does not wait on the vocab
    // service.
    Haptics.tap()
    AppServices.shared(context).vocab.update_status(row.word, language, status)
    // Hide from list (they're leaving this set); a row given its own status stays in the set, and
    // in the list, so the next page's offset still matches the rows shown.
    if (status != row.status) rows.value = rows.value.filter { it.word != row.word }
}

/**
 * One tappable row of the header popup menu: an icon and a label across the full menu width.
 */
@Composable
private fun MenuRow(icon: ImageVector, label: String, action: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { action() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            icon, contentDescription = null,
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
        )
        BasicText(label, style = TextStyle(color = Theme.colors.color, fontSize = 14.sp))
    }
}

/**
 * A single-line search field with a placeholder and a clear button. The parent owns the text, and
 * this composable only reports changes through on_change.
 */
@Composable
private fun SearchBar(search: String, on_change: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(Theme.colors.surface)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            TutorIcons.search, null, modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
        )
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder is drawn under the text field in the same box and is shown only
            // while the text is empty.
            if (search.isEmpty()) {
                BasicText(
                    I18n.t("search_words_dictionary"),
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 14.sp),
                )
            }
            BasicTextField(
                value = search,
                onValueChange = on_change,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Theme.colors.color, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(Theme.colors.primary),
            )
        }
        // The clear button passes an empty string, which also brings back the filter pills and
        // reloads the unfiltered tab.
        if (search.isNotEmpty()) {
            Image(
                TutorIcons.close_circle, contentDescription = "clear",
                modifier = Modifier.size(16.dp).clickable { on_change("") },
                colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
            )
        }
    }
}

/**
 * One list row that can be dragged sideways. Releasing it past 100 dp to the right calls on_known,
 * past 100 dp to the left calls on_ignore, and any shorter drag calls resetOffset. A tap makes the
 * word the focused word.
 */
@Composable
internal fun BrowseRowItem(row: WordsQueries.BrowseRow, on_known: () -> Unit, on_ignore: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The drag threshold is converted to pixels for the current density. For example, at density
    // 2.5 it is 250 px.
    val threshold_px = with(LocalDensity.current) { 100.dp.toPx() }
    // Keyed on the word, so a row reused for a different word starts at offset 0.
    val offset = remember(row.word) { Animatable(0f) }
    val brand_green = FocusedWordTheme.brand_green

    Box(modifier = Modifier.fillMaxWidth()) {
        // Swipe hint behind the row: right marks known, left ignores.
        if (offset.value > 1f) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(brand_green.copy(alpha = 0.25f))
                    .padding(start = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Image(
                    TutorIcons.check, contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    colorFilter = ColorFilter.tint(brand_green),
                )
            }
        } else if (offset.value < -1f) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Gray.copy(alpha = 0.25f))
                    .padding(end = 16.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Image(
                    TutorIcons.eye_off, contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
                )
            }
        }

        // The row's opaque background hides the hint box underneath, except where the row has
        // moved aside.
        Row(
            modifier = Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .background(Theme.colors.background)
                .pointerInput(row.word) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (offset.value > threshold_px) {
                                on_known()
                            } else if (offset.value < -threshold_px) {
                                on_ignore()
                            } else {
                                // Past-threshold drags do not reset here. The row stays displaced
                                // until markWord removes it from the list.
                                scope.launch { resetOffset(offset) }
                            }
                        },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            scope.launch { snapOffsetBy(offset, amount) }
                        },
                    )
                }
                .pointerInput(row.word) {
                    // A tap hands the word to the shared FocusedWordModel through set_word.
                    detectTapGestures(onTap = {
                        Haptics.tap()
                        FocusedWordModel.shared.set_word(row.word)
                    })
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                row.word,
                style = TextStyle(color = Theme.colors.color, fontSize = 17.sp, fontWeight = FontWeight.Medium),
            )
            Spacer(modifier = Modifier.weight(1f))
            // The view count shows only when is_mine is true. For example, 7 views is shown as
            // "7×".
            if (row.is_mine) {
                BasicText(
                    "${row.views}\u00d7",
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
                )
            }
        }
    }
}
