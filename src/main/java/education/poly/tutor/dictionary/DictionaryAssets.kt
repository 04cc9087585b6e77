package education.poly.tutor.dictionary

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/// One-shot asset extraction for `dictionaries.db`.
///
/// The bundled SQLite database is copied once to `filesDir/dictionaries/`
/// together with a version sentinel (`dictionaries.db.version`) holding the
/// contents of the bundled `dictionaries-db.version.json`. On each call the
/// current asset version is compared with the sentinel; if they diverge, or
/// the DB file is missing, the DB is re-extracted.
object DictionaryAssets {
    /// Ensure `filesDir/dictionaries/dictionaries.db` exists and its sentinel
    /// matches the current bundled asset version. Returns the on-disk path on
    /// success, or null on any I/O / asset-read failure.
    fun ensure_extracted(context: Context): String? {
        return try {
            val dictionariesDir = File(context.filesDir, "dictionaries")
            dictionariesDir.mkdirs()

            val destDb = File(dictionariesDir, "dictionaries.db")
            val destVersion = File(dictionariesDir, "dictionaries.db.version")

            // Read the current bundled version sidecar.
            val sourceVersion = context.assets.open("dictionaries/dictionaries-db.version.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }

            // The sentinel is compared as raw text, so any change to the JSON bytes, even
            // whitespace, forces re-extraction.
            val cachedVersion = if (destVersion.exists()) destVersion.readText() else null

            // Both checks are needed: a sentinel left without its DB still triggers extraction.
            if (destDb.exists() && cachedVersion == sourceVersion) {
                // DB on disk, sentinel matches. No work.
                return destDb.path
            }

            // Extract to a temp path first, then rename over the destination.
            val tmp = File(dictionariesDir, "dictionaries.db.tmp")
            // A half-written copy stays in tmp and never replaces destDb; a mid-copy failure
            // leaves the previous DB and sentinel.
            context.assets.open("dictionaries/dictionaries.db").use { input ->
                FileOutputStream(tmp).use { output ->
                    input.copyTo(output)
                }
            }

            // If the rename fails, fall back to copy+delete.
            if (!tmp.renameTo(destDb)) {
                // File.renameTo can fail, for example when destDb already exists; overwrite = true
                // replaces it.
                tmp.copyTo(destDb, overwrite = true)
                tmp.delete()
            }
            // The sentinel is written only after the DB is in place, so a failure before this
            // leaves a mismatch and the next call retries.
            destVersion.writeText(sourceVersion)

            Log.i("Dictionaries", "extracted dictionaries.db (${destDb.length()} bytes)")
            destDb.path
        } catch (e: Exception) {
            // Any failure, including a missing asset, maps to null; the caller never gets a path.
            Log.e("Dictionaries", "dictionaries.db extraction failed", e)
            null
        }
    }
}
