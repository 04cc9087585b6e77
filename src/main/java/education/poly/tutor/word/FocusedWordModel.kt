package education.poly.tutor.word

import androidx.compose.runtime.mutableStateOf

/// The word currently focused on within the app.
///
/// Holds a list of related words; the first is the top and at most three are
/// kept.
class FocusedWordModel {
    /// Observable state. It's a Compose snapshot state, so reading it from a
    /// composable subscribes to updates.
    private val wordsState = mutableStateOf<List<String>>(emptyList())
    var words: List<String>
        get() = wordsState.value
        private set(value) { wordsState.value = value }

    /// The current top of the focus stack.
    val top: String? get() = words.firstOrNull()

    /// Replace the whole stack with a single word.
    fun set_word(word: String) {
        words = listOf(word)
    }

    /// Move (or add) a word to the top of the stack.
    fun add_word_to_top(word: String) {
        val next = words.filterNot { it == word }.toMutableList()
        next.add(0, word)
        // keep at most three
        if (next.size > 3) next.removeAt(next.size - 1)
        words = next
    }

    /// Remove the top word.
    fun remove_word_from_top() {
        if (words.isNotEmpty()) words = words.drop(1)
    }

    /// Clear the focus stack.
    fun reset() {
        words = emptyList()
    }

    companion object {
        val shared = FocusedWordModel()
    }
}
