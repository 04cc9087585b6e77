/*
 * Loads cover images by URL through three tiers: an in-memory cache of decoded bitmaps, files in a
 * covers folder named by an MD5 hex of the URL, then an HTTP download. prepare sets that folder,
 * which file_for and the download write use. A downloaded cover is stored on disk and in memory,
 * so later loads skip the network.
 */
package education.poly.tutor.reader

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import education.poly.tutor.Http
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Disk-cached cover fetches: each image downloads once and is read from local
 * storage afterwards. Bitmaps are also held in a small in-memory LRU.
 */
object CoverImageStore {

    private var dir: File? = null
    /**
     * Capacity counts entries, as sizeOf is not overridden, so a 25th cover evicts the least
     * recently used one.
     */
    private val memory = LruCache<String, ImageBitmap>(24)

    fun prepare(context: Context) {
        // Only the first call sets the folder; later contexts are ignored.
        if (dir == null) dir = File(context.applicationContext.filesDir, "covers")
    }

    fun cached(url: String): ImageBitmap? = memory.get(url)

    /**
     * Cover for [url]: memory, then disk, then download (and cache to disk).
     * null on failure.
     */
    suspend fun load(url: String): ImageBitmap? {
        cached(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            val file = file_for(url)
            (if (file.exists()) BitmapFactory.decodeFile(file.path) else null)?.let { bmp ->
                val image = bmp.asImageBitmap()
                memory.put(url, image)
                return@withContext image
            }
            // Network or IO exceptions, a non-success status or undecodable bytes all end as null.
            try {
                Http.client.newBuilder()
                    .callTimeout(30, TimeUnit.SECONDS).build()
                    .newCall(Request.Builder().url(url).build()).execute()
                    .use { resp ->
                        if (!resp.isSuccessful) return@use null
                        val bytes = resp.body.bytes()
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@use null
                        // Bytes are written only after they decode, and a failed write is
                        // swallowed while the bitmap still returns.
                        dir?.mkdirs()
                        runCatching { file.writeBytes(bytes) }
                        bmp.asImageBitmap().also { memory.put(url, it) }
                    }
            } catch (_: Exception) { null }
        }
    }

    private fun file_for(url: String): File {
        // The 16-byte digest becomes a 32-character lowercase hex file name.
        val name = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, name)
    }
}
