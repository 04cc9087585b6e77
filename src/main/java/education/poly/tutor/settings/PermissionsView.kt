/*
 * Renders a settings screen that lists the permissions the app asks for and offers a button to
 * open the system's details page for this app. A fixed header carrying the back callback sits
 * above a scrolling column. Each key in a local list becomes three translated lines in one shared
 * card. The button launches the app-details settings intent and ignores any failure to start it.
 */
package education.poly.tutor.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.press_button

/**
 * What permissions the app requests, what each is used for and when it is
 * requested, with a button that opens the system app settings to switch them off again.
 */
@Composable
fun PermissionsView(on_back: () -> Unit) {
    val ctx = LocalContext.current
    // Order here is display order. Each key is spliced into three translation keys, so adding a
    // permission means adding its three strings as well.
    val items = listOf("microphone", "camera", "photos", "network")

    // The outer column pads below the status bar and does not scroll, so the header stays put
    // while the content under it scrolls.
    Column(Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        SettingsHeader(I18n.t("permissions"), on_back)
        // Filling the remaining height and scrolling vertically lets the card and button run past
        // the screen on small devices.
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BasicText(I18n.t("permissions_intro"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp))

            // One card with a row per permission: name + what it's for + when it is requested.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Theme.colors.surface)
                    .padding(horizontal = 14.dp, vertical = 4.dp),
            ) {
                items.forEachIndexed { i, key ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // The key is resolved as name, purpose and trigger; for example "camera"
                        // yields "permission_camera", "permission_camera_purpose" and
                        // "permission_camera_trigger".
                        BasicText(I18n.t("permission_$key"),
                            style = TextStyle(color = Theme.colors.color, fontSize = 14.5.sp,
                                fontWeight = FontWeight.SemiBold))
                        BasicText(I18n.t("permission_${key}_purpose"),
                            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp))
                        BasicText(I18n.t("permission_${key}_trigger"),
                            style = TextStyle(color = Theme.colors.color_secondary.copy(alpha = 0.8f),
                                fontSize = 11.5.sp))
                    }
                    // A divider is drawn only between rows, never after the last one, so four
                    // items give three one-pixel-high dividers.
                    if (i < items.size - 1) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Theme.colors.border_color))
                    }
                }
            }

            // Keyed on the context, the same click lambda is reused across recompositions and is
            // rebuilt only if the context changes.
            val openSettings = remember(ctx) {
                {
                    // Starting the activity can throw, for example when no activity handles the
                    // app-details intent. Any exception is caught, so the press then simply does
                    // nothing.
                    try {
                        ctx.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + ctx.packageName)))
                    } catch (_: Exception) { /* no settings to open */ }
                }
            }
            // Clipping before the background gives the surface rounded corners, and the trailing
            // padding sits inside that background to set the button's height around its label.
            Box(modifier = Modifier.fillMaxWidth()
                .press_button(on_click = openSettings)
                .clip(RoundedCornerShape(12.dp))
                .background(Theme.colors.surface)
                .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(I18n.t("open_system_settings"),
                    style = TextStyle(color = Theme.colors.color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}
