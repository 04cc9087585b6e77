package education.poly.tutor.words

data class ImportedWord(
    val word: String,
    val language: String,
    val status: Int,
    val views: Int,
    val created_at: String,
    val updated_at: String,
)
