package education.poly.tutor.textlayout

/** Which script a word belongs to for vocab lookups. */
enum class WordScript { zh, en }
