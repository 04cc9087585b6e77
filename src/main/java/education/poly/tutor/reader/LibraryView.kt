/*
 * Builds the library screen as one scrolling column: an optional hero card for a set that has been
 * read, a shelf of downloaded sets grouped by book followed by the user's own texts, a paste card,
 * and, where the region shows the catalog, a Discover row of catalog sets not yet downloaded. All
 * screen data and every dialog live in remembered MutableState holders. Taps only write into a
 * holder, and the dialogs at the end of LibraryView show while their holder is non-null. Downloads
 * and deletions run as suspend helpers launched in the composition's coroutine scope. The lists
 * are refilled from TextsStore by reload, once on entry and again on each UserDb.tables_changed
 * emission.
 */
package education.poly.tutor.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.RegionConfig
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.UserDb
import education.poly.tutor.hsl
import education.poly.tutor.press_card

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The texts library: the "My texts" hero, the bookshelf row, the paste card and the
 * Discover row at the bottom.
 */
@Composable
fun LibraryView(
    on_back: () -> Unit,
    open_book: (String) -> Unit,
    open_reader: (String, Int, Int) -> Unit,
    open_own_text: (String) -> Unit,
    open_clipboard: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The catalog store and the texts store are looked up once per composition entry. The catalog
    // supplies covers, book ids, level labels and the Discover index, while the texts store
    // supplies the downloaded sets and own texts.
    val store = remember { CatalogStore.shared(context) }
    val texts = remember { AppServices.shared(context).texts }
    // Each holder is kept both as a MutableState, passed to the top-level helpers that write it,
    // and as a delegated property for reading during composition. The nullable holders below drive
    // the dialogs: non-null means the dialog is shown.
    val sets_state = remember { mutableStateOf<List<TextsStore.CsvSet>>(emptyList()) }
    val sets by sets_state
    val own_texts_state = remember { mutableStateOf<List<TextsStore.OwnText>>(emptyList()) }
    val own_texts by own_texts_state
    // Holds the book id of a download in progress. It marks that Discover cover busy, and
    // readAddingBookId in addSet uses it to refuse a second add while one is running.
    val active_book_id_state = remember { mutableStateOf<String?>(null) }
    val active_book_id by active_book_id_state
    val remove_set_state = remember { mutableStateOf<TextsStore.CsvSet?>(null) }
    var remove_set by remove_set_state
    val options_sets_state = remember { mutableStateOf<List<TextsStore.CsvSet>?>(null) }
    var options_sets by options_sets_state
    val delete_own_state = remember { mutableStateOf<TextsStore.OwnText?>(null) }
    var delete_own by delete_own_state
    val add_error_state = remember { mutableStateOf<String?>(null) }
    var add_error by add_error_state
    val discover_book_state = remember { mutableStateOf<DiscoverBook?>(null) }
    var discover_book by discover_book_state
    val open_choice_sets_state = remember { mutableStateOf<List<TextsStore.CsvSet>?>(null) }
    var open_choice_sets by open_choice_sets_state

    // The learning locale of the signed-in user selects titles and the metadata version used for
    // chapter totals.
    val learning = Locales.learning_of(AuthStore.shared(context).user)

    // Both calls run in order in one coroutine keyed on Unit, so the shelf lists are filled before
    // the catalog load starts, and neither is repeated on recomposition.
    LaunchedEffect(Unit) {
        reload(texts, sets_state, own_texts_state)
        store.load()
    }
    // Reload whenever a sync writes into the user DB.
    LaunchedEffect(Unit) {
        // The collector gets the same holders as reload, so each emitted table change can refill
        // the lists. Collection stops when the screen leaves composition and the effect is
        // cancelled.
        UserDb.tables_changed.collect(TextsChangeCollector(texts, sets_state, own_texts_state))
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
    ) {
        // Top bar with the back link pinned to the start and the title centred over the full
        // width.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp),
        ) {
            BasicText(
                I18n.t("back"),
                Modifier
                    .align(Alignment.CenterStart)
                    .clickable { on_back() }
                    .padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                I18n.t("my_texts"),
                Modifier.align(Alignment.Center),
                style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
        }
        // weight(1f) gives the scroll area the height left under the top bar; verticalScroll needs
        // that bounded height.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // "My texts" hero — the first book that has been read, or nothing until one is read.
            sets.firstOrNull { it.newest_read_at != null }?.let { reading ->
                HeroCard(
                    set = reading,
                    coverUrl = store.cover_url(reading.set_id),
                    learning = learning,
                    total = total_chapters(learning, reading),
                    chapterLabel = { book_index, chapter -> chapter_label(book_index, chapter, reading) },
                    openReader = open_reader,
                    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 6.dp),
                )
            }

            // My books.
            SectionTitle(title = I18n.t("my_books"))
            // Sets are grouped by their catalog book id, and a set the catalog does not know keys
            // on its own set_id. For example, two downloaded levels of the same book share one
            // cover, while a set missing from the catalog gets its own cover.
            val shelf = shelf_books(sets) { store.book_entry(it)?.book_id }
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One cover per book; several backing sets of the same book share it.
                for (group in shelf) {
                    // The first set of a group supplies the title, cover, progress and the
                    // pointerInput key for the whole cover.
                    val primary = group.first()
                    // Progress is read from ReaderProgressStore for the primary set only, so the
                    // read count shown for a multi-set cover is that set's count.
                    val shelfProgress = ReaderProgressStore.load(primary.set_id)
                    // When the total is 0 the chapter meta and the progress bar are both left out,
                    // which also avoids a division by zero. For example, 3 chapters read out of 12
                    // shows "3/12" and a bar at 0.25.
                    val shelfTotal = total_chapters(learning, primary)
                    // multi is passed to the tap handler together with the group and the holders
                    // for the options, removal and open-choice dialogs, and it also decides
                    // whether level labels appear.
                    val multi = group.size > 1
                    // pointerInput restarts its gesture handler only when the primary set_id
                    // changes. Until then the same ShelfTapHandler instance keeps handling taps.
                    Box(
                        Modifier
                            .width(172.dp)
                            .pointerInput(primary.set_id, ShelfTapHandler(multi, group, primary, options_sets_state, remove_set_state, open_book, open_choice_sets_state)),
                    ) {
                        // Only multi-set covers list levels: one label per set the catalog knows,
                        // with sets that have no catalog match skipped by mapNotNull.
                        BookCoverCard(
                            title = primary.title(learning),
                            cover_url = store.cover_url(primary.set_id),
                            seed = primary.set_id,
                            meta = if (shelfTotal > 0) I18n.t("n_chapters", mapOf("count" to "${shelfProgress.read_count}/$shelfTotal")) else null,
                            progress = if (shelfTotal > 0) shelfProgress.read_count.toDouble() / shelfTotal.toDouble() else null,
                            level_labels = if (multi) group.mapNotNull { shelf_level_label(store, it) } else emptyList(),
                        )
                    }
                }
                // The user's own articles follow the book covers on the shelf.
                for (own in own_texts) {
                    // A tap on an own text opens it. A long press stores it in delete_own, which
                    // shows the delete confirmation below. The handler is keyed on the text id.
                    Box(
                        Modifier
                            .width(172.dp)
                            .pointerInput(own.id) {
                                detectTapGestures(
                                    onTap = { Haptics.tap(); open_own_text(own.id) },
                                    onLongPress = { Haptics.tap(); delete_own = own },
                                )
                            },
                    ) {
                        // The user's mother locale goes to display_title together with the
                        // learning locale and the localized "untitled" fallback.
                        val user = AuthStore.shared(context).user
                        // Own texts have no cover URL, so the card relies on the id as its seed.
                        // The meta line joins the chapter count with the "my article" label.
                        BookCoverCard(
                            title = own.display_title(user?.mother_locale, learning, I18n.t("untitled")),
                            cover_url = null,
                            seed = own.id,
                            meta = I18n.t("n_chapters", mapOf("count" to own.chapter_count.toString())) + " · " + I18n.t("my_article"),
                        )
                    }
                }
            }

            // Paste from the clipboard.
            PasteCard(open_clipboard)

            // Discover row: catalog books with sets that are not downloaded yet.
            if (RegionConfig.current.shows_catalog) {
                // The index stays null until the catalog has loaded. A null index with load_failed
                // shows a Retry row, and a null index without a failure shows nothing yet.
                val index = store.index
                if (index != null) {
                    // Owned set ids are collected into a set for the membership test on each
                    // catalog set.
                    val owned_set_ids = sets.map { it.set_id }.toSet()
                    // Each catalog book keeps only its sets that are not downloaded, and books
                    // with none left are dropped. For example, a book with sets A and B where A is
                    // owned becomes DiscoverBook(entry, [B]).
                    val discover = index.books.mapNotNull { entry ->
                        val available = entry.sets.filter { it.set_id !in owned_set_ids }
                        if (available.isEmpty()) null else DiscoverBook(entry, available)
                    }
                    // The header and row appear only when at least one book still has something to
                    // download.
                    if (discover.isNotEmpty()) {
                        SectionTitle(title = I18n.t("discover"), trailing = I18n.t("for_you"))
                        Row(
                            Modifier
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (book in discover) {
                                // The languages of the first available set are listed on the cover.
                                val first = book.available.firstOrNull()
                                // Locales are sorted before naming, so versions listed as fr and
                                // en always appear in the order en, then fr.
                                val locales = first?.versions?.map { it.locale }?.sorted() ?: emptyList()
                                val langs = locales.joinToString(" · ") { I18n.language_name(it) }
                                // Every available level is labelled on the cover. is_busy is true
                                // only for the book whose id is in active_book_id, that is, while
                                // its download runs.
                                BookCoverCard(
                                    title = book.book.title,
                                    cover_url = book.book.cover_url,
                                    modifier = Modifier.width(172.dp),
                                    seed = book.book.book_id,
                                    meta = langs,
                                    level_labels = book.available.map { level_label(it) },
                                    on_tap = { bookTapped(book, scope, texts, open_book, active_book_id_state, sets_state, own_texts_state, add_error_state, discover_book_state) },
                                    is_busy = active_book_id == book.book.book_id,
                                )
                            }
                        }
                    }
                } else if (store.load_failed) {
                    // Keep the discover section visible with a Retry, rather than vanishing.
                    SectionTitle(title = I18n.t("discover"))
                    // Failure row: a muted message next to a Retry link.
                    Row(
                        Modifier.padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(I18n.t("catalog_load_failed"), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp))
                        // Retry launches retryCatalog in the screen's scope; nothing here resets
                        // load_failed directly.
                        BasicText(
                            I18n.t("retry"),
                            Modifier
                                .clickable { catalogRefreshed(scope, store) }
                                .padding(4.dp),
                            style = TextStyle(color = Theme.colors.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }

            Spacer(Modifier.height(160.dp))
        }
    }

    // Remove options for a book with several downloaded sets.
    options_sets?.let { sets_for_book ->
        val title = sets_for_book.first().title(learning)
        // One "Remove" option per downloaded set, with its level appended when the catalog knows
        // it. Choosing one stores the set in remove_set. OptionsDialog dismisses first, so
        // options_sets is cleared and the confirm dialog takes its place.
        val options = sets_for_book.map { set ->
            val level_part = shelf_level_label(store, set)?.let { " · $it" } ?: ""
            I18n.t("remove") + level_part to { csvSetChosen(set, remove_set_state) }
        }
        // true makes OptionsDialog tint the option labels red.
        OptionsDialog(title, options, { options_sets = null }, true)
    }

    // Confirm removal of one downloaded set.
    remove_set?.let { set ->
        ConfirmDialog(
            message = I18n.t("remove_book_confirm_body"),
            confirm_label = I18n.t("remove"),
            on_dismiss = { remove_set = null },
            on_confirm = { csvSetCleared(scope, texts, set, remove_set_state) },
        )
    }

    // Confirm removal of the user's own article — same prompt as catalog books.
    delete_own?.let { own ->
        ConfirmDialog(
            message = I18n.t("remove_book_confirm_body"),
            confirm_label = I18n.t("delete"),
            on_dismiss = { delete_own = null },
            on_confirm = { ownTextCleared(scope, texts, own, delete_own_state) },
        )
    }

    // Surface a failed download/add instead of failing silently.
    add_error?.let { message ->
        ConfirmDialog(
            message = I18n.t("add_failed") + "\n" + message,
            confirm_label = "OK",
            on_dismiss = { add_error = null },
            on_confirm = { add_error = null },
        )
    }

    // Tapping a Discover book: pick the level to download.
    discover_book?.let { book ->
        val options = book.available.map { entry -> level_label(entry) to { publishedEntryTapped(scope, entry, book, texts, open_book, active_book_id_state, sets_state, own_texts_state, add_error_state) } }
        // Each level option calls publishedEntryTapped, which launches the download. The dialog
        // closes before the action runs.
        OptionsDialog(book.book.title, options, { discover_book = null })
    }

    // Picking another downloaded set of a shelf book.
    open_choice_sets?.let { sets_for_book ->
        val options = sets_for_book.map { (shelf_level_label(store, it) ?: it.title(learning)) to { setTapped(open_book, it) } }
        // With no sets the title is the empty string, which OptionsDialog does not render.
        OptionsDialog(sets_for_book.firstOrNull()?.title(learning) ?: "", options, { open_choice_sets = null })
    }
}

