package education.poly.tutor.chat

import education.poly.tutor.bar.BarModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Reads the captured file and stages it on the bar. The file is
/// deleted once it has been read; a failed read yields nothing.
/// IO stays off the main thread.
internal suspend fun cameraAttachment(model: BarModel, file: File) {
    val bytes = withContext(Dispatchers.IO) {
        try {
            val data = file.readBytes()
            // Runs only after readBytes succeeds, so a failed read leaves the file in place.
            file.delete()
            data
        } catch (e: Exception) {
            null
        }
    } ?: return
    // An empty capture stages nothing.
    if (bytes.isEmpty()) return
    model.stage_picked_image(jpeg_normalized(bytes))
}
