/*
 * Renders the About screen: a header with a back action, then a scrollable, centered column. The
 * column shows the brand name from the current region config, tappable terms and privacy links, a
 * region-dependent block of legal and contact lines, and a version line. Every tappable entry goes
 * through openUrl, which hands the string to the system as a view intent and ignores any failure.
 */
package education.poly.tutor.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.I18n
import education.poly.tutor.Region
import education.poly.tutor.RegionConfig
import education.poly.tutor.Theme
import education.poly.tutor.press_button

/**
 * on_back is passed straight to SettingsHeader; apart from the scroll position, this view keeps no
 * state of its own.
 */
@Composable fun AboutView(on_back: () -> Unit) {
    // The context is captured during composition because the press_button lambdas run later,
    // outside composable scope, where LocalContext cannot be read.
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding(), Arrangement.Top, Alignment.Start) {
        SettingsHeader(I18n.t("about_us"), on_back)
        // verticalScroll lets the content extend past the screen height on small devices, and the
        // 40dp bottom padding keeps the last line away from the edge.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 40.dp), Arrangement.spacedBy(14.dp), Alignment.CenterHorizontally) {
            BasicText(RegionConfig.current.brand_name, Modifier.padding(top = 18.dp), TextStyle(Theme.colors.color, 19.sp, FontWeight.Bold))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The terms and privacy URLs are read from RegionConfig.current when the user
                // taps, not when the screen is composed.
                Box(Modifier.press_button { openUrl(ctx, RegionConfig.current.terms_url) }) { BasicText(I18n.t("terms_of_service"), style = TextStyle(Theme.colors.primary, 14.sp)) }
                BasicText("·", style = TextStyle(Theme.colors.color_secondary, 14.sp))
                Box(Modifier.press_button { openUrl(ctx, RegionConfig.current.privacy_url) }) { BasicText(I18n.t("privacy_policy"), style = TextStyle(Theme.colors.primary, 14.sp)) }
            }
            // Only the china region gets the multi-line block below; every other region gets a
            // single line.
            if (Region.current == Region.china) {
                Column(Modifier.padding(top = 10.dp), Arrangement.spacedBy(7.dp), Alignment.CenterHorizontally) {
                    BasicText("\u793A\u4F8B\u5DE5\u4F5C\u5BA4", style = TextStyle(Theme.colors.color_secondary, 12.5.sp))
                    // Because ACTION_VIEW is used, a tel: URI opens the dialer with the number
                    // filled in rather than placing a call.
                    Box(Modifier.press_button { openUrl(ctx, "tel:13800000000") }) { BasicText("\u5BA2\u670D\u7535\u8BDD\uFF1A13800000000", style = TextStyle(Theme.colors.primary, 12.5.sp)) }
                    Box(Modifier.press_button { openUrl(ctx, "https://beian.miit.gov.cn/") }) { BasicText("\u6EC7ICP\u59070000000000\u53F7-1", style = TextStyle(Theme.colors.primary, 12.5.sp)) }
                    Box(Modifier.press_button { openUrl(ctx, "https://beian.mps.gov.cn/#/query/webSearch?code=00000000000000") }) { BasicText("\u6EC7\u516C\u7F51\u5B89\u590700000000000000\u53F7", style = TextStyle(Theme.colors.primary, 12.5.sp)) }
                    BasicText("\u672C\u5E94\u7528AI\u529F\u80FD\u7531\u901A\u4E49\u5343\u95EE\u5927\u6A21\u578B\u63D0\u4F9B", style = TextStyle(Theme.colors.color_secondary, 12.sp))
                    BasicText("\uFF08\u8FBE\u6469\u9662\u4EA4\u4E92\u5F0F\u591A\u80FD\u578B\u5408\u6210\u7B97\u6CD5 \u00B7 \u5907\u6848\u53F7\uFF1A\u7F51\u4FE1\u7B97\u5907330110507206401230035\u53F7\uFF09", Modifier.fillMaxWidth(), TextStyle(Theme.colors.color_secondary, 12.sp, textAlign = TextAlign.Center))
                }
            } else {
                BasicText("Northwind Apps Inc.", Modifier.padding(top = 10.dp), TextStyle(Theme.colors.color_secondary, 12.5.sp))
            }
            // The version name and code are literals here and are not read from the package, so
            // they change only when this line is edited.
            BasicText("${I18n.t("version_label")} 1.3.0 (1030003)", Modifier.padding(top = 6.dp), TextStyle(Theme.colors.color_secondary, 12.sp))
        }
    }
}

/**
 * Any exception from startActivity, such as no activity being able to handle the URI, is
 * swallowed, so a tap does nothing instead of crashing the screen.
 */
private fun openUrl(ctx: Context, url: String) {
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
}