/**
 * Reads the busy book id; addSet treats any non-null value as a download already in progress.
 */
private fun readAddingBookId(state: MutableState<String?>): String? = state.value

/**
 * Reads the downloaded sets, then the own texts, and writes each into its holder. Both run in the
 * caller's coroutine, in that order.
 */
internal suspend fun reload(
    store: TextsStore,
    csvSetsState: MutableState<List<TextsStore.CsvSet>>,
    ownTextsState: MutableState<List<TextsStore.OwnText>>,
) {
    setCsvSets(csvSetsState, store.csv_sets())
    setOwnTexts(ownTextsState, store.own_texts())
}

/**
 * A set with a level shows the word-count label with that number, for example level 500 gives
 * count "500". A set with a null level shows the original-edition label.
 */
private fun level_label(entry: PublishedSetEntry): String =
    entry.level?.let { I18n.t("n_words_level", mapOf("count" to it.toString())) }
        ?: I18n.t("original_edition")

// Level label of the published set matching a shelf set, or null when the catalog has no such set.
private fun shelf_level_label(store: CatalogStore, set: TextsStore.CsvSet): String? {
    // Returns null when the catalog has no book entry for the set, or when the entry lists no set
    // with that id; otherwise it returns the matched set's label.
    val entry = store.book_entry(set.set_id) ?: return null
    val match = entry.sets.firstOrNull { it.set_id == set.set_id } ?: return null
    return level_label(match)
}

