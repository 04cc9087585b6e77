/*
 * Shows the detail screen for one text set. It loads the set and its saved reading progress once
 * for each set id, then takes the book metadata from the version that matches the learner's
 * language, or from the canonical version if there is none. From that it builds a top bar, a cover
 * with the title and language list, a start or continue button, and a chapter list for each book.
 * BookView holds the loaded set and progress as remembered state, and ChapterRow draws each
 * chapter from the progress entry it is given. Navigation goes through the open_reader and
 * open_downloads callbacks, and each tap plays a haptic before calling them.
 */
package education.poly.tutor.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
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
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices

import kotlin.math.round

/**
 * Book detail: cover head, reading progress and every chapter with its read state.
 */
@Composable
fun BookView(
    set_id: String,
    on_back: () -> Unit,
    open_reader: (String, Int, Int) -> Unit,
    open_downloads: (String) -> Unit)
{
    val context = LocalContext.current
    val store = remember { CatalogStore.shared(context) }
    val texts = remember { AppServices.shared(context).texts }
    // The set starts as null, so until the effect below finishes only the top bar and the bottom
    // spacer are drawn.
    var set by remember { mutableStateOf<TextsStore.CsvSet?>(null) }
    // Progress starts as a default ReaderProgress, so the button and rows show their fresh state
    // until the stored progress replaces it.
    var progress by remember { mutableStateOf(ReaderProgress()) }
    val learning = Locales.learning_of(AuthStore.shared(context).user)
    // This is keyed on set_id, so a new set_id restarts the effect and loads both the set and its
    // progress again.
    LaunchedEffect(set_id) {
        set = texts.set_by_id(set_id)
        progress = ReaderProgressStore.load(set_id)
    }
    // The version is looked up with learning.take(2) rather than the full learning value, while
    // the cover title below is given the full value.
    val version = set?.version(learning.take(2))
    // The fallback order is the matched version's books, then the canonical books, then an empty
    // list. An empty list gives a total of zero chapters and no chapter rows.
    val books = version?.metadata?.books ?: (set?.canonical?.metadata?.books ?: emptyList())

    Column(
        Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            BasicText(I18n.t("back"),
                Modifier.align(Alignment.CenterStart).clickable { on_back() }.padding(8.dp),
                TextStyle(color = Theme.colors.primary, fontSize = 15.sp))
            // The download icon appears only when at least one version carries audio metadata.
            // While the set is still null the check is false, so the icon stays hidden.
            if (set?.versions?.any { it.metadata.audio != null } == true) {
                Image(TutorIcons.arrow_down_circle, "open_downloads",
                    Modifier.align(Alignment.CenterEnd).size(34.dp).press_button(on_click = {
                        Haptics.tap(); open_downloads(set_id)
                    }).padding(7.dp),
                    colorFilter = ColorFilter.tint(Theme.colors.primary))
            }
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The set is copied into a local value so the null check can smart-cast it, because
            // set is a delegated var.
            val s = set
            if (s != null) {
                // This adds up the declared chapter counts: books with 10 and 12 chapters give 22.
                // A book declaring 0 adds 0 here, even though the list below still gives it one
                // row.
                val totalChapters = books.sumOf { it.chapters }
                Column(
                    Modifier.padding(horizontal = 16.dp).padding(top = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Cover head.
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))) {
                        // The cover URL comes from the catalog store and is keyed by the set id.
                        CoverArt(store.cover_url(s.set_id), s.set_id,
                            Modifier.fillMaxWidth())
                        // This overlay stays transparent down to 40% of the cover's height, then
                        // darkens to 65% black at the bottom, behind the white title text.
                        Box(
                            Modifier.matchParentSize().background(Brush.verticalGradient(
                                0.4f to Color.Transparent,
                                1f to Color.Black.copy(alpha = 0.65f))))
                        Column(
                            Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                            BasicText(s.title(learning),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                style = TextStyle(color = Color.White, fontSize = 21.sp,
                                    fontWeight = FontWeight.Bold))
                            Spacer(Modifier.height(2.dp))
                            // The locale codes are sorted before they are turned into display
                            // names, so the order follows the codes and not the names. If there
                            // are no versions the text shows "—" instead.
                            val langs =
                                s.versions.map { it.locale }.sorted()
                                    .joinToString(" · ") { I18n.language_name(it) }
                            BasicText(
                                "${I18n.t("n_chapters", mapOf("count" to totalChapters.toString()))}" +
                                        " · ${langs.ifEmpty { "—" }}",
                                style = TextStyle(color = Color.White.copy(alpha = 0.85f),
                                    fontSize = 12.5.sp))
                        }
                    }

                    // Read button.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).press_button(
                            on_click = {
                                Haptics.tap()
                                // Fresh progress names book 1; a set may start at another book.
                                val book_index = progress.book_index.takeIf { i -> books.any { it.index == i } }
                                    ?: books.firstOrNull()?.index ?: progress.book_index
                                open_reader(s.set_id, book_index, progress.chapter)
                            })
                            .background(Theme.colors.primary, RoundedCornerShape(14.dp))
                            .padding(vertical = 13.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp,
                            Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically) {
                        Image(TutorIcons.book, "book_continue", Modifier.size(13.dp),
                            colorFilter = ColorFilter.tint(Theme.colors.on_primary))
                        // The button counts as fresh only when nothing has been read and the
                        // chapter is 1 or lower. For example, read_count 0 with chapter 3 still
                        // shows the continue label.
                        val fresh = progress.read_count <= 0 && progress.chapter <= 1
                        BasicText(
                            I18n.t(if (fresh) "start_reading" else "continue_label"),
                            style = TextStyle(color = Theme.colors.on_primary, fontSize = 15.5.sp,
                                fontWeight = FontWeight.Bold))
                    }
                }

                // Chapter list, grouped by book for composite sets.
                for (meta in books) {
                    // Book titles are shown only when the set has more than one book. A single
                    // book gets a plain spacer instead.
                    if (books.size > 1) {
                        BasicText(meta.title,
                            Modifier.padding(horizontal = 20.dp)
                                .padding(top = 20.dp, bottom = 6.dp),
                            TextStyle(color = Theme.colors.color, fontSize = 14.sp,
                                fontWeight = FontWeight.Bold))
                    } else {
                        Spacer(Modifier.height(14.dp))
                    }
                    Column(Modifier.padding(horizontal = 12.dp)) {
                        // maxOf makes sure there is at least one row, so a book declaring 0
                        // chapters still shows chapter 1.
                        for (i in 1..maxOf(meta.chapters, 1)) {
                            // The state can be null for a chapter with no recorded progress, and
                            // ChapterRow then shows no marker.
                            val state = progress.chapter_state(meta.index, i)
                            // A row counts as current only when both the book index and the
                            // chapter number match the progress. Tapping it opens that exact book
                            // and chapter, not the saved position.
                            ChapterRow(
                                index = i,
                                chapter = state,
                                isCurrent = progress.book_index == meta.index &&
                                        progress.chapter == i,
                                onTap = {
                                    Haptics.tap()
                                    open_reader(set_id, meta.index, i)
                                })
                        }
                    }
                }
            }
            // This 160dp spacer is added after the list and is present even while the set is still
            // loading.
            Spacer(Modifier.height(160.dp))
        }
    }
}

