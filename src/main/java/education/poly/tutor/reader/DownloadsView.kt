/*
 * Shows, for one set, which chapters have their audio cached offline, and lets the user download
 * or delete single chapters or the whole set. DownloadsView loads the set and reads each audio
 * version's CSV to get line counts per chapter. It merges the books of all audio versions and
 * builds a map of "book.chapter" keys to downloaded flags, worked out on the IO dispatcher.
 * Downloads become lists of LineRefs handed to ChapterDownloader.start. Deletes remove cached
 * files and then call ChapterDownloader.notify_files_changed. The "book.chapter" key format is
 * shared by the downloaded map, the line counts and the job's progress maps, so all of them must
 * build it the same way.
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.chat.Spinner
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Per-chapter audio downloads of a set. Lists every chapter with its offline
 * state and one-tap download/delete, plus download-all and delete-all.
 */
@Composable
fun DownloadsView(set_id: String, on_back: () -> Unit) {
    val context = LocalContext.current
    // The store is remembered, so the AppServices lookup runs once for as long as this composable
    // stays in the composition.
    val store = remember { AppServices.shared(context).texts }

    // Null means the set is still loading; the scroll area shows a spinner until it is set.
    var set by remember { mutableStateOf<TextsStore.CsvSet?>(null) }
    // version_id → chapter_key ("b.ch") → line count
    var lineCounts by remember { mutableStateOf<Map<String, Map<String, Int>>>(emptyMap()) }
    // Keyed by "book.chapter". It stays empty until the first recompute, so every chapter starts
    // out showing the download button.
    var downloaded by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Only versions with an audio provider take part. This list is derived again on every
    // recomposition from the current set.
    val versions = set?.versions.orEmpty().filter { it.metadata.audio != null }
    // Books are grouped by index across versions, keeping the entry with the most chapters. For
    // example, book 1 with 10 chapters in version A and 12 in version B is listed with 12;
    // chapters 11 and 12 are then checked only against B.
    val mergedBooks: List<CsvBookMeta> =
        versions.flatMap { it.metadata.books }.groupBy { it.index }
            .map { (_, vs) -> vs.maxBy { it.chapters } }
            .sortedBy { it.index }
    // Drives the "downloaded of total" subtitle and the choice between download-all and
    // delete-all.
    val totalChapters = mergedBooks.sumOf { it.chapters }
    val downloadedCount = downloaded.values.count { it }

    // Load the set and the line counts of each audio version.
    LaunchedEffect(set_id) {
        // The set is fetched only once per id; later runs for the same id reuse it.
        if (set?.set_id != set_id) set = store.set_by_id(set_id)
        // Filters the newly loaded set directly, because mergedBooks and versions in this lambda
        // were captured when set may still have been null.
        val vs = (set?.versions ?: emptyList()).filter { it.metadata.audio != null }
        vs.forEach { v ->
            val vid = v.metadata.version_id ?: return@forEach
            // A version whose counts are already known is skipped, so the CSV is not read again
            // for it.
            if (lineCounts[vid] != null) return@forEach
            // If reading the rows fails, the error is swallowed and the version gets no entry. Its
            // chapters then count as not downloaded, and chapterRefs and deleteChapter pass over
            // it.
            val rows = runCatching { CsvFiles.rows(v.metadata) }.getOrNull()
            // Each success assigns a new map, which is a state write that restarts the effect
            // keyed on lineCounts below.
            if (rows != null) lineCounts = lineCounts + (vid to chapter_line_counts(rows))
        }
        recomputeStates(mergedBooks, versions, set_id, lineCounts) { downloaded = it }
    }
    // Recompute when the downloader's file version or the line counts change.
    val fsVersion = ChapterDownloader.fs_version
    // Because lineCounts is a key, each new count map restarts this effect with the mergedBooks
    // and versions of the latest composition, which by then reflect the loaded set. Reading
    // fs_version during composition makes a change to it restart the effect as well.
    LaunchedEffect(fsVersion, lineCounts) {
        recomputeStates(mergedBooks, versions, set_id, lineCounts) { downloaded = it }
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicText(
                text = I18n.t("back"),
                modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = on_back).padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                text = I18n.t("downloads"),
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
        }

        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // While the set is loading, only a spinner and the bottom spacer are shown.
            if (set == null) {
                Box(modifier = Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                    Spinner(Theme.colors.color_secondary, size = 24.dp)
                }
            } else {
                // Summary card: title, subtitle and the download-all / delete-all / progress control.
                val downloading = ChapterDownloader.job != null
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 10.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Theme.colors.surface)
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        BasicText(
                            text = I18n.t("all_audio"),
                            style = TextStyle(color = Theme.colors.color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                        )
                        Spacer(Modifier.height(2.dp))
                        BasicText(
                            text = I18n.t(
                                "downloads_subtitle",
                                mapOf("downloaded" to downloadedCount.toString(), "total" to totalChapters.toString()),
                            ),
                            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
                        )
                    }
                    // Download-all progress chip, tap to cancel.
                    val jb = ChapterDownloader.job
                    // The chip appears only for this set's download-all job. The "all" scope key
                    // is the one downloadAll passes to ChapterDownloader.start.
                    if (jb != null && jb.set_id == set_id && jb.scope_key == "all") {
                        Row(
                            modifier = Modifier.press_button {
                                Haptics.tap()
                                ChapterDownloader.cancel()
                            },
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Spinner(Theme.colors.color_secondary, size = 16.dp)
                            BasicText(
                                text = I18n.t("n_chapters", mapOf("count" to "${jb.chapters_done}/${jb.chapter_total.size}")),
                                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                            )
                            Image(
                                imageVector = TutorIcons.close_circle,
                                contentDescription = "dl_cancel",
                                modifier = Modifier.size(16.dp),
                                colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
                            )
                        }
                    } else if (downloadedCount >= totalChapters && totalChapters > 0) {
                        Image(
                            imageVector = TutorIcons.trash,
                            contentDescription = "dl_delete_all",
                            modifier = Modifier.size(24.dp).press_button {
                                Haptics.tap()
                                confirmDelete = true
                            }.padding(2.dp),
                            colorFilter = ColorFilter.tint(hsl(4.0, 90.0, 55.0)),
                        )
                    } else {
                        // The dimmed icon still receives taps, so the click handler repeats the
                        // downloading check itself.
                        Image(
                            imageVector = TutorIcons.arrow_down_circle,
                            contentDescription = "dl_all",
                            modifier = Modifier.size(26.dp).alpha(if (downloading) 0.4f else 1f).press_button {
                                Haptics.tap()
                                if (!downloading) downloadAll(mergedBooks, set_id, downloaded, versions, lineCounts)
                            }.padding(2.dp),
                            colorFilter = ColorFilter.tint(Theme.colors.primary),
                        )
                    }
                }

                // Book groups (only if more than one book) with chapter rows
                mergedBooks.forEach { book ->
                    if (mergedBooks.size > 1) {
                        // Book titles appear only when the set has more than one book; a single
                        // book gets just a spacer.
                        BasicText(
                            text = book.title,
                            modifier = Modifier.padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 6.dp),
                            style = TextStyle(color = Theme.colors.color, fontSize = 14.sp, fontWeight = FontWeight.Bold),
                        )
                    } else {
                        Spacer(Modifier.height(14.dp))
                    }
                    Column(modifier = Modifier.padding(horizontal = 12.dp)) {
                        (1..maxOf(book.chapters, 1)).forEach { ch ->
                            val isDown = downloaded["${book.index}.$ch"] == true
                            // A chapter with no entry in downloaded is shown as not downloaded.
                            ChapterDownloadRow(
                                setId = set_id,
                                bookIndex = book.index,
                                chapter = ch,
                                isDownloaded = isDown,
                                isBusy = downloading,
                                onDownload = {
                                    Haptics.tap()
                                    if (!downloading) {
                                        // The chapter key is used as the scope key, which lets
                                        // ChapterDownloadRow recognise its own job and offer a
                                        // cancel button.
                                        ChapterDownloader.start(set_id, "${book.index}.$ch",
                                            chapterRefs(versions, set_id, lineCounts, book.index, ch))
                                    }
                                },
                                onDelete = {
                                    Haptics.tap()
                                    deleteChapter(versions, set_id, lineCounts, book.index, ch)
                                },
                            )
                        }
                    }
                }
            }
            // Bottom spacer so the last rows can scroll clear of the screen edge.
            Spacer(Modifier.height(160.dp))
        }
    }

    if (confirmDelete) {
        // On confirm, deleteAll receives every version of the set, not only the audio versions
        // listed above.
        ConfirmDialog(
            message = I18n.t("confirm_delete_all_audio"),
            confirm_label = I18n.t("delete"),
            on_dismiss = { confirmDelete = false },
            on_confirm = { deleteAll(set_id, set?.versions.orEmpty()); confirmDelete = false },
        )
    }
}

