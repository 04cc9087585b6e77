package education.poly.tutor.dayvideos

import android.content.Context
import android.util.Log
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.auth.AuthStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * on-disk cache for the two day-video variants:
 *
 * filesDir/day-videos/<id>.mp4 captioned variant
 * filesDir/day-videos/<id>.clean.mp4 clean variant
 */
object DayVideoFiles {
	private var app_context: Context? = null
	private var files_root: File? = null

	/** remembers the application context and files dir; only the first call has effect. */
	fun prepare(context: Context) {
		if (app_context == null) {
			app_context = context.applicationContext
			files_root = context.applicationContext.filesDir
		}
	}

	/**
	 * prepare must run first; with a null files_root this is just the relative path day-videos.
	 */
	val directory: File get() = File(files_root, "day-videos")

	/** path on disk for a (video_id, variant). */
	fun local_file(id: String, variant: DayVideoVariant): File {
		val basename = if (variant == DayVideoVariant.clean) "$id.clean.mp4" else "$id.mp4"
		return File(directory, basename)
	}

	/** true when the cached file already exists. */
	fun exists(id: String, variant: DayVideoVariant): Boolean =
		local_file(id, variant).exists()

	// concurrency gate. one Mutex + per-key dedup map so concurrent
	// requests for the same file share a single download.
	private val mutex = Mutex()
	private val in_flight = mutableMapOf<String, CompletableDeferred<File?>>()

	/**
	 * download (if needed) and return the cached file path, or null
	 * when the download failed.
	 */
	suspend fun ensure_downloaded(id: String, variant: DayVideoVariant): File? {
		val target = local_file(id, variant)
		// a finished file is returned without touching the mutex or in_flight.
		if (target.exists()) return target
		// id and variant raw are joined so the clean and captioned files of one video deduplicate
		// separately.
		val key = "$id.${variant.raw}"
		val waiter: CompletableDeferred<File?>
		val owner: Boolean
		mutex.withLock {
			val existing = in_flight[key]
			if (existing != null) {
				waiter = existing
				owner = false
			} else {
				val pending = CompletableDeferred<File?>()
				in_flight[key] = pending
				waiter = pending
				owner = true
			}
		}
		// already-in-flight case — just wait for the other download.
		if (!owner) return waiter.await()
		// the download runs outside the lock, so other keys can register while this one is in
		// progress. it and its bookkeeping go on when this caller is cancelled, so the waiter is
		// always completed and removed.
		return withContext(NonCancellable) {
			val result = download(id, variant, target)
			waiter.complete(result)
			// removing the entry only after complete() means waiters already hold the result; a later
			// call after a failure starts a fresh download, and after success the exists() check
			// returns first.
			mutex.withLock { in_flight.remove(key) }
			result
		}
	}

	private suspend fun download(
		id: String,
		variant: DayVideoVariant,
		target: File,
	): File? = withContext(Dispatchers.IO) {
		val query = if (variant == DayVideoVariant.clean) "?variant=clean" else ""
		val url = "${RegionConfig.current.api_base}/api/day-video/$id/file$query"
		val request = Request.Builder().url(url).apply {
			val ctx = app_context
			// with no prepared context or no stored token, the request goes out without
			// Authorization.
			if (ctx != null) {
				val token = AuthStore.shared(ctx).token
				if (token != null) header("Authorization", "Bearer $token")
			}
		}.build()
		// built from the shared client so it keeps its other settings; ten-minute limits suit
		// large video files.
		val client = Http.client.newBuilder()
			.readTimeout(600, TimeUnit.SECONDS)
			.callTimeout(600, TimeUnit.SECONDS)
			.build()
		try {
			client.newCall(request).execute().use { response ->
				if (!response.isSuccessful) {
					Log.w("DayVideoFiles", "download $id.${variant.raw} HTTP ${response.code}")
					return@withContext null
				}
				val body = response.body ?: return@withContext null
				target.parentFile?.mkdirs()
				// write to a side file first so a partial download never sits at the final path
				val tmp = File(target.parentFile, "${target.name}.part")
				tmp.outputStream().use { out ->
					body.byteStream().copyTo(out)
				}
				// the final path is cleared so the rename can take its place.
				if (target.exists()) target.delete()
				if (!tmp.renameTo(target)) {
					tmp.delete()
					return@withContext null
				}
				target
			}
		} catch (e: Exception) {
			Log.w("DayVideoFiles", "download $id.${variant.raw} failed", e)
			null
		}
	}

	/**
	 * downloads, one after another, the clean (when available) and
	 * captioned variants of every ready row.
	 */
	suspend fun auto_download(rows: List<DayVideoRow>) {
		for (row in rows) {
			if (row.status != "ready") continue
			if (row.has_clean_variant) ensure_downloaded(row.id, DayVideoVariant.clean)
			ensure_downloaded(row.id, DayVideoVariant.captioned)
		}
	}
}