/**
 * Runs one download at a time. It returns at once if a book id is already pending, then marks
 * bookId pending, adds the set and reloads, so the shelf holds the new set before onAdded opens
 * it. A thrown exception is reported through errorState using its message, or toString when the
 * message is null. The finally block clears the pending id on success and on failure alike.
 */
internal suspend fun addSet(
    store: TextsStore,
    onAdded: (String) -> Unit,
    pendingState: MutableState<String?>,
    csvSetsState: MutableState<List<TextsStore.CsvSet>>,
    ownTextsState: MutableState<List<TextsStore.OwnText>>,
    errorState: MutableState<String?>,
    entry: PublishedSetEntry,
    bookId: String,
) {
    if (readAddingBookId(pendingState) != null) return
    setAddingBookId(pendingState, bookId)
    try {
        store.add_published_set(entry)
        reload(store, csvSetsState, ownTextsState)
        Haptics.tap()
        onAdded(entry.set_id)
    } catch (e: Exception) {
        setError(errorState, e.message ?: e.toString())
    } finally {
        setAddingBookId(pendingState, null)
    }
}

/**
 * A book with exactly one available set is downloaded directly with addBookSet in the screen's
 * scope. A book with several sets is stored in pendingBook, which opens the level-choice dialog.
 */
private fun bookTapped(
    book: DiscoverBook,
    scope: CoroutineScope, store: TextsStore, onSetSelected: (String) -> Unit,
    addingBookId: MutableState<String?>, sets: MutableState<List<TextsStore.CsvSet>>,
    ownTexts: MutableState<List<TextsStore.OwnText>>, addError: MutableState<String?>,
    pendingBook: MutableState<DiscoverBook?>,
) {
    Haptics.tap()
    if (book.available.size == 1) scope.launch {
        addBookSet(book, store, onSetSelected, addingBookId, sets, ownTexts, addError)
    } else selectDiscoverBook(pendingBook, book)
}

