/*
 * Shows chat image attachments and prepares new ones: thumbnails of pending uploads with remove
 * and retry controls, thumbnails inside sent user messages, a fullscreen viewer, and a camera or
 * photo-library chooser. Thumbnails and the viewer both read files through load_chat_image, at a
 * 512 and a 2048 cap. When a file is absent they show a spinner while restoreStoredImage runs,
 * then either the reloaded bitmap or an unavailable label. Picked or captured images go to
 * photoPickerAttachment or cameraAttachment on a main-thread scope. jpeg_normalized and
 * read_uri_bytes are byte-level helpers that bake EXIF rotation into a re-encoded JPEG.
 */
package education.poly.tutor.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.bar.BarModel
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_button
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Composable
fun PendingImagesRow(shell: ChatShellModel) {
    // With nothing pending, the whole row is skipped, including the fullscreen viewer below.
    if (shell.pending_images.isEmpty()) return
    var selectedPendingImage by remember { mutableStateOf<ChatShellModel.PendingImage?>(null) }
    // SupervisorJob keeps one failed retry from cancelling the others launched on this scope.
    // Dispatchers.Main.immediate starts the retry on the main thread without an extra dispatch
    // when already there.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each thumbnail is padded 6dp at top and end so the 20dp remove badge aligned TopEnd
        // overlaps its corner instead of being clipped.
        shell.pending_images.forEach { image ->
            Box {
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp, end = 6.dp)
                        .size(72.dp)
                        .press_button { selectedPendingImage = image }
                        .clip(RoundedCornerShape(10.dp)),
                ) {
                    ChatImageThumb(stored_path = image.stored_path, modifier = Modifier.fillMaxSize())
                    // The overlay sits above the thumbnail in the same clipped box, so its dimming
                    // follows the rounded corners.
                    UploadOverlay(hash = image.hash, retry_scope = scope)
                }
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(20.dp)
                        .press_button {
                            Haptics.tap()
                            // Removal is keyed by the image id, while upload state and retry are
                            // keyed by the hash.
                            shell.remove_pending_image(image.id)
                        }
                        .clip(CircleShape)
                        .background(Theme.colors.background),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(TutorIcons.xmark, size = 10.dp, tint = Theme.colors.color)
                }
            }
        }
    }
    // The viewer opened from this row gets on_remove, so it shows a Remove button. Removing also
    // clears the selection, so the dialog closes in the same step.
    selectedPendingImage?.let { image ->
        FullscreenImageView(
            stored_path = image.stored_path,
            on_dismiss = { selectedPendingImage = null },
            on_remove = {
                shell.remove_pending_image(image.id)
                selectedPendingImage = null
            },
        )
    }
}

@Composable
private fun UploadOverlay(hash: String, retry_scope: CoroutineScope) {
    // Only the uploading and failed states draw anything; any other state, or no entry for this
    // hash, leaves the thumbnail uncovered.
    when (ChatImageUploader.shared.states[hash]) {
        ChatImageUploader.UploadState.uploading -> Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center,
        ) { Spinner(color = Color.White, size = 18.dp) }
        ChatImageUploader.UploadState.failed -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .press_button {
                    Haptics.tap()
                    // The retry runs on the caller's long-lived scope, not on a composition-bound
                    // one, so tapping starts ensureUploadedHash and returns immediately.
                    retry_scope.launch { ensureUploadedHash(hash) }
                },
            contentAlignment = Alignment.Center,
        ) { Icon(TutorIcons.arrow_clockwise, size = 16.dp, tint = Color.White) }
        else -> Unit
    }
}

