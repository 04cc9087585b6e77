package education.poly.tutor.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/// In-process model for the active usage-limit takeover, driven by the three
/// sentinel turns.
class UsageLimitModel {
    /// The sentinel currently shown, or nil when the takeover isn't
    /// presented.
    var sentinel by mutableStateOf<String?>(null)
        private set

    /// If `value`, trimmed, is one of the three sentinel strings, switch the
    /// takeover into that sentinel's state and return true; otherwise do
    /// nothing and return false.
    fun show_if_sentinel(value: String?): Boolean {
        // A null value returns false without touching state; trimming lets a sentinel with
        // surrounding whitespace still match.
        val trimmed = value?.trim() ?: return false
        if (trimmed !in UsageLimitSentinels.all) {
            return false
        }
        sentinel = trimmed
        return true
    }

    fun dismiss() {
        sentinel = null
    }

    companion object {
        /**
         * One process-wide instance, so every caller shows and dismisses the same takeover.
         */
        val shared = UsageLimitModel()
    }
}
