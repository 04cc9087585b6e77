package education.poly.tutor.words

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.Locale

class SkipStore(
    private val prefs: SharedPreferences,
    private val now: () -> Calendar = { Calendar.getInstance() },
) {
    private fun key(language: String) = "words_skips_$language"

    private fun day_key(language: String) = "words_skips_${language}_day"

    private fun today_stamp(): String {
        val cal = now()
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            cal[Calendar.YEAR],
            cal[Calendar.MONTH] + 1,
            cal[Calendar.DAY_OF_MONTH],
        )
    }

    private fun load(language: String): List<String> {
        if (prefs.getString(day_key(language), null) != today_stamp()) return emptyList()
        return prefs.getStringSet(key(language), null)?.toList() ?: emptyList()
    }

    fun skipped_today(language: String): Set<String> = load(language).toSet()

    fun record_skip(
        word: String,
        language: String,
    ) {
        val current = load(language).toMutableSet()
        if (!current.add(word)) return
        prefs
            .edit()
            .putString(day_key(language), today_stamp())
            .putStringSet(key(language), current)
            .apply()
    }

    fun reset(language: String) {
        prefs
            .edit()
            .remove(key(language))
            .remove(day_key(language))
            .apply()
    }

    companion object {
        @Volatile
        private var instance: SkipStore? = null

        fun shared(context: Context): SkipStore =
            instance ?: synchronized(this) {
                instance ?: SkipStore(
                    context.applicationContext
                        .getSharedPreferences("words_skips", Context.MODE_PRIVATE),
                ).also { instance = it }
            }
    }
}