/** A chapter counts as downloaded only when every version containing it has all
 * its lines cached; an unknown line count means not downloaded. */
private fun chapterDownloaded(
    versions: List<TextsStore.VersionRow>, setId: String,
    lineCounts: Map<String, Map<String, Int>>, book: Int, ch: Int,
): Boolean {
    // Tracks whether any audio version contains the chapter at all. If none does, the result is
    // false.
    var any = false
    for (v in versions) {
        val vid = v.metadata.version_id ?: continue
        val provider = v.metadata.audio ?: continue
        // first on the next line cannot throw, because versions that lack the book are skipped
        // here.
        v.metadata.books.firstOrNull { it.index == book } ?: continue
        // Versions whose copy of the book is shorter than ch are ignored. For book 2, chapter 5, a
        // version with 4 chapters is skipped, while one with 6 chapters must have all its lines
        // cached.
        if (ch > (v.metadata.books.first { it.index == book }.chapters)) continue
        any = true
        val key = "$book.$ch"
        // A missing line count ends the check at once with false, even if other versions are
        // complete.
        val total = lineCounts[vid]?.get(key) ?: return false
        // The chapter fails as soon as one version has fewer cached lines than its count, for
        // example 19 of 20.
        if (count_cached_chapter_lines(setId, vid, provider, book, ch, total) < total) return false
    }
    return any
}

