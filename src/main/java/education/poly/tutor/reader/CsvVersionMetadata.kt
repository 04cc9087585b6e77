/*
 * Holds one version's metadata: title, locale, its books, and optional IDs, CSV, audio and
 * dictionary-supplement URLs.
 */
package education.poly.tutor.reader

data class CsvVersionMetadata(
    val set_id: String?,
    val version_id: String?,
    val title: String,
    val locale: String,
    val text_csv_url: String?,
    val books: List<CsvBookMeta>,
    val audio: CsvAudioConfig?,
    val dictionary_supplement_url: String?,
)
