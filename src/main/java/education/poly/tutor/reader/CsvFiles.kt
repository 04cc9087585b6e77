/*
 * Supplies the parsed rows of a CSV version, fetching its text over HTTP once, keeping it as a
 * file under the app's files directory and memoizing the parsed result in memory by URL. rows
 * checks the in-memory map, then csv_text reads the stored file or downloads it, and the text is
 * parsed off the main thread before being cached. prepare must run first so that every path sits
 * under the files directory; the mutex guards only the map.
 */
package education.poly.tutor.reader

import android.content.Context
import education.poly.tutor.Http
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

object CsvFiles {
    /**
     * Set once by prepare; later calls keep the first value.
     */
    private var files_root: File? = null
    private val rows_cache = LinkedHashMap<String, List<ParsedCsvRow>>()
    private val mutex = Mutex()

    fun prepare(context: Context) {
        if (files_root == null) {
            files_root = context.applicationContext.filesDir
        }
    }

    fun version_dir(set_id: String, version_id: String) = File(files_root, "csv/$set_id/$version_id")

    suspend fun rows(metadata: CsvVersionMetadata): List<ParsedCsvRow> {
        val url = metadata.text_csv_url; if (url.isNullOrEmpty()) throw IOException("no text_csv_url")
        // The lock is not held while downloading or parsing, so two callers for one URL can both
        // fetch and parse, and the later result replaces the earlier map entry.
        mutex.withLock { rows_cache[url]?.let { return it } }
        val text = csv_text(metadata)
        val parsed = withContext(Dispatchers.Default) { parse_csv_rows(text) }
        mutex.withLock { rows_cache[url] = parsed }
        return parsed
    }

    fun is_downloaded(metadata: CsvVersionMetadata): Boolean {
        val set_id = metadata.set_id ?: return false; val version_id = metadata.version_id ?: return false
        // Checks the same file that csv_text writes, so it is true only after a download has
        // finished.
        return File(version_dir(set_id, version_id), "text-with-word-timings.csv").exists()
    }

    /**
     * Removes the files for every version of the set.
     */
    fun delete_set_cache(set_id: String) { File(files_root, "csv/$set_id").deleteRecursively() }

    private suspend fun csv_text(metadata: CsvVersionMetadata): String = withContext(Dispatchers.IO) {
        val set_id = metadata.set_id ?: throw IOException("no set_id")
        val version_id = metadata.version_id ?: throw IOException("no version_id")
        val url = metadata.text_csv_url ?: throw IOException("no text_csv_url")
        val dir = version_dir(set_id, version_id)
        val dest = File(dir, "text-with-word-timings.csv")
        // A stored file is reused without any network request.
        if (dest.exists()) return@withContext dest.readText()
        // A separate client gets a 300-second call timeout for large CSV downloads.
        val client = Http.client.newBuilder().callTimeout(300, TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
            dir.mkdirs()
            // The temp file is created in the destination directory, so the rename stays on one
            // filesystem and dest appears only once it holds complete content.
            val tmp = File.createTempFile("csv_download", null, dir)
            try { tmp.outputStream().use { resp.body.byteStream().copyTo(it) }
                dest.delete()
                if (!tmp.renameTo(dest)) throw IOException("move failed for ${dest.path}")
            } finally { tmp.delete() }
            dest.readText()
        }
    }
}