/**
 * Draws one chapter row. The current row gets the surface background and bold text, and a read
 * chapter gets the secondary text color. On the right it shows either a green check or the
 * percentage reached.
 */
@Composable
private fun ChapterRow(index: Int, chapter: ReaderProgress.Chapter?, isCurrent: Boolean,
                       onTap: () -> Unit)
{
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).press_card(
            on_click = onTap)
            .background(if (isCurrent) Theme.colors.surface else Color.Transparent,
                RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        BasicText(I18n.t("chapter_n_title", mapOf("index" to index.toString())),
            style = TextStyle(
                color = if (chapter?.read == true) Theme.colors.color_secondary
                else Theme.colors.color,
                fontSize = 15.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal))
        Spacer(Modifier.weight(1f))
        // A read chapter always shows the check, even if its furthest_line is set. An unread
        // chapter shows a percentage only when furthest_line is above 0, and otherwise shows
        // nothing.
        when {
            chapter?.read == true -> Image(TutorIcons.check, null, Modifier.size(14.dp),
                colorFilter = ColorFilter.tint(hsl(145.0, 63.0, 42.0)))
            // The fraction is scaled to a percentage and rounded: 0.456 becomes 45.6, which shows
            // as 46%. kotlin.math.round rounds ties to even, so 0.125 shows as 12%.
            chapter != null && chapter.furthest_line > 0 ->
                BasicText("${round(chapter.fraction * 100).toInt()}%",
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold))
        }
    }
}
