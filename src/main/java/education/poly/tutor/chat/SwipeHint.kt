/*
 * Counts record_advance calls in SharedPreferences and exposes show_wording as Compose state, true
 * while the count is below threshold; reset clears the stored count and shows the wording again.
 */
package education.poly.tutor.chat

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SwipeHint(private val prefs: SharedPreferences) {
    var show_wording by mutableStateOf(
        prefs.getInt(SwipeHint.storage_key, 0) < SwipeHint.threshold,
    )
        private set

    fun record_advance() {
        val n = prefs.getInt(SwipeHint.storage_key, 0)
        // The count is capped at threshold, so later advances write nothing.
        if (n >= SwipeHint.threshold) return
        val next = n + 1
        prefs.edit().putInt(SwipeHint.storage_key, next).apply()
        // Example: the fifth advance takes n from 4 to 5, turning show_wording false.
        show_wording = next < SwipeHint.threshold
    }

    fun reset() {
        prefs.edit().remove(SwipeHint.storage_key).apply()
        // Removing the key makes the next read default to 0.
        show_wording = true
    }

    companion object {
        const val threshold: Int = 5
        const val storage_key: String = "chat_swipe_advances"

        @Volatile private var instance: SwipeHint? = null
        fun shared(context: Context): SwipeHint =
            instance ?: synchronized(this) {
                instance ?: SwipeHint(
                    context.applicationContext.getSharedPreferences(
                        "swipe_hint", Context.MODE_PRIVATE,
                    ),
                ).also { instance = it }
            }
    }
}
