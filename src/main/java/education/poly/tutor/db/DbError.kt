package education.poly.tutor.db

class DbError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    // Best-effort extraction of any "(code N)" SQLite marker.
    // Android's SQLException messages rarely carry the numeric code.
    val code: Int? = sqlite_code(cause?.message ?: message)

    companion object {
        private val code_pattern = Regex("\\(code (\\d+)")
        fun sqlite_code(message: String?): Int? {
            if (message == null) return null
            val match = code_pattern.find(message) ?: return null
            return match.groupValues[1].toIntOrNull()
        }
    }
}
