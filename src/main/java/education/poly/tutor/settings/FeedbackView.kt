/*
 * Renders a settings screen where the user picks one of two message kinds, types text and posts it
 * as JSON to the region's feedback endpoint. Four remembered state holders drive it: kind and
 * message feed the request, sending gates the button and spinner, and result holds the outcome
 * line. A tap on send launches a coroutine on the composition scope, runs the blocking OkHttp call
 * on the IO dispatcher, then writes state from the launching context. Any exception or non-2xx
 * status becomes a retry message; success clears the typed text.
 */
package education.poly.tutor.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import education.poly.tutor.Haptics
import education.poly.tutor.Http
import education.poly.tutor.I18n
import education.poly.tutor.RegionConfig
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.chat.Spinner
import education.poly.tutor.press_button

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * on_back is only handed to SettingsHeader; the screen itself never calls it.
 */
@Composable
fun FeedbackView(on_back: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds "feedback" or "report"; the string is sent as the "kind" field and also picks the hint
    // text.
    val kind = remember { mutableStateOf("feedback") }
    val message = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Null hides the outcome line; once set, it stays until the next send finishes, even if kind
    // or message change.
    val result = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        SettingsHeader(I18n.t("feedback"), on_back)
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp).padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Segmented picker.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Theme.colors.surface).padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Each pair maps the value stored in kind to its translated label; tapping a
                // segment plays a haptic tap and selects it.
                for ((value, label) in listOf("feedback" to I18n.t("feedback"), "report" to I18n.t("report"))) {
                    val on = kind.value == value
                    Box(
                        Modifier.weight(1f).press_button { Haptics.tap(); kind.value = value }
                            .clip(RoundedCornerShape(8.dp)).background(if (on) Theme.colors.background else Theme.colors.surface)
                            .padding(vertical = 8.dp),
                        Alignment.Center,
                    ) {
                        BasicText(label, style = TextStyle(color = if (on) Theme.colors.color else Theme.colors.color_secondary, fontSize = 13.5.sp))
                    }
                }
            }

            BasicTextField(
                value = message.value, onValueChange = { message.value = it },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 140.dp).clip(RoundedCornerShape(12.dp))
                    .background(Theme.colors.surface).padding(10.dp),
                textStyle = TextStyle(color = Theme.colors.color, fontSize = 14.sp),
                cursorBrush = SolidColor(Theme.colors.primary),
            )
            BasicText(
                I18n.t(if (kind.value == "report") "feedback_hint_report" else "feedback_hint_feedback"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )

            // Whitespace-only input such as "   " trims to empty and disables the button; it is
            // also disabled while a request is in flight, which blocks double posts.
            val can_send = !sending.value && message.value.trim().isNotEmpty()
            Box(
                Modifier.fillMaxWidth().press_button(enabled = can_send) {
                    scope.launch {
                        // The message is re-read and re-trimmed inside the coroutine, so the empty
                        // check uses the text as it is at tap time.
                        val text = message.value.trim()
                        if (text.isEmpty()) return@launch
                        // Set before the network call so the button disables and the spinner
                        // shows; the finally block resets it even if the coroutine is cancelled.
                        sending.value = true
                        try {
                            val ok = withContext(Dispatchers.IO) {
                                try {
                                    val body = JSONObject().put("message", text).put("kind", kind.value)
                                        .toString()
                                        .toRequestBody("application/json".toMediaType())
                                    // The base URL is read from RegionConfig.current at send time,
                                    // so it follows the region active at that moment.
                                    val b = Request.Builder().url(RegionConfig.current.api_base + "/api/email/feedback").post(body)
                                    // The bearer header is added only when a token exists;
                                    // otherwise the request goes out without it.
                                    AuthStore.shared(context).token?.let { b.header("Authorization", "Bearer $it") }
                                    // use closes the response; only 200..299 counts as success, so
                                    // 204 succeeds and 401 fails.
                                    Http.client.newCall(b.build()).execute().use { it.code in 200..299 }
                                } catch (e: Exception) {
                                    false
                                }
                            }
                            // Clearing the message also makes can_send false until the user types
                            // again.
                            if (ok) { result.value = I18n.t("feedback_sent"); message.value = ""; Haptics.tap() }
                            else result.value = I18n.t("send_failed_retry")
                        } finally {
                            sending.value = false
                        }
                    }
                }
                    .clip(RoundedCornerShape(14.dp)).background(if (can_send) Theme.colors.primary else Theme.colors.surface)
                    .padding(vertical = 13.dp),
                Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // While sending, the label keeps the on_primary colour even though can_send is
                    // false, so it stays readable beside the spinner.
                    if (sending.value) Spinner(Theme.colors.on_primary, 14.dp)
                    BasicText(
                        I18n.t("send"),
                        style = TextStyle(color = if (can_send || sending.value) Theme.colors.on_primary else Theme.colors.color_secondary,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    )
                }
            }
            result.value?.let { BasicText(it, style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp)) }
        }
    }
}