/**
 * Starts a catalog retry without blocking the click handler.
 */
private fun catalogRefreshed(scope: CoroutineScope, store: CatalogStore) {
    scope.launch { retryCatalog(store) }
}

/**
 * Marks the set for removal, which shows the removal ConfirmDialog.
 */
private fun csvSetChosen(set: TextsStore.CsvSet, selectedCsvSet: MutableState<TextsStore.CsvSet?>) {
    selectCsvSet(selectedCsvSet, set)
}

/**
 * Launches the deletion and clears the selection in the same call, so the dialog closes at once
 * while deleteSet is still running.
 */
private fun csvSetCleared(scope: CoroutineScope, store: TextsStore, set: TextsStore.CsvSet, selectedCsvSet: MutableState<TextsStore.CsvSet?>) {
    scope.launch { deleteSet(store, set) }; selectCsvSet(selectedCsvSet, null)
}

/**
 * Same pattern for own texts: the deletion is launched and delete_own is cleared, closing the
 * dialog immediately.
 */
private fun ownTextCleared(scope: CoroutineScope, store: TextsStore, own: TextsStore.OwnText, selectedOwn: MutableState<TextsStore.OwnText?>) {
    scope.launch { deleteOwnText(store, own) }; selectOwnText(selectedOwn, null)
}

