/*
 * Downloads and parses two JSON documents, a top-level published book index and per-version
 * metadata, and serializes both back to JSON with the same keys. The fetch functions pull the text
 * on the IO dispatcher and pass it to the matching parse function. The parsers walk nested arrays
 * (books, then sets, then versions for the index), treating a missing array as empty. Required
 * strings default to an empty string and numbers to 0, while optional strings go through
 * optionalString and come back as null. The encoders mirror those keys, writing optional fields
 * only when they are non-null.
 */
package education.poly.tutor.reader

import education.poly.tutor.BuildConfig
import education.poly.tutor.Http

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

object CsvCatalog {
    // The dev server serves the catalog too when DEV_SERVER_BASE is set.
    val index_url = BuildConfig.DEV_SERVER_BASE.ifEmpty { "https://media.catalog.example" } + "/index.json"

    /**
     * Suspends until the download finishes. Network or HTTP failures come out as IOException from
     * fetchText, and malformed JSON surfaces from parse_index.
     */
    suspend fun fetch_index(): PublishedBooksIndex =
        parse_index(fetchText(index_url))

    suspend fun fetch_metadata(url: String): CsvVersionMetadata =
        parse_metadata(fetchText(url))

    /**
     * Derives a one-off client from the shared Http.client with a 20-second call timeout, so only
     * these requests get the limit. The blocking execute() runs on Dispatchers.IO.
     */
    private suspend fun fetchText(url: String): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).build()
            Http.client
                .newBuilder()
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        // Any status outside 2xx becomes an IOException, so callers never parse an
                        // error page as JSON.
                        throw IOException("HTTP ${response.code} for $url")
                    }
                    // The body is read in full inside use, which closes the response once the
                    // string is returned or the read throws.
                    response.body.string()
                }
        }

    /**
     * Throws if the text is not a JSON object or if an array element is not an object. Missing
     * scalar fields do not throw; they fall back to defaults.
     */
    fun parse_index(json: String): PublishedBooksIndex {
        val root = JSONObject(json)
        val books = mutableListOf<PublishedBookEntry>()
        // An index with no "books" key yields an empty list rather than an error. The sets and
        // versions arrays below behave the same way.
        val booksArray = root.optJSONArray("books") ?: JSONArray()

        for (i in 0 until booksArray.length()) {
            val bookObject = booksArray.getJSONObject(i)
            val sets = mutableListOf<PublishedSetEntry>()
            val setsArray = bookObject.optJSONArray("sets") ?: JSONArray()

            for (s in 0 until setsArray.length()) {
                val setObject = setsArray.getJSONObject(s)
                val versions = mutableListOf<PublishedVersionRef>()
                val versionsArray = setObject.optJSONArray("versions") ?: JSONArray()

                for (v in 0 until versionsArray.length()) {
                    val versionObject = versionsArray.getJSONObject(v)
                    versions.add(
                        PublishedVersionRef(
                            version_id = versionObject.optString("version_id"),
                            locale = versionObject.optString("locale"),
                            metadata_url = versionObject.optString("metadata_url"),
                        ),
                    )
                }

                // level is null only when the key is absent. A present but non-numeric value,
                // including JSON null, becomes 0 through optInt.
                sets.add(
                    PublishedSetEntry(
                        set_id = setObject.optString("set_id"),
                        label = setObject.optString("label"),
                        level = if (setObject.has("level")) setObject.optInt("level") else null,
                        versions = versions,
                    ),
                )
            }

            // author and cover_url use optionalString, so an empty value such as "author": "" is
            // read as null. book_id and title stay as "" when missing.
            books.add(
                PublishedBookEntry(
                    book_id = bookObject.optString("book_id"),
                    title = bookObject.optString("title"),
                    author = optionalString(bookObject, "author"),
                    cover_url = optionalString(bookObject, "cover_url"),
                    sets = sets,
                ),
            )
        }

        return PublishedBooksIndex(
            generated_at = optionalString(root, "generated_at"),
            books = books,
        )
    }

    /**
     * Null optional fields are omitted instead of written as JSON null. Parsing the output gives
     * them back as null, and any empty optional strings also come back as null.
     */
    fun encode_index(index: PublishedBooksIndex): String {
        val root = JSONObject()
        index.generated_at?.let { root.put("generated_at", it) }
        val books = JSONArray()

        for (bookEntry in index.books) {
            val bookObject = JSONObject()
            bookObject.put("book_id", bookEntry.book_id)
            bookObject.put("title", bookEntry.title)
            bookEntry.author?.let { bookObject.put("author", it) }
            bookEntry.cover_url?.let { bookObject.put("cover_url", it) }

            val setsArray = JSONArray()
            for (setEntry in bookEntry.sets) {
                val setObject = JSONObject()
                setObject.put("set_id", setEntry.set_id)
                setObject.put("label", setEntry.label)
                setEntry.level?.let { setObject.put("level", it) }

                val versionsArray = JSONArray()
                for (versionRef in setEntry.versions) {
                    val versionObject = JSONObject()
                    versionObject.put("version_id", versionRef.version_id)
                    versionObject.put("locale", versionRef.locale)
                    versionObject.put("metadata_url", versionRef.metadata_url)
                    versionsArray.put(versionObject)
                }

                setObject.put("versions", versionsArray)
                setsArray.put(setObject)
            }

            bookObject.put("sets", setsArray)
            books.put(bookObject)
        }

        root.put("books", books)
        return root.toString()
    }

    /**
     * Same error behaviour as parse_index: bad JSON or a non-object book element throws, and
     * absent fields take defaults.
     */
    fun parse_metadata(json: String): CsvVersionMetadata {
        val root = JSONObject(json)
        val books = mutableListOf<CsvBookMeta>()
        val booksArray = root.optJSONArray("books") ?: JSONArray()

        for (i in 0 until booksArray.length()) {
            val bookObject = booksArray.getJSONObject(i)
            // A book missing "index" or "chapters" gets 0 for that field, so 0 cannot be told
            // apart from an absent value here.
            books.add(
                CsvBookMeta(
                    index = bookObject.optInt("index"),
                    title = bookObject.optString("title"),
                    chapters = bookObject.optInt("chapters"),
                ),
            )
        }

        // The audio config is built only when "audio" holds a JSON object. Otherwise it stays
        // null, and its inner fields default to "" individually.
        val audioObject = root.optJSONObject("audio")

        return CsvVersionMetadata(
            set_id = optionalString(root, "set_id"),
            version_id = optionalString(root, "version_id"),
            title = root.optString("title"),
            locale = root.optString("locale"),
            text_csv_url = optionalString(root, "text_csv_url"),
            books = books,
            audio = audioObject?.let {
                CsvAudioConfig(
                    base_url = it.optString("base_url"),
                    format = it.optString("format"),
                    filename_pattern = it.optString("filename_pattern"),
                )
            },
            dictionary_supplement_url = optionalString(root, "dictionary_supplement_url"),
        )
    }

    /**
     * title and locale are always written, even when empty. set_id, version_id, text_csv_url,
     * audio and dictionary_supplement_url appear only when non-null.
     */
    fun encode_metadata(metadata: CsvVersionMetadata): String {
        val root = JSONObject()
        metadata.set_id?.let { root.put("set_id", it) }
        metadata.version_id?.let { root.put("version_id", it) }
        root.put("title", metadata.title)
        root.put("locale", metadata.locale)
        metadata.text_csv_url?.let { root.put("text_csv_url", it) }

        val booksArray = JSONArray()
        for (bookMeta in metadata.books) {
            val bookObject = JSONObject()
            bookObject.put("index", bookMeta.index)
            bookObject.put("title", bookMeta.title)
            bookObject.put("chapters", bookMeta.chapters)
            booksArray.put(bookObject)
        }

        root.put("books", booksArray)

        // The audio block is written only when audio is non-null, which matches parse_metadata
        // yielding null when the key is absent.
        metadata.audio?.let { audio ->
            val audioObject = JSONObject()
            audioObject.put("base_url", audio.base_url)
            audioObject.put("format", audio.format)
            audioObject.put("filename_pattern", audio.filename_pattern)
            root.put("audio", audioObject)
        }

        metadata.dictionary_supplement_url?.let { root.put("dictionary_supplement_url", it) }
        return root.toString()
    }

    // Missing, JSON null and empty values all map to null.
    private fun optionalString(json: JSONObject, key: String): String? {
        // isNull catches an explicit JSON null, for which optString would otherwise return the
        // text "null".
        if (!json.has(key) || json.isNull(key)) return null
        val value = json.optString(key)
        // An empty string collapses to null, so callers need only a null check. For example,
        // {"cover_url": ""} yields null.
        return if (value.isNotEmpty()) value else null
    }
}