/**
 * Builds the full "book.chapter" → downloaded map for all merged books and hands it to onResult.
 * onResult is called inside the IO block.
 */
private suspend fun recomputeStates(
    books: List<CsvBookMeta>, versions: List<TextsStore.VersionRow>,
    setId: String, lineCounts: Map<String, Map<String, Int>>,
    onResult: (Map<String, Boolean>) -> Unit,
) {
    // Runs on IO because each chapter check counts cached files for every version.
    withContext(Dispatchers.IO) {
        val result = buildMap<String, Boolean> {
            for (book in books) {
                // maxOf(…, 1) gives a book that reports zero chapters one row, matching the rows
                // the UI draws.
                for (ch in 1..maxOf(book.chapters, 1)) {
                    put("${book.index}.$ch", chapterDownloaded(versions, setId, lineCounts, book.index, ch))
                }
            }
        }
        onResult(result)
    }
}

/** Line refs for every line of one chapter across all audio versions;
 * versions without a known line count for the chapter are skipped. */
private fun chapterRefs(
    versions: List<TextsStore.VersionRow>, setId: String,
    lineCounts: Map<String, Map<String, Int>>, book: Int, ch: Int,
): List<ReaderAudioCache.LineRef> = buildList {
    // Produces one LineRef per line per version. Two versions with 20 lines each in a chapter give
    // 40 refs.
    for (v in versions) {
        val vid = v.metadata.version_id ?: continue
        val audio = v.metadata.audio ?: continue
        v.metadata.books.firstOrNull { it.index == book } ?: continue
        // Same chapter-range check as in chapterDownloaded, so the refs match the versions that
        // chapterDownloaded checks.
        if (ch > v.metadata.books.first { it.index == book }.chapters) continue
        val total = lineCounts[vid]?.get("$book.$ch") ?: continue
        for (line in 1..maxOf(total, 1)) {
            add(ReaderAudioCache.LineRef(setId, vid, audio, book, ch, line))
        }
    }
}

/**
 * Collects the refs of every chapter not yet marked downloaded into one job under the "all" scope.
 */
private fun downloadAll(
    books: List<CsvBookMeta>, setId: String, downloaded: Map<String, Boolean>,
    versions: List<TextsStore.VersionRow>, lineCounts: Map<String, Map<String, Int>>,
) {
    val refs = buildList {
        for (book in books) {
            for (ch in 1..maxOf(book.chapters, 1)) {
                // A chapter that is only partly cached is not marked true, so all of its refs are
                // queued again.
                if (downloaded["${book.index}.$ch"] == true) continue
                addAll(chapterRefs(versions, setId, lineCounts, book.index, ch))
            }
        }
    }
    // The whole set downloads as a single job, so its progress shows on the summary chip rather
    // than on a single chapter's cancel button.
    ChapterDownloader.start(setId, "all", refs)
}

