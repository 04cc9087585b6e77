package education.poly.tutor.textlayout

/**
 * Per-word status level, each identified by a raw integer value.
 */
enum class WordStatus(val raw: Int) {
    ignore(-1),
    unknown(0),
    pronunciation(1),
    tone(2),
    known(3),
    wordlist(4);

    companion object {
        /**
         * A raw value matching no entry, e.g. 5, gives null.
         */
        fun from_raw(raw: Int): WordStatus? = values().firstOrNull { it.raw == raw }
    }
}
