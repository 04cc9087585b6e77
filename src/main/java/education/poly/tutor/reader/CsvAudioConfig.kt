package education.poly.tutor.reader

/** A bible's CSV-provided audio: base URL, extension and filename pattern. */
data class CsvAudioConfig(
    val base_url: String,
    val format: String,
    val filename_pattern: String,
)
