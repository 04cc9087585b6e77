/*
 * Shows the stored starter art for a slug as a cropped image filling the box. It shows the
 * caller's fallback while the bytes are still loading, when none come back, or when they fail to
 * decode.
 */
package education.poly.tutor.chat

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/** Renders the starter art stored for `slug` in StarterArtStore or, when
 *  there isn't any, the caller-supplied fallback. */
@Composable
fun StarterArtImage(
    slug: String,
    modifier: Modifier = Modifier,
    fallback: @Composable () -> Unit,
) {
    // Loaded in a coroutine that restarts when slug changes. The value is null only until the
    // first load finishes.
    val bytes by produceState<ByteArray?>(initialValue = null, slug) {
        value = StarterArtStore.art(slug)
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Keyed on bytes, so recompositions reuse the decoded bitmap instead of decoding the same
        // array again.
        val image = remember(bytes) {
            // BitmapFactory yields null for data it can't decode, which leads to the fallback
            // branch.
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Reached for missing, still-loading or undecodable art alike.
            fallback()
        }
    }
}
