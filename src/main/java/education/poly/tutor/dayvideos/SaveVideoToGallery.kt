package education.poly.tutor.dayvideos

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Saves this video to the gallery under a tutor-day- filename, then
 * clears the saving flag and records the outcome.
 */
suspend fun saveVideoToGallery(
    context: Context,
    file: File,
    videoId: String,
    saving: MutableState<Boolean>,
    saveResult: MutableState<String?>,
) {
    // Id abc yields tutor-day-abc.mp4.
    val filename = "tutor-day-$videoId.mp4"
    val ok = save_to_gallery(context, file, filename)
    // Cleared on both outcomes, before the result is published.
    saving.value = false
    // After this the result is never null.
    saveResult.value = if (ok) "ok" else "failed"
}
