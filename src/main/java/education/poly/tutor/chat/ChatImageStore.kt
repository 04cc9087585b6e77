package education.poly.tutor.chat

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Persists chat photos so students can keep reviewing a conversation after closing the app.
 *
 * Reference contract:
 * - Stored path form: "chat-images/<64-hex SHA-256 of JPEG>.jpg", relative to the files dir.
 * - Protocol reference (session JSONL "i" field): "chatimg://<hash>".
 */
object ChatImageStore {
    const val ref_prefix = "chatimg://"
    const val directory_name = "chat-images"

    data class Saved(val stored_path: String, val hash: String)

    @Volatile
    private var files_root: File? = null

    /** Binds the store to the app files root. Must be called before the store is used. */
    fun prepare(context: Context) {
        // Only the first call binds the root, so later calls keep it. Only set_root_for_testing
        // replaces it.
        if (files_root == null) {
            files_root = context.applicationContext.filesDir
        }
    }

    /** Test hook: point the store at an explicit root. */
    fun set_root_for_testing(root: File) {
        files_root = root
    }

    val directory: File
        get() {
            val root = files_root
                ?: error("ChatImageStore.prepare not called")
            // mkdirs runs on every access so a write never finds the directory missing. It does
            // nothing once the directory exists.
            return File(root, directory_name).apply { mkdirs() }
        }

    /**
     * Stores JPEG bytes content-addressed by digest. Re-sending the same photo costs no extra
     * disk.
     */
    fun save(data: ByteArray): Saved? {
        if (data.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // Two lowercase hex characters per byte: 32 digest bytes give the 64 characters that
        // hash_from requires.
        val hash = digest.joinToString(separator = "") { "%02x".format(it) }
        val file = file_for(hash)
        // The name is derived from the content, so an existing file already holds these bytes and
        // is not rewritten.
        if (!file.exists()) {
            try {
                file.writeBytes(data)
            } catch (e: Exception) {
                return null
            }
        }
        return Saved(stored_path = "$directory_name/$hash.jpg", hash = hash)
    }

    fun file_for(hash: String): File = File(directory, "$hash.jpg")

    fun file_for_stored_path(stored_path: String): File {
        val root = files_root ?: error("ChatImageStore.prepare not called")
        return File(root, stored_path)
    }

    fun exists(hash: String): Boolean = file_for(hash).exists()

    /** Extracts the digest from a "chat-images/<hash>.jpg" path. Null if not that shape. */
    fun hash_from(stored_path: String): String? {
        // "chat-images/<64 hex>.jpg" yields the 64 characters. A bare name with no '/' is taken
        // whole. Uppercase hex is rejected below.
        val hash = stored_path.substringAfterLast("/").removeSuffix(".jpg")
        if (hash.length != 64) return null
        return if (hash.all { it in '0'..'9' || (it in 'a'..'f') }) hash else null
    }

    fun ref(hash: String): String = "$ref_prefix$hash"

    /** Removes a photo. No-op for paths outside chat-images/. */
    fun delete(stored_path: String) {
        if (!stored_path.startsWith("$directory_name/")) return
        file_for_stored_path(stored_path).delete()
    }

    /** Extracts every image path referenced by a session's turns ("i" per line). */
    fun image_paths(lines: List<Map<String, Any?>>): List<String> {
        val paths = mutableListOf<String>()
        for (line in lines) {
            // "i" may be a list or a single string. Non-string list elements and other types are
            // skipped, and duplicates are kept.
            when (val images = line["i"]) {
                is List<*> -> paths += images.filterIsInstance<String>()
                is String -> paths += images
                else -> Unit
            }
        }
        return paths
    }
}
