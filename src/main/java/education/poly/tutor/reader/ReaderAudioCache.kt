/*
 * Fetches per-line audio into the local cache on demand and lets concurrent requests for the same
 * file share one download. ensure resolves the local path and returns it if the file exists.
 * Otherwise, under the mutex, it joins or starts an async download on the IO scope, awaits the
 * result and clears the map entry. download writes the body to a temp file in the target folder,
 * then renames it into place, and turns failures into false rather than throwing.
 */
package education.poly.tutor.reader

import android.util.Log
import education.poly.tutor.Http
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

object ReaderAudioCache {

    /**
     * SupervisorJob keeps one failed download from cancelling the scope or the other downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    // Pending downloads keyed by local path, so concurrent callers share one request.
    private val in_flight = mutableMapOf<String, Deferred<Boolean>>()

    data class LineRef(
        val set_id: String,
        val version_id: String,
        val audio: CsvAudioConfig,
        val book_index: Int,
        val chapter: Int,
        val line: Int,
    )

    /**
     * Returns null when the download fails; an IllegalArgumentException from reader_audio_file is
     * not caught here.
     */
    suspend fun ensure(ref: LineRef): File? {
        val local_file = reader_audio_file(
            set_id = ref.set_id,
            version_id = ref.version_id,
            audio = ref.audio,
            book_index = ref.book_index,
            chapter = ref.chapter,
            line = ref.line,
        )
        if (local_file.exists()) return local_file

        val remote = build_audio_url(ref.audio, ref.book_index, ref.chapter, ref.line)
        val key = local_file.path
        val deferred = mutex.withLock {
            // The lookup and the insert share one lock, so two callers cannot both start a
            // download for the same path.
            in_flight[key] ?: scope.async { download(remote, local_file) }.also { in_flight[key] = it }
        }
        val downloaded = deferred.await()
        // Every waiter removes the entry while it is still this download's; once it is gone, a new
        // call for a still-missing file starts a fresh download.
        mutex.withLock { if (in_flight[key] === deferred) in_flight.remove(key) }
        return if (downloaded) local_file else null
    }

    fun evict(file: File) {
        file.delete()
    }

    private fun download(remote: String, file: File): Boolean = try {
        // The derived client keeps the shared client's settings but caps the whole call at 20
        // seconds.
        val client = Http.client.newBuilder()
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
        client.newCall(Request.Builder().url(remote).build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                false
            } else {
                file.parentFile?.mkdirs()
                // The temp file sits in the target folder so the rename stays within one file
                // system.
                val temp = File.createTempFile("audio_download", null, file.parentFile)
                try {
                    temp.outputStream().use { out -> resp.body.byteStream().copyTo(out) }
                    // The existing target is removed first, because renameTo can fail when the
                    // destination exists.
                    file.delete()
                    val moved = temp.renameTo(file)
                    // After a successful rename the temp file no longer exists; this only cleans
                    // up when the rename failed.
                    temp.delete()
                    moved
                } catch (t: Throwable) {
                    temp.delete()
                    throw t
                }
            }
        }
    } catch (e: Exception) {
        Log.w("ReaderAudio", "download failed $remote: $e")
        false
    }
}
