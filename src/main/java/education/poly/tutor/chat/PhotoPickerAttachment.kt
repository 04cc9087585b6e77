package education.poly.tutor.chat

import android.content.Context
import android.net.Uri
import education.poly.tutor.bar.BarModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Reads the picked Uri off the UI thread, then hands the bytes to the
/// shared capture path (`jpeg_normalized` → `BarModel.stage_picked_image`).
internal suspend fun photoPickerAttachment(model: BarModel, context: Context, uri: Uri) {
    // A null read stages nothing; unlike the camera path, empty bytes are still passed on.
    val bytes = withContext(Dispatchers.IO) { read_uri_bytes(context, uri) } ?: return
    model.stage_picked_image(jpeg_normalized(bytes))
}
