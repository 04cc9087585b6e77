/*
 * Builds the words CSV on the database queue, then writes it as UTF-8 to the given URI.
 */
package education.poly.tutor.words

import android.content.Context
import android.net.Uri
import android.util.Log

import education.poly.tutor.db.Database
import education.poly.tutor.db.DbQueue

import kotlin.text.Charsets

suspend fun exportWords(context: Context, uri: Uri, db: Database) {
    try {
        val csv = DbQueue.run { export_words_csv(db) }
        // A null stream ends silently, and thrown errors are only logged.
        val output = context.contentResolver.openOutputStream(uri) ?: return
        output.use { it.write(csv.toByteArray(Charsets.UTF_8)) }
    } catch (exception: Exception) {
        Log.e("WordsBrowse", "export failed: $exception")
    }
}