/**
 * Runs the chosen level's download asynchronously; addChosenSet receives the same holders that
 * addSet uses.
 */
private fun publishedEntryTapped(
    scope: CoroutineScope, entry: PublishedSetEntry, book: DiscoverBook,
    store: TextsStore, onSetSelected: (String) -> Unit,
    addingBookId: MutableState<String?>, sets: MutableState<List<TextsStore.CsvSet>>,
    ownTexts: MutableState<List<TextsStore.OwnText>>, addError: MutableState<String?>,
) {
    scope.launch {
        addChosenSet(entry, book, store, onSetSelected, addingBookId, sets, ownTexts, addError)
    }
}

/**
 * Opens one downloaded set of a multi-set book by its set id.
 */
private fun setTapped(onSetSelected: (String) -> Unit, set: TextsStore.CsvSet) {
    Haptics.tap(); onSetSelected(set.set_id)
}

/**
 * Only the first two characters of learning pick the version, so "en-US" looks up "en". Otherwise
 * canonical metadata is used, and with neither the sum is 0.
 */
private fun total_chapters(learning: String, set: TextsStore.CsvSet): Int =
    (set.version(learning.take(2))?.metadata?.books ?: set.canonical?.metadata?.books ?: emptyList()).sumOf { it.chapters }

/**
 * Chapter labels always come from canonical metadata, not the learning-locale version. For
 * example, with books 1 "Part One" and 2 "Part Two", book_index 2 and chapter 5 gives "Part Two ·
 * " followed by the chapter-5 title. A single-book set gives only the chapter title.
 */
private fun chapter_label(book_index: Int, chapter: Int, set: TextsStore.CsvSet): String {
    val books = set.canonical?.metadata?.books ?: emptyList()
    val book = books.firstOrNull { it.index == book_index }
    // The title is prefixed only when there are several books and one has index book_index.
    return if (books.size > 1 && book != null) "${book.title} · ${I18n.t("chapter_n_title", mapOf("index" to "$chapter"))}"
    else I18n.t("chapter_n_title", mapOf("index" to "$chapter"))
}