@Composable
fun ChatImageThumb(stored_path: String, modifier: Modifier = Modifier) {
    // Both states are keyed by stored_path, so showing a different path resets the attempt flag
    // and the tick.
    val restore_attempted = remember(stored_path) { mutableStateOf(false) }
    val reload_tick = remember(stored_path) { mutableIntStateOf(0) }
    // reload_tick is part of the key, so any change to it re-runs load_chat_image for the same
    // path. The thumbnail cap is 512, which the sampling loop may exceed by up to twice.
    val bitmap = remember(stored_path, reload_tick.intValue) { load_chat_image(stored_path, 512) }
    // Three outcomes in order: a decoded bitmap wins. After a restore attempt with still no
    // bitmap, the unavailable label shows. Otherwise a spinner shows while restoring.
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = "chat_image", modifier = modifier, contentScale = ContentScale.Crop)
    } else if (restore_attempted.value) {
        Box(
            modifier = modifier.background(Theme.colors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(TutorIcons.photo, size = 16.dp, tint = Theme.colors.color_secondary)
                BasicText(
                    text = I18n.t("chat_image_unavailable"),
                    style = TextStyle(
                        color = Theme.colors.color_secondary,
                        fontSize = 8.5.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
    } else {
        Box(
            modifier = modifier.background(Theme.colors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Spinner(color = Theme.colors.color_secondary, size = 16.dp)
            // The restore effect lives only in the spinner branch and is keyed by the path, so it
            // starts once per path while nothing is loaded yet. It stops being composed when
            // either the bitmap appears or the attempt flag turns true.
            LaunchedEffect(stored_path) {
                // The flag and tick handed in are the same states read above, so changing them
                // here is what moves the thumbnail to the bitmap or the unavailable branch.
                restoreStoredImage(stored_path, restore_attempted, reload_tick)
            }
        }
    }
}

@Composable
fun UserMessageImages(image_paths: List<String>) {
    var selectedStoredPath by remember { mutableStateOf<String?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted spacer takes all leftover width, pushing the thumbnails to the end of the
        // row to match right-aligned user messages.
        Spacer(modifier = Modifier.weight(1f))
        image_paths.forEach { stored_path ->
            Box(
                modifier = Modifier
                    .size(108.dp)
                    .press_button { selectedStoredPath = stored_path }
                    .clip(RoundedCornerShape(12.dp)),
            ) { ChatImageThumb(stored_path = stored_path, modifier = Modifier.fillMaxSize()) }
        }
    }
    // No on_remove is passed, so sent message images open read-only.
    selectedStoredPath?.let { stored_path ->
        FullscreenImageView(stored_path = stored_path, on_dismiss = { selectedStoredPath = null })
    }
}

@Composable
fun FullscreenImageView(
    stored_path: String,
    on_dismiss: () -> Unit,
    on_remove: (() -> Unit)? = null,
) {
    // Zoom starts at 1 and is shared by the scale modifier and all three gesture handlers.
    val zoom = remember { mutableStateOf(1f) }
    val showError = remember(stored_path) { mutableStateOf(false) }
    val reload_tick = remember(stored_path) { mutableIntStateOf(0) }
    // The viewer decodes at a 2048 cap: a 4000x3000 file gives sample 1 and decodes at full size,
    // since 4000/2 is already below 2048.
    val bitmap = remember(stored_path, reload_tick.intValue) { load_chat_image(stored_path, 2048) }
    Dialog(
        onDismissRequest = on_dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "chat_image_fullscreen",
                    modifier = Modifier
                        .fillMaxSize()
                        .scale(zoom.value)
                        .pointerInput(Unit, remember { FullscreenGestureHandler(zoom) })
                        .pointerInput(Unit, remember(on_dismiss) { FullscreenTapHandler(zoom, on_dismiss) })
                        .pointerInput(Unit) {
                            // The drag total is local to this gesture block and is reset on end
                            // and on cancel, so each swipe is measured on its own.
                            var drag_offset = 0f
                            detectVerticalDragGestures(
                                onDragEnd = {
                                    if (zoom.value <= 1.05f && kotlin.math.abs(drag_offset) > 140f) on_dismiss()
                                    drag_offset = 0f
                                },
                                onDragCancel = { drag_offset = 0f },
                            ) { change, dragAmount ->
                                if (zoom.value <= 1.05f) {
                                    drag_offset += dragAmount
                                    change.consume()
                                }
                            }
                        },
                    contentScale = ContentScale.Fit,
                )
            } else if (showError.value) {
                BasicText(
                    I18n.t("chat_image_unavailable"),
                    modifier = Modifier.align(Alignment.Center),
                    style = TextStyle(color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp),
                )
            } else {
                Box(modifier = Modifier.align(Alignment.Center)) {
                    Spinner(color = Color.White, size = 22.dp)
                    LaunchedEffect(stored_path) {
                        // Here the restore outcome flag is showError, so once it turns true
                        // without a bitmap the unavailable text replaces the spinner.
                        restoreStoredImage(stored_path, showError, reload_tick)
                    }
                }
            }
            // The top row is drawn after the image in the same box, so it stays above it and
            // receives taps first.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .press_button { on_dismiss() }
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(TutorIcons.xmark, size = 16.dp, tint = Color.White) }
                Spacer(modifier = Modifier.weight(1f))
                // The Remove button exists only when the caller passed on_remove.
                if (on_remove != null) {
                    Box(
                        modifier = Modifier
                            .press_button { Haptics.tap(); on_remove() }
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.15f))
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        BasicText(I18n.t("remove"), style = TextStyle(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}

@Composable
fun AttachmentPickers(model: BarModel) {
    val context = LocalContext.current
    // Attachment work is launched here so it outlives the picker callbacks, which return before
    // the file is read.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    // Saved with the activity's state, so a capture that ends in a recreated activity still lands.
    var cameraPath by rememberSaveable { mutableStateOf<File?>(null) }
    // A null uri means the user closed the picker without choosing.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { photoPickerAttachment(model, context, uri) }
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val file = cameraPath
        // The path is cleared before anything else so a later result can never reuse this file.
        cameraPath = null
        if (success && file != null) scope.launch { cameraAttachment(model, file) }
        // A cancelled capture leaves its empty temp file behind otherwise.
        else file?.delete()
    }
    // Keyed on the request counter, so each new value opens the picker once. The initial value of
    // 0 or below never opens it.
    LaunchedEffect(model.photo_picker_request) {
        if (model.photo_picker_request > 0) {
            photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    // The launchers and the effect are registered above this return, so picker and camera results
    // still arrive while the dialog is hidden.
    if (!model.show_attachment_options) return
    Dialog(onDismissRequest = model::close_attachment_options) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Theme.colors.surface),
            horizontalAlignment = Alignment.Start,
        ) {
            // The options dialog is closed before the camera opens. The temp file is created in
            // the cache directory and remembered in cameraPath before launch, so the result
            // callback knows which file holds the photo.
            AttachmentOption(label = I18n.t("camera"), on_click = {
                model.close_attachment_options()
                val file = File.createTempFile("camera_capture", ".jpg", context.cacheDir)
                cameraPath = file
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                cameraLauncher.launch(uri)
            })
            Divider()
            AttachmentOption(label = I18n.t("photos"), on_click = {
                model.close_attachment_options()
                photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            })
            Divider()
            AttachmentOption(label = I18n.t("cancel"), secondary = true, on_click = model::close_attachment_options)
        }
    }
}

@Composable
private fun AttachmentOption(label: String, secondary: Boolean = false, on_click: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .press_button { on_click() }
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(label, style = TextStyle(color = if (secondary) Theme.colors.color_secondary else Theme.colors.color, fontSize = 16.sp))
    }
}

@Composable
private fun Divider() {
    // size respects incoming constraints, so the zero width is widened to the full width from
    // fillMaxWidth, leaving a 0.5dp full-width line.
    Box(modifier = Modifier.fillMaxWidth().size(width = 0.dp, height = 0.5.dp).background(Theme.colors.border_color))
}

@Composable
fun Spinner(color: Color, size: Dp) {
    val transition = rememberInfiniteTransition(label = "spinner")
    // One full turn every 900 ms at constant speed, repeating forever. Rotating the canvas makes
    // the 270 degree arc appear to spin.
    val angle = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "spinner_angle",
    )
    Canvas(modifier = Modifier.size(size).rotate(angle.value)) {
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 270f,
            useCenter = false,
            topLeft = Offset(1.dp.toPx(), 1.dp.toPx()),
            size = Size(this.size.width - 2.dp.toPx(), this.size.height - 2.dp.toPx()),
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

private fun load_chat_image(stored_path: String, max_dimension: Int): ImageBitmap? {
    return try {
        // Any exception from resolving the path or decoding becomes null, the same as a missing
        // file, and callers then try a restore.
        val file = ChatImageStore.file_for_stored_path(stored_path)
        if (!file.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the dimensions into bounds; no pixels are allocated.
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Keep doubling the sample size until both halved dimensions drop below max_dimension
        while (bounds.outWidth / (sample * 2) >= max_dimension || bounds.outHeight / (sample * 2) >= max_dimension) sample *= 2
        // Example with a 512 cap on 4000x3000: halves of 2000 and 1000 are still at least 512, so
        // sample goes 2 then 4. At 8, 500 and 375 are below 512, so the image decodes at sample 4,
        // about 1000x750.
        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    } catch (e: Exception) {
        null
    }
}

internal fun read_uri_bytes(context: Context, uri: Uri): ByteArray? {
    return try {
        // The whole stream is read into memory. A null stream or any exception yields null.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) {
        null
    }
}

fun jpeg_normalized(data: ByteArray): ByteArray {
    val bitmap = try {
        // Undecodable bytes give null here, and the input is then returned unchanged rather than
        // failing.
        BitmapFactory.decodeByteArray(data, 0, data.size)
    } catch (e: Exception) {
        null
    } ?: return data
    val normalized = apply_exif_orientation(data, bitmap)
    val output = ByteArrayOutputStream()
    // Bitmap.compress writes no orientation tag, so rotating the pixels first keeps the re-encoded
    // JPEG upright. A failed compress also falls back to the original bytes.
    return if (normalized.compress(Bitmap.CompressFormat.JPEG, 90, output)) output.toByteArray() else data
}

private fun apply_exif_orientation(data: ByteArray, bitmap: Bitmap): Bitmap {
    val orientation = try {
        // A missing tag reads as normal orientation. Unreadable EXIF returns the bitmap as
        // decoded.
        ExifInterface(ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (e: Exception) {
        return bitmap
    }
    val matrix = Matrix()
    // Only the three pure rotations are applied. Normal and every other orientation value return
    // the bitmap untouched. A 90 or 270 turn swaps the sides, so 4000x3000 becomes 3000x4000.
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        else -> return bitmap
    }
    return try {
        // Filtering smooths the pixels during the transform. If creating the rotated copy throws,
        // the unrotated bitmap is used.
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    } catch (e: Exception) {
        bitmap
    }
}
