/*
 * Merges imported words into the database, then announces the change, reloads the vocabulary,
 * syncs the words table and refreshes the browse list.
 */
package education.poly.tutor.words

import android.content.Context

import androidx.compose.runtime.MutableState

import education.poly.tutor.I18n
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.Database
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.UserDb
import education.poly.tutor.dictionary.Dictionaries

suspend fun importWords(
    context: Context,
    words: List<ImportedWord>,
    db: Database,
    importSummary: MutableState<String?>,
    dictionaries: Dictionaries,
    language: String,
    tab: MutableState<WordsQueries.BrowseTab>,
    search: MutableState<String>,
    reachedEnd: MutableState<Boolean>,
    rows: MutableState<List<WordsQueries.BrowseRow>>,
) {
    try {
        // The merge returns from the database queue before the change is announced.
        DbQueue.run { import_words(db, words) }
        UserDb.notify_tables_changed(setOf("words"))
        AppServices.shared(context).vocab.reload()
        AppServices.shared(context).sync.sync(listOf("words"))
        // The reported count is the input list's size.
        importSummary.value = I18n.t("import_merged", mapOf("count" to words.size.toString()))
        reload(dictionaries, language, tab, search, reachedEnd, rows)
    } catch (exception: Exception) {
        // If any step fails, the summary shows the exception text and the browse list is not
        // reloaded.
        importSummary.value = I18n.t("import_failed", mapOf("message" to exception.toString()))
    }
}
