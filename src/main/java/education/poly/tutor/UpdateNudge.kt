package education.poly.tutor

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.components.TutorIcons

/**
 * In-app update nudge for the Tutor native dev install.
 *
 * The app reads the public `latest.json` beside the APK and, if the served build
 * is newer than the one running, offers an in-app "Update available" card that
 * routes to the install page. It is a NUDGE that points at the already-published
 * latest, NOT an installer.
 */
object UpdateNudge {

    // The install page a nudge lands on.
    val install_url: String
        get() = "https://tutor.example/files/android/tutor-native/install.html"

    // Persist the acknowledged build so a dismissed nudge stays dismissed for the
    // SAME available build and reappears for a different one.
    private const val prefs_name = "tutor_update_nudge"
    private const val dismissed_key = "dismissed_build"

    private val available_build_state = MutableStateFlow<Int?>(null)

    /** Latest-available build newer than the running build, or null to show nothing. */
    val available_build = available_build_state.asStateFlow()

    sealed class CheckOutcome {
        object NotApplicable : CheckOutcome()

        object Unreachable : CheckOutcome()

        data class Checked(val latest: Int) : CheckOutcome()
    }

    private val last_check_state = MutableStateFlow<CheckOutcome?>(null)

    /** The most recent check outcome. */
    val last_check = last_check_state.asStateFlow()

    suspend fun check(context: Context) {
        if (!DeviceInfo.is_dev_install) {
            last_check_state.value = CheckOutcome.NotApplicable
            return
        }
        // The running build's version code.
        val current_build = BuildConfig.VERSION_CODE
        val latest = fetch_latest_build()
        val outcome =
            if (latest == null) {
                CheckOutcome.Unreachable
            } else {
                CheckOutcome.Checked(latest)
            }
        last_check_state.value = outcome
        // Fire-and-forget visibility into checks that did and did not reach the endpoint.
        report_check(latest != null, latest, current_build)
        // An unreachable endpoint stays SILENT to the user, never a false "update available".
        if (latest == null) return
        val dismissed =
            context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
                .getInt(dismissed_key, 0)
        available_build_state.value = decide(latest, current_build, dismissed)
    }

    // Pure decision logic (unit-testable): surface ONLY a strictly-newer build and
    // only one the user has not dismissed.
    fun decide(latest: Int, current: Int, dismissed: Int): Int? =
        if (latest > current && latest != dismissed) {
            latest
        } else {
            null
        }

    /** Returns the endpoint's latest build_number, or null when the check could not complete. */
    private suspend fun fetch_latest_build(): Int? =
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url("https://tutor.example/files/android/tutor-native/latest.json")
                    .header("Cache-Control", "no-cache")
                    .build()
            // Bounded timeout: an unreachable route must fail fast into the SILENT path.
            val short_timeout_client =
                Http.client.newBuilder()
                    .callTimeout(10L, TimeUnit.SECONDS)
                    .build()
            // Null = UNREACHABLE: SILENT, never a false claim.
            runCatching {
                short_timeout_client.newCall(request).execute().use {
                    // A non-2xx response, an absent body or a missing build_number all fall into
                    // the null, unreachable path.
                    if (!it.isSuccessful) return@use null
                    // Malformed JSON or a non-integer build_number throws, and runCatching turns
                    // that into null as well.
                    val json = JSONObject(it.body?.string() ?: return@use null)
                    if (json.has("build_number")) json.getInt("build_number") else null
                }
            }.getOrNull()
        }

    // Report only the first update check per process.
    private var check_reported = false

    private fun report_check(reachable: Boolean, latest: Int?, current: Int) {
        // Only the first check is reported, even when it was unreachable; later checks in this
        // process send nothing.
        if (check_reported) return
        check_reported = true
        Telemetry.track(
            "update_check",
            context = mapOf("reachable" to reachable, "latest" to latest, "current" to current),
        )
    }

    /** Dismiss the current nudge; it will not reappear for this build. */
    fun dismiss(context: Context) {
        // Persists whatever build is showing, including a seeded one, so a different later build
        // still reappears.
        val build = available_build_state.value
        if (build != null) {
            context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
                .edit().putInt(dismissed_key, build).apply()
        }
        // Cleared even when nothing was showing.
        available_build_state.value = null
    }

    /**
     * Verification seam for UI tests: renders the nudge deterministically,
     * bypassing the network poll.
     */
    fun seed_fixture(build: Int) {
        // Skips decide, so the dismissed build and the running build are not consulted.
        available_build_state.value = build
    }
}

// Non-blocking update nudge. Observes [UpdateNudge.available_build]; when it is
// non-null, shows one slim dismissible banner with an "update now" action.
@Composable
fun UpdateNudgeBanner() {
  // Nothing is shown while no newer build is available.
  val build = UpdateNudge.available_build.collectAsState().value ?: return
  // The context is read during composition because the click lambdas can't read composition
  // locals. It is only read when a build is available.
  val ctx = LocalContext.current
  // A slim banner: info + one action, never blocking.
  Row(
    Modifier
      .padding(horizontal = 16.dp)
      .fillMaxWidth()
      .clip(RoundedCornerShape(14.dp))
      .background(Theme.colors.surface)
      .border(1.dp, Theme.colors.primary.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
      .padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // The null content description leaves this icon out of accessibility output.
    Image(TutorIcons.sparkles, null, Modifier.size(18.dp),
      colorFilter = ColorFilter.tint(Theme.colors.primary))
    // weight(1f) gives the text all the width left over, so the action pill and close icon keep
    // their natural size.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
      BasicText(
        I18n.t("nudge_update_available"),
        style = TextStyle(Theme.colors.color, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
      )
      // The body is capped at two lines with an ellipsis so the banner stays slim.
      BasicText(
        I18n.t("nudge_recommended_body"),
        style = TextStyle(Theme.colors.color_secondary, fontSize = 11.5.sp),
        maxLines = 2, overflow = TextOverflow.Ellipsis,
      )
    }
    // Clip comes before clickable so the ripple stays inside the pill. Padding comes after
    // clickable so the 12dp/7dp padding is part of the tap target.
    Box(
      Modifier.clip(CircleShape).background(Theme.colors.primary)
        .clickable {
          // Open the install URL.
          ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(UpdateNudge.install_url)),
          )
        }
        .padding(horizontal = 12.dp, vertical = 7.dp)
        .testTag("nudge_update_now"),
      contentAlignment = Alignment.TopStart,
    ) {
      BasicText(
        I18n.t("nudge_update_now"),
        style = TextStyle(Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold),
      )
    }
    // Padding after clickable widens the tap target from 15dp to 23dp (4dp on each side), and the
    // clip keeps the ripple circular. The haptic tap fires before dismiss is called.
    Image(
      TutorIcons.xmark,
      I18n.t("dismiss"),
      Modifier
        .clip(CircleShape)
        .clickable { Haptics.tap(); UpdateNudge.dismiss(ctx) }
        .padding(4.dp)
        .size(15.dp)
        .testTag("nudge_dismiss"),
      colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
    )
  }
}
