package education.poly.tutor.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Reloads the library lists whenever the "texts" store reports a change.
internal class TextsChangeCollector(
    private val texts: TextsStore,
    private val sets: MutableState<List<TextsStore.CsvSet>>,
    private val ownTexts: MutableState<List<TextsStore.OwnText>>,
) : FlowCollector<Set<String>> {
    /**
     * Only a change set containing "texts" triggers a reload; other keys and an empty set are
     * ignored.
     */
    override suspend fun emit(changes: Set<String>) {
        if (changes.contains("texts")) reload(texts, sets, ownTexts)
    }
}