// Groups sets by book id, keeping the order in which each book was first seen.
private fun shelf_books(sets: List<TextsStore.CsvSet>, bookIdFor: (String) -> String?): List<List<TextsStore.CsvSet>> {
    // order records each key the first time it is seen, and groups collects the sets under that
    // key.
    val order = mutableListOf<String>(); val groups = mutableMapOf<String, MutableList<TextsStore.CsvSet>>()
    // For sets s1 (book X), s2 (no book) and s3 (book X), the keys are X, s2 and X, so the result
    // is [[s1, s3], [s2]].
    for (set in sets) { val key = bookIdFor(set.set_id) ?: set.set_id; if (key !in groups) order += key; groups.getOrPut(key) { mutableListOf() } += set }
    // The empty-list fallback cannot be reached, because a key is added to order only in the same
    // step that creates its group.
    return order.map { groups[it] ?: mutableListOf() }
}

// Hero card for one text set: cover, title, saved reading position and a
// "continue reading" button; tapping it opens the reader at the saved position.
@Composable
private fun HeroCard(
    set: TextsStore.CsvSet, coverUrl: String?, learning: String,
    total: Int, chapterLabel: (bookIdx: Int, chapter: Int) -> String,
    openReader: (setId: String, bookIdx: Int, chapterIdx: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The saved progress is read once per composition and feeds the chapter label, the count badge
    // and the click target.
    val p = ReaderProgressStore.load(set.set_id)
    // Clipping to 16dp corners also clips the cover, the gradient and the badge drawn inside the
    // box.
    Box(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .press_card { heroCardClick(openReader, set, p) }
    ) {
        // The cover fills the width. The overlay above it stays transparent down to 30% of the
        // height, then darkens to 72% black at the bottom behind the text.
        CoverArt(coverUrl, set.set_id, Modifier.fillMaxWidth())
        // bottom gradient overlay for text legibility
        Box(Modifier.matchParentSize()
            .background(Brush.verticalGradient(
                0.30f to Color.Transparent, 1.0f to Color.Black.copy(alpha = 0.72f))))
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            BasicText(set.title(learning), style = TextStyle(
                color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold
            ), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is built by the caller's chapterLabel from the saved book index and
                // chapter.
                BasicText(chapterLabel(p.book_index, p.chapter), style = TextStyle(
                    color = Color.White.copy(alpha = 0.85f), fontSize = 12.5.sp))
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.background(Theme.colors.primary, CircleShape)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(TutorIcons.book, null, modifier = Modifier.size(13.dp),
                        colorFilter = ColorFilter.tint(Color.White))
                    BasicText(I18n.t("continue_reading"), style = TextStyle(
                        color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold))
                }
            }
        }
        // The read/total badge is drawn in the top-end corner only when the set has a known
        // chapter total.
        if (total > 0) {
            BasicText(I18n.t("n_chapters", mapOf("count" to "${p.read_count}/$total")),
                Modifier.align(Alignment.TopEnd).padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                TextStyle(color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold))
        }
    }
}

/**
 * Opens the reader at the saved book index and chapter, after a haptic tap.
 */
private fun heroCardClick(
    onOpen: (String, Int, Int) -> Unit,
    set: TextsStore.CsvSet, progress: ReaderProgress,
) { Haptics.tap(); onOpen(set.set_id, progress.book_index, progress.chapter) }

/** Dashed "from clipboard" card. */
@Composable
private fun PasteCard(onClick: () -> Unit) {
    // The colors are captured once so that the drawBehind lambda can use them when drawing.
    val tone = Theme.colors
    Column(
        modifier = Modifier
            .size(width = 116.dp, height = 97.dp)
            .press_card(on_click = { Haptics.tap(); onClick() })
            .drawBehind {
                // Draws the dashed border behind the content: 1.5dp stroke, 6dp dashes with 5dp
                // gaps and 14dp corners.
                drawRoundRect(
                    color = tone.border_color,
                    cornerRadius = CornerRadius(14.dp.toPx()),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(6.dp.toPx(), 5.dp.toPx()),
                        ),
                    ),
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipboard glyph in the secondary color.
        Image(
            TutorIcons.copy, contentDescription = "library_paste_card",
            modifier = Modifier.size(22.dp),
            colorFilter = ColorFilter.tint(tone.color_secondary),
        )
        Spacer(Modifier.height(8.dp))
        BasicText(
            I18n.t("from_clipboard_create"),
            style = TextStyle(
                color = tone.color_secondary, fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            ),
        )
    }
}

