package education.poly.tutor.bar

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The continue button's hints: an intro bubble shown once ever, and a swipe tip shown once, after a
 * few taps on the button. Both "shown" marks persist; the visible flags are Compose state.
 */
class ContinueHint private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("tutor_continue_hint", Context.MODE_PRIVATE)

    val intro_shown: Boolean get() = prefs.getBoolean("intro_shown", false)
    var intro_visible by mutableStateOf(false)
    var swipe_tip_visible by mutableStateOf(false)
        private set

    fun mark_intro_shown() = prefs.edit().putBoolean("intro_shown", true).apply()

    fun dismiss_intro() {
        intro_visible = false
    }

    // True once: on the tap that reaches taps_before_swipe_tip, when the tip was never shown.
    fun record_tap_and_should_show_swipe_tip(): Boolean {
        val taps = prefs.getInt("taps", 0) + 1
        prefs.edit().putInt("taps", taps).apply()
        return taps >= taps_before_swipe_tip && !prefs.getBoolean("swipe_tip_shown", false)
    }

    fun present_swipe_tip() {
        prefs.edit().putBoolean("swipe_tip_shown", true).apply()
        swipe_tip_visible = true
    }

    fun dismiss_swipe_tip() {
        swipe_tip_visible = false
    }

    companion object {
        private const val taps_before_swipe_tip = 3

        @Volatile private var instance: ContinueHint? = null
        fun shared(context: Context): ContinueHint = instance ?: synchronized(this) {
            instance ?: ContinueHint(context.applicationContext).also { instance = it }
        }
    }
}
