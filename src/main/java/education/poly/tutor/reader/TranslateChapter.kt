/*
 * Passes the mother language, chapter id, chapter, translating flag and revision counter unchanged
 * to translateUntranslated and returns when it finishes.
 */
package education.poly.tutor.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun translateChapter(
    mother: String,
    texts: TextsStore,
    chapterId: String,
    chapter: MutableState<TextsStore.OwnChapter?>,
    translating: MutableState<Boolean>,
    revision: MutableIntState,
): Unit = translateUntranslated(mother, texts, chapterId, chapter, translating, revision)