private fun deleteChapter(
    versions: List<TextsStore.VersionRow>, setId: String,
    lineCounts: Map<String, Map<String, Int>>, book: Int, ch: Int,
) {
    // The deletion goes through the versions list this screen holds, which is filtered to audio
    // versions.
    versions.forEach { v ->
        val vid = v.metadata.version_id ?: return@forEach
        val provider = v.metadata.audio ?: return@forEach
        // The line count is needed to know which lines to delete; versions without a known count
        // are left untouched.
        val total = lineCounts[vid]?.get("$book.$ch") ?: return@forEach
        delete_chapter_audio(setId, vid, provider, book, ch, total)
    }
    // Called after the files are gone, once per deletion rather than once per version.
    ChapterDownloader.notify_files_changed()
}

/**
 * Clears each version's whole audio cache by version id, without needing line counts.
 */
private fun deleteAll(setId: String, versions: List<TextsStore.VersionRow>) {
    versions.forEach { v ->
        val vid = v.metadata.version_id ?: return@forEach
        // Versions without an id are passed over.
        delete_version_audio_cache(setId, vid)
    }
    ChapterDownloader.notify_files_changed()
}

/**
 * Draws one chapter row with a progress, delete or download control, depending on the downloader's
 * current job and the chapter's cached state.
 */
@Composable
private fun ChapterDownloadRow(
    setId: String, bookIndex: Int, chapter: Int, isDownloaded: Boolean,
    isBusy: Boolean, onDownload: () -> Unit, onDelete: () -> Unit,
) {
    val key = "$bookIndex.$chapter"
    val job = ChapterDownloader.job
    // During a download-all, a started but unfinished chapter also shows the
    // spinner and its progress.
    val partial = job?.takeIf { it.scope_key == "all" }?.let {
        val done = it.chapter_completed[key] ?: 0
        // A chapter with no entry in chapter_total counts as total 0, so it can never be partial.
        done > 0 && done < (it.chapter_total[key] ?: 0)
    } ?: false
    // A row is active for its own single-chapter job, or for a download-all job of the same set
    // that has started but not finished this chapter.
    val active = job != null && job.set_id == setId && (job.scope_key == key || partial)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            text = I18n.t("chapter_n_title", mapOf("index" to chapter.toString())),
            style = TextStyle(color = Theme.colors.color, fontSize = 15.sp),
        )
        Spacer(Modifier.weight(1f))
        if (active) {
            // Spinner, "n/N" progress and, for a single-chapter job, a cancel button.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Spinner(Theme.colors.color_secondary, size = 15.dp)
                // The "done/total" label appears only when the job lists this chapter; chapters
                // not yet started show 0 done.
                job?.chapter_total?.get(key)?.let { total ->
                    val done = job?.chapter_completed?.get(key) ?: 0
                    BasicText(
                        text = "$done/$total",
                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                // Only a single-chapter job can be cancelled from its row; a download-all is
                // cancelled from the summary chip.
                if (job?.scope_key == key) {
                    Image(
                        imageVector = TutorIcons.close_circle,
                        contentDescription = "dl_cancel_${bookIndex}_$chapter",
                        modifier = Modifier.size(20.dp).press_button {
                            Haptics.tap()
                            ChapterDownloader.cancel()
                        }.padding(2.dp),
                        colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
                    )
                }
            }
        } else if (isDownloaded) {
            // Delete button for downloaded chapters.
            Image(
                imageVector = TutorIcons.trash,
                contentDescription = "dl_delete_${bookIndex}_$chapter",
                modifier = Modifier.size(24.dp).press_button(on_click = onDelete).padding(3.dp),
                colorFilter = ColorFilter.tint(hsl(4.0, 90.0, 55.0).copy(alpha = 0.85f)),
            )
        } else {
            // Download button for missing chapters, dimmed while a job runs.
            Image(
                imageVector = TutorIcons.arrow_down_circle,
                contentDescription = "dl_get_${bookIndex}_$chapter",
                modifier = Modifier.size(26.dp).alpha(if (isBusy) 0.4f else 1f).press_button(
                    on_click = onDownload).padding(3.dp),
                colorFilter = ColorFilter.tint(Theme.colors.primary),
            )
        }
    }
}
