package education.poly.tutor.reader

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.RegionConfig
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.UserDb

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
    val store = remember { CatalogStore.shared(context) }
    val texts = remember { AppServices.shared(context).texts }
    var sets by remember { mutableStateOf<List<TextsStore.CsvSet>>(emptyList()) }
    var own_texts by remember { mutableStateOf<List<TextsStore.OwnText>>(emptyList()) }
    var active_book_id by remember { mutableStateOf<String?>(null) }
    var remove_set by remember { mutableStateOf<TextsStore.CsvSet?>(null) }
    var options_sets by remember { mutableStateOf<List<TextsStore.CsvSet>?>(null) }
    var delete_own by remember { mutableStateOf<TextsStore.OwnText?>(null) }
    var add_error by remember { mutableStateOf<String?>(null) }
    var discover_book by remember { mutableStateOf<DiscoverBook?>(null) }
    var discover_sets by remember { mutableStateOf<List<TextsStore.CsvSet>?>(null) }

    val s = Locales.learning_of(AuthStore.shared(context).user)

    // Downloads one catalog set, then reloads the shelf and opens it; a failure is shown in a dialog.
    fun add_published(entry: PublishedSetEntry, book: DiscoverBook) {
        // The busy marker is keyed by catalog book id, so the Discover card of that book shows
        // busy while any of its sets downloads. Only one id is held, and the finally block clears
        // it on success and failure alike.
        active_book_id = book.book.book_id
        scope.launch {
            try {
                texts.add_published_set(entry)
                // The shelf is reloaded before navigating, so the new set is already listed on
                // return. If the download throws, neither the reload nor the navigation happens.
                reload(texts, { sets = it }, { own_texts = it })
                open_book(entry.set_id)
            } catch (e: Exception) {
                // Some exceptions carry no message, so the exception's own string is shown
                // instead.
                add_error = e.message ?: e.toString()
            } finally {
                active_book_id = null
            }
        }
    }

    // These two effects are separate because collecting tables_changed never completes. If the
    // collect shared an effect with the initial load, whatever came after it would never run.
    LaunchedEffect(Unit) {
        reload(texts, { sets = it }, { own_texts = it })
        store.load()
    }
    // Reload whenever a sync writes into the user DB.
    LaunchedEffect(Unit) {
        UserDb.tables_changed.collect { reload(texts, { sets = it }, { own_texts = it }) }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
    ) {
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
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // "My texts" hero — the first book that has been read, or nothing until one is read.
            sets.firstOrNull { it.newest_read_at != null }?.let { reading ->
                HeroCard(
                    set = reading,
                    cover = store.cover_url(reading.set_id),
                    learning = s,
                    total = total_chapters(s, reading),
                    chapterLabel = { read, total -> chapter_label(read, total, reading) },
                    openReader = open_reader,
                    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 6.dp),
                )
            }

            // My books.
            SectionTitle(title = I18n.t("my_books"))
            // The lambda maps each set to its catalog book id, or null when the catalog store has
            // no entry for it.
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
                    // first() throws on an empty list, so every group returned by shelf_books must
                    // hold at least one set. The cover, title, progress and tap target all come
                    // from this first set.
                    val primary = group.first()
                    val cp = ReaderProgressStore.load(primary.set_id)
                    val shelfTotal = total_chapters(s, primary)
                    val multi = group.size > 1
                    Box(
                        Modifier
                            .width(172.dp)
                            .pointerInput(primary.set_id) {
                                detectTapGestures(
                                    onTap = {
                                        Haptics.tap()
                                        if (multi) discover_sets = group else open_book(primary.set_id)
                                    },
                                    onLongPress = {
                                        Haptics.tap()
                                        if (multi) options_sets = group else remove_set = primary
                                    },
                                )
                            },
                    ) {
                        BookCoverCard(
                            title = primary.title(s),
                            cover_url = store.cover_url(primary.set_id),
                            book_id = primary.set_id,
                            info = if (shelfTotal > 0) I18n.t("n_chapters", mapOf("count" to "${cp.read_count}/$shelfTotal")) else null,
                            progress = if (shelfTotal > 0) cp.read_count.toDouble() / shelfTotal.toDouble() else null,
                            level_labels = if (multi) group.mapNotNull { shelf_level_label(store, it) } else emptyList(),
                        )
                    }
                }
                // The user's own articles follow the book covers on the shelf.
                for (own in own_texts) {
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
                        val user = AuthStore.shared(context).user
                        BookCoverCard(
                            title = own.display_title(user?.mother_locale, s, I18n.t("untitled")),
                            cover_url = null,
                            book_id = own.id,
                            info = I18n.t("n_chapters", mapOf("count" to own.chapter_count.toString())) + " · " + I18n.t("my_article"),
                        )
                    }
                }
            }

            // Paste from the clipboard.
            PasteCard(open_clipboard)

            // Discover row: catalog books with sets that are not downloaded yet.
            if (RegionConfig.current.shows_catalog) {
                val index = store.index
                if (index != null) {
                    // A set gives constant-time lookups in the per-book filter below.
                    val owned_set_ids = sets.map { it.set_id }.toSet()
                    // A book is offered only while it still has at least one set that is not
                    // downloaded. For example, a book with 3 sets, 2 of them owned, is listed with
                    // 1 available set.
                    val discover = index.books.mapNotNull { entry ->
                        val available = entry.sets.filter { it.set_id !in owned_set_ids }
                        if (available.isEmpty()) null else DiscoverBook(entry, available)
                    }
                    if (discover.isNotEmpty()) {
                        SectionTitle(title = I18n.t("discover"), subtitle = I18n.t("for_you"))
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
                                // The locales are sorted so the language line keeps the same order
                                // whatever order the catalog lists them in.
                                val locales = first?.versions?.map { it.locale }?.sorted() ?: emptyList()
                                val langs = locales.joinToString(" · ") { I18n.language_name(it) }
                                BookCoverCard(
                                    title = book.book.title,
                                    cover_url = book.book.cover_url,
                                    modifier = Modifier.width(172.dp),
                                    book_id = book.book.book_id,
                                    info = langs,
                                    level_labels = book.available.map { level_label(it) },
                                    onTap = {
                                        if (book.available.size > 1) {
                                            discover_book = book
                                        } else {
                                            add_published(book.available.first(), book)
                                        }
                                    },
                                    is_busy = active_book_id == book.book.book_id,
                                )
                            }
                        }
                    }
                } else if (store.load_failed) {
                    // Keep the discover section visible with a Retry, rather than vanishing.
                    SectionTitle(title = I18n.t("discover"))
                    Row(
                        Modifier.padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(I18n.t("catalog_load_failed"), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp))
                        BasicText(
                            I18n.t("retry"),
                            Modifier
                                .clickable { scope.launch { store.load() } }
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
        val title = sets_for_book.first().title(s)
        // Each option pairs its label with an action. Choosing one only stages the set, and the
        // confirm dialog below performs the delete.
        val options = sets_for_book.map { set ->
            val level_part = shelf_level_label(store, set)?.let { " · $it" } ?: ""
            I18n.t("remove") + level_part to { remove_set = set }
        }
        OptionsDialog(title, options, { options_sets = null }, true)
    }

    // Confirm removal of one downloaded set.
    remove_set?.let { set ->
        ConfirmDialog(
            title = I18n.t("remove_book_confirm_body"),
            confirm_label = I18n.t("remove"),
            on_dismiss = { remove_set = null },
            on_confirm = {
                remove_set = null
                scope.launch { texts.delete_set(set.set_id) }
            },
        )
    }

    // Confirm removal of the user's own article — same prompt as catalog books.
    delete_own?.let { own ->
        ConfirmDialog(
            title = I18n.t("remove_book_confirm_body"),
            confirm_label = I18n.t("delete"),
            on_dismiss = { delete_own = null },
            on_confirm = {
                delete_own = null
                scope.launch { texts.delete_own_text(own.id) }
            },
        )
    }

    // Surface a failed download/add instead of failing silently.
    add_error?.let { message ->
        ConfirmDialog(
            title = I18n.t("add_failed") + "\n" + message,
            confirm_label = "OK",
            on_dismiss = { add_error = null },
            on_confirm = { add_error = null },
        )
    }

    // Tapping a Discover book: pick the level to download.
    discover_book?.let { db ->
        val options = db.available.map { entry -> level_label(entry) to { add_published(entry, db) } }
        // Choosing a level runs the same download path as a single-set tap.
        OptionsDialog(db.book.title, options, { discover_book = null })
    }

    // Picking another downloaded set of a shelf book.
    discover_sets?.let { other ->
        val options = other.map { (shelf_level_label(store, it) ?: it.title(s)) to { open_book(it.set_id) } }
        // The empty-string title covers an empty list, which firstOrNull returns as null.
        OptionsDialog(other.firstOrNull()?.title(s) ?: "", options, { discover_sets = null })
    }
}
