/*
 * Stores synthesized sentence audio as WAV files in a tree of chat and message directories under
 * the app's files directory, and converts between relative paths and files. One process-wide
 * instance comes from shared, while the path helpers and the WAV encoder in the companion need no
 * instance. persist builds the relative path, wraps the PCM with wav_data, writes it, and returns
 * that path for callers to keep. parse reverses the same path shape, and deletion works on one
 * file or on a whole chat directory.
 */
package education.poly.tutor.audio

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * File store for sentence audio.
 *
 * Audio is written as RIFF/WAV under `filesDir/chats/{chat}/{msg}/{i}.wav`.
 * Lines reference the relative path under the `a` key.
 */
class SentenceAudioStore(
    private val files_root: File,
) {
    companion object {
        @Volatile private var instance: SentenceAudioStore? = null

        /**
         * Double-checked locking: the volatile field lets most calls skip the lock, and the second
         * null check inside the lock stops two threads from both creating an instance. Using
         * applicationContext keeps the singleton from holding a shorter-lived context.
         */
        fun shared(context: Context): SentenceAudioStore = instance ?: synchronized(this) {
            instance ?: SentenceAudioStore(
                context.applicationContext.filesDir,
            ).also { instance = it }
        }

        /** Sample rate of the 16-bit mono PCM wrapped in the WAV header. */
        const val tts_sample_rate = 24000

        // -- Path helpers --------------------------------------------------

        /** Parse relative path into (chat_id, message_id, line_index). */
        fun parse(relative_path: String): Triple<String, String, Int>? {
            val parts = relative_path.split("/")
            // "chats/c1/m2/3.wav" parses to ("c1", "m2", 3). An id that contains "/" yields more
            // than four parts and is rejected.
            if (parts.size != 4 || parts[0] != "chats") return null
            if (!parts[3].endsWith(".wav")) return null
            // A non-numeric index such as "x.wav" makes toIntOrNull return null, so the whole
            // parse returns null.
            val idx = parts[3].removeSuffix(".wav").toIntOrNull() ?: return null
            if (parts[1].isEmpty() || parts[2].isEmpty()) return null
            return Triple(parts[1], parts[2], idx)
        }

        /** Pull the non-empty `a` paths out of a message's lines. */
        fun audio_paths(message_lines: List<Map<String, Any?>>): List<String> {
            val out = mutableListOf<String>()
            for (line in message_lines) {
                // Values that are missing, non-String or empty are skipped.
                val p = line["a"] as? String
                if (p != null && p.isNotEmpty()) out.add(p)
            }
            return out
        }

        /**
         * Builds a 44-byte header followed by the PCM. At 24000 Hz, 16-bit mono, byte_rate is
         * 24000 * 1 * 16 / 8 = 48000 and block_align is 2.
         */
        fun wav_data(pcm: ByteArray, sample_rate: Int): ByteArray {
            val out = ByteArrayOutputStream(44 + pcm.size)
            val bits_per_sample = 16
            val channels = 1
            val byte_rate = sample_rate * channels * bits_per_sample / 8
            val block_align = channels * bits_per_sample / 8

            out.write("RIFF".toByteArray())
            // The RIFF size excludes the first 8 bytes: 36 header bytes plus the data.
            out.write_u32(36 + pcm.size)
            out.write("WAVE".toByteArray())
            out.write("fmt ".toByteArray())
            out.write_u32(16)
            out.write_u16(1) // PCM
            out.write_u16(channels)
            out.write_u32(sample_rate)
            out.write_u32(byte_rate)
            out.write_u16(block_align)
            out.write_u16(bits_per_sample)
            out.write("data".toByteArray())
            out.write_u32(pcm.size)
            out.write(pcm)
            return out.toByteArray()
        }

        /**
         * Writes little-endian, low byte first; write(Int) keeps only the low 8 bits of each
         * shifted value.
         */
        private fun ByteArrayOutputStream.write_u32(value: Int) {
            write(value and 0xff)
            write((value shr 8) and 0xff)
            write((value shr 16) and 0xff)
            write((value shr 24) and 0xff)
        }

        private fun ByteArrayOutputStream.write_u16(value: Int) {
            write(value and 0xff)
            write((value shr 8) and 0xff)
        }
    }

    /**
     * Produces the exact shape that parse accepts.
     */
    fun relative_path(chat_id: String, message_id: String, line_index: Int): String =
        "chats/$chat_id/$message_id/$line_index.wav"

    fun file_for(relative_path: String): File = File(files_root, relative_path)

    fun exists(relative_path: String): Boolean = file_for(relative_path).exists()

    /** Wrap raw PCM in WAV header and write to disk. Returns relative path or null on failure. */
    fun persist(
        pcm: ByteArray,
        chat_id: String,
        message_id: String,
        line_index: Int,
    ): String? {
        // Empty audio writes nothing and returns null.
        if (pcm.isEmpty()) return null
        val rel = relative_path(chat_id, message_id, line_index)
        val file = file_for(rel)
        return try {
            // Creates chats/{chat}/{msg} when it is missing. A mkdirs failure shows up as an
            // exception from writeBytes.
            file.parentFile?.mkdirs()
            file.writeBytes(wav_data(pcm, tts_sample_rate))
            rel
        } catch (e: Exception) {
            Log.e("SentenceAudioStore", "persist failed: $e")
            null
        }
    }

    fun delete(relative_path: String) {
        // The Boolean result is ignored, so a missing file is not an error.
        file_for(relative_path).delete()
    }

    fun delete_chat_directory(chat_id: String) {
        // Removes the audio of every message in the chat.
        File(files_root, "chats/$chat_id").deleteRecursively()
    }
}
