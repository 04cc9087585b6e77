package education.poly.tutor.reader

import java.io.File

/**
 * Zero-pads to at least the given width without truncating, so 7 with width 3 gives "007" while
 * 1234 stays "1234".
 */
private fun substitute_audio_filename_pad(value: Int, length: Int): String =
    value.toString().padStart(length, '0')

/**
 * With the pattern "{index}_{chapter}_{line}.{format}" and arguments 3, 12, null, "mp3", this
 * yields "03_012_000.mp3", since a null line is written as 000.
 */
fun substitute_audio_filename(
    filename_pattern: String,
    book_index: Int,
    chapter: Int,
    line: Int?,
    format: String,
): String = filename_pattern
    .replace("{index}", substitute_audio_filename_pad(book_index, 2))
    .replace("{chapter}", substitute_audio_filename_pad(chapter, 3))
    .replace("{line}", substitute_audio_filename_pad(line ?: 0, 3))
    .replace("{format}", format)

fun build_audio_url(
    audio: CsvAudioConfig,
    book_index: Int,
    chapter: Int,
    line: Int?,
): String {
    // Drops one trailing slash so that joining with "/" does not double it.
    val base = audio.base_url.removeSuffix("/")
    val file = substitute_audio_filename(audio.filename_pattern, book_index, chapter, line, audio.format)
    return "$base/$file"
}

fun reader_audio_file(
    set_id: String,
    version_id: String,
    audio: CsvAudioConfig,
    book_index: Int,
    chapter: Int,
    line: Int?,
): File {
    val filename = substitute_audio_filename(audio.filename_pattern, book_index, chapter, line, audio.format)
    val version_dir = CsvFiles.version_dir(set_id, version_id)
    val file = File(version_dir, "audio/$filename")
    // Throws IllegalArgumentException when the substituted name, for example one containing "..",
    // escapes the audio folder.
    require(reader_audio_is_inside(File(version_dir, "audio"), file)) {
        "audio file name resolves outside the audio folder: $filename"
    }
    return file
}

private fun reader_audio_is_inside(base: File, file: File): Boolean {
    // The trailing separator keeps a sibling folder such as "audio2" from passing the prefix test.
    val base_path = base.canonicalPath.removeSuffix(File.separator) + File.separator
    return file.canonicalPath.startsWith(base_path)
}

fun count_cached_chapter_lines(
    set_id: String,
    version_id: String,
    audio: CsvAudioConfig,
    book_index: Int,
    chapter: Int,
    expected: Int,
): Int {
    var count = 0
    for (line in 1..maxOf(expected, 1)) {
        if (reader_audio_file(set_id, version_id, audio, book_index, chapter, line).exists()) {
            count += 1
        }
    }
    return count
}

fun delete_chapter_audio(
    set_id: String,
    version_id: String,
    audio: CsvAudioConfig,
    book_index: Int,
    chapter: Int,
    expected: Int,
) {
    for (line in 1..maxOf(expected, 1)) {
        reader_audio_file(set_id, version_id, audio, book_index, chapter, line).delete()
    }
}

fun delete_version_audio_cache(set_id: String, version_id: String) {
    File(CsvFiles.version_dir(set_id, version_id), "audio").deleteRecursively()
}
