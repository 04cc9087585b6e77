package education.poly.tutor.reader

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The published catalog (books → sets), fetched via [CsvCatalog] and cached
 * in the app's files dir. This store owns the catalog index and cover
 * lookups. Fetch failures keep the cached index and set [load_failed] only
 * when no index is available.
 */
class CatalogStore private constructor(private val cache_file: File) {
    var index by mutableStateOf<PublishedBooksIndex?>(null)
        private set
    var load_failed by mutableStateOf(false)
        private set

    private var refreshed = false

    /** Populate from disk cache, then refresh from the catalog once. */
    suspend fun load() {
        // Read disk only when memory is empty, so an index already fetched is never replaced by an
        // older cached copy.
        if (index == null) index = read_cache()
        if (refreshed) return
        try {
            val fresh = CsvCatalog.fetch_index()
            index = fresh
            load_failed = false
            // Set only after a successful fetch, so a failed fetch is tried again on the next
            // load().
            refreshed = true
            write_cache(fresh)
        } catch (e: Exception) {
            // A cached index counts as success, so the failure flag is raised only when nothing at
            // all can be shown.
            load_failed = index == null
            Log.w("Catalog", "index load failed: $e")
        }
    }

    /** Explicit retry: clears the one-shot guard first. */
    suspend fun retry() { refreshed = false; load_failed = false; load() }

    fun book_entry(set_id: String): PublishedBookEntry? =
        index?.books?.firstOrNull { b -> b.sets.any { it.set_id == set_id } }

    fun cover_url(set_id: String): String? = book_entry(set_id)?.cover_url

    private suspend fun read_cache(): PublishedBooksIndex? = withContext(Dispatchers.IO) {
        // A missing or unparseable cache file yields null rather than throwing.
        runCatching { CsvCatalog.parse_index(cache_file.readText()) }.getOrNull()
    }

    private suspend fun write_cache(idx: PublishedBooksIndex) = withContext<Unit>(Dispatchers.IO) {
        runCatching { cache_file.writeText(CsvCatalog.encode_index(idx)) }
    }

    companion object {
        @Volatile private var instance: CatalogStore? = null
        fun shared(context: Context): CatalogStore = instance ?: synchronized(this) {
            // applicationContext keeps the shared instance from holding an Activity.
            instance ?: CatalogStore(File(context.applicationContext.filesDir, "catalog-index.json"))
                .also { instance = it }
        }
    }
}