/** Section header: bold 15sp title with an optional muted trailing text. */
@Composable
fun SectionTitle(title: String, trailing: String? = null) {
    // Bottom alignment lines up the lower edges of the 15sp title and the 12sp trailing text.
    Row(
        modifier = Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        BasicText(
            title,
            style = TextStyle(color = Theme.colors.color, fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
        if (trailing != null) {
            BasicText(
                trailing,
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )
        }
    }
}

/**
 * Shows a list of tappable options. Each row calls on_dismiss before its action, so an action may
 * open another dialog after this one closes. destructive tints every option red, the Cancel row
 * only dismisses, and an empty title is not shown.
 */
@Composable
fun OptionsDialog(
    title: String,
    options: List<Pair<String, () -> Unit>>,
    on_dismiss: () -> Unit,
    destructive: Boolean = false,
) {
    // A tap outside the dialog or the back key also calls on_dismiss.
    Dialog(onDismissRequest = on_dismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Theme.colors.surface)
                .padding(vertical = 8.dp),
        ) {
            if (title.isNotEmpty()) {
                BasicText(
                    title,
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
            options.forEach { (label, action) ->
                BasicText(
                    label,
                    style = TextStyle(
                        color = if (destructive) hsl(4.0, 90.0, 55.0) else Theme.colors.color,
                        fontSize = 15.sp,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { on_dismiss(); action() }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
            BasicText(
                I18n.t("cancel"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { on_dismiss() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}

/**
 * Wraps confirmDialogContent in a Dialog whose outside tap or back key calls on_dismiss.
 */
@Composable
fun ConfirmDialog(
    message: String,
    confirm_label: String,
    on_dismiss: () -> Unit,
    on_confirm: () -> Unit,
) {
    Dialog(onDismissRequest = on_dismiss) {
        confirmDialogContent(message, on_dismiss, on_confirm, confirmLabel = confirm_label)
    }
}

/**
 * The cancel and confirm links only call their callbacks and never close the dialog themselves, so
 * callers must clear their holder in both. The confirm label is always drawn red.
 */
@Composable
private fun confirmDialogContent(
    message: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Theme.colors.surface).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BasicText(message, style = TextStyle(color = Theme.colors.color, fontSize = 15.sp))
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText(I18n.t("cancel"), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp),
                modifier = Modifier.clickable { onCancel() }.padding(8.dp))
            BasicText(confirmLabel, style = TextStyle(color = hsl(4.0, 90.0, 55.0), fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.clickable { onConfirm() }.padding(8.dp))
        }
    }
}

/**
 * Plain writers for the holders, used by reload and addSet so that state changes go through one
 * place each.
 */
private fun setCsvSets(s: MutableState<List<TextsStore.CsvSet>>, value: List<TextsStore.CsvSet>) { s.value = value }
private fun setOwnTexts(s: MutableState<List<TextsStore.OwnText>>, value: List<TextsStore.OwnText>) { s.value = value }
private fun setAddingBookId(s: MutableState<String?>, value: String?) { s.value = value }

/**
 * Writers for the dialog selections, where null closes the matching dialog.
 */
private fun selectCsvSet(s: MutableState<TextsStore.CsvSet?>, value: TextsStore.CsvSet?) { s.value = value }
private fun selectOwnText(s: MutableState<TextsStore.OwnText?>, value: TextsStore.OwnText?) { s.value = value }
private fun setError(s: MutableState<String?>, value: String) { s.value = value }
private fun selectDiscoverBook(s: MutableState<DiscoverBook?>, value: DiscoverBook) { s.value = value }
