package education.poly.tutor.audio

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Persists the raw PCM audio of the most recent voice turns so a finished turn
 * can be replayed later. Only the latest [keep_count] turns are kept.
 *
 * Lifecycle: [begin_capture] at turn start, [append] for each inbound audio
 * chunk, then [commit] under a message id or [discard].
 */
class TurnAudioStore(private val directory: File) {
    init {
        directory.mkdirs()
    }

    private val pendingChunks = mutableListOf<ByteArray>()

    fun begin_capture() {
        pendingChunks.clear()
    }

    fun append(chunk: ByteArray) {
        pendingChunks.add(chunk)
    }

    /** Returns true if audio was saved. */
    fun commit(message_id: String): Boolean {
        // Snapshot and clear first, so the buffer is reset even when nothing is saved or the write
        // fails; the next turn never inherits old chunks.
        val chunks = pendingChunks.toList()
        pendingChunks.clear()
        if (chunks.isEmpty()) return false
        val out = ByteArrayOutputStream()
        for (c in chunks) out.write(c)
        try {
            fileFor(message_id).writeBytes(out.toByteArray())
        } catch (e: Exception) {
            Log.e("TurnAudioStore", "commit failed: $e")
            return false
        }
        // Prunes only after a successful write, so the new file is counted and, being newest by
        // modification time, survives.
        prune()
        return true
    }

    fun discard() {
        pendingChunks.clear()
    }

    fun has_audio(message_id: String): Boolean = fileFor(message_id).exists()

    fun pcm(message_id: String): ByteArray? =
        try {
            val f = fileFor(message_id)
            if (f.exists()) f.readBytes() else null
        } catch (_: Exception) {
            null
        }

    fun delete(message_id: String) {
        fileFor(message_id).delete()
    }

    /**
     * The message id is used as the file name unchanged.
     */
    private fun fileFor(message_id: String): File = File(directory, "$message_id.pcm")

    /** Keep only the newest [keep_count] saved turns. */
    private fun prune() {
        // listFiles returns null if the directory cannot be read; pruning is then skipped.
        val files = directory.listFiles() ?: return
        if (files.size <= keep_count) return
        // Counts every file in the directory. Example: with 52 files, the two oldest are deleted.
        files.sortedByDescending { it.lastModified() }
            .drop(keep_count)
            .forEach { it.delete() }
    }

    companion object {
        const val keep_count = 50

        @Volatile private var instance: TurnAudioStore? = null

        fun shared(context: Context): TurnAudioStore =
            instance ?: synchronized(this) {
                instance ?: TurnAudioStore(File(context.applicationContext.filesDir, "audio")).also {
                    instance = it
                }
            }
    }
}
