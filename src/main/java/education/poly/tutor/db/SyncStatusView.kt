/*
 * Shows the sync status screen, built from the SyncEngine's state flows, and lets the user start a
 * sync or a full resync. The main composable collects six flows and derives a needs-attention flag
 * for the hero. It picks banners from the update-block outcome, the rejected-writes count and the
 * last error. A pending-changes count, held only on this screen, is filled by refresh_pending,
 * which sums dirty rows over every table listed in SyncEngine.sectors inside DbQueue. That count
 * is loaded once on entry and again each time is_syncing turns false, and it is also handed to the
 * sync and resync coroutines.
 */
package education.poly.tutor.db

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_button
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * The full-screen sync status page: state hero, status banners, a sync info
 * card, the full-width "Sync Now" button and the "Full Resync" text action.
 */
@Composable
fun SyncStatusView(sync: SyncEngine, on_back: () -> Unit) {
    // The scope belongs to this composition, so coroutines launched from the click handlers below
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each collectAsState recomposes the screen whenever its flow emits. Because these are
    // delegated locals, nullable ones cannot be smart-cast further down.
    val isSyncing by sync.is_syncing.collectAsState()
    val lastError by sync.last_error.collectAsState()
    val lastSyncedAt by sync.last_synced_at.collectAsState()
    val blockedByClientBehind by sync.blocked_by_client_behind.collectAsState()
    val updateBlock by sync.update_block.collectAsState()
    val rejectedWritesCount by sync.rejected_writes_count.collectAsState()

    // These two states live only in this screen and reset to 0 and false if it leaves and
    // re-enters composition. The engine does not supply them.
    val pendingCount = remember { mutableIntStateOf(0) }
    val resyncing = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition.
    LaunchedEffect(Unit) { refresh_pending(pendingCount) }
    // This restarts on every flip of isSyncing, but it queries only on the false side, so the
    // count is refreshed after each sync ends. On first composition with isSyncing false, both
    // effects run and the count is queried twice.
    LaunchedEffect(isSyncing) {
        if (!isSyncing) refresh_pending(pendingCount)
    }

    // The bar sits at the top, and the weighted scrolling column below it takes the rest of the
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Bar: back link (accent) and page title.
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            // Padding comes after clickable, so the 8dp padding is part of the touch target.
            BasicText(
                text = I18n.t("back"),
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(onClick = on_back)
                    .padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                text = I18n.t("sync"),
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = Theme.colors.color,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }

        // weight(1f) bounds this column to the space under the bar, which lets verticalScroll
        // scroll content such as a long error body or several banners.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Any one of the three signals is enough. For example, blocked false, no error and 2
            // rejected writes give true. StateHero still shows the syncing state first while a
            // sync runs.
            val needsAttention = blockedByClientBehind || lastError != null || rejectedWritesCount > 0
            StateHero(isSyncing = isSyncing, needsAttention = needsAttention)

            // Update-required gate: sync is blocked until the app is updated.
            // "Checking for updates" while the resolution is in flight, the
            // store link once a newer release is found, and a stranded message
            // when no update path is available.
            if (blockedByClientBehind) {
                // While blocked, a null updateBlock is treated as Resolving, so the "checking"
                // banner shows before any resolution arrives.
                val bannerState = updateBlock ?: UpdateResolution.Outcome.Resolving
                // Error shares the Resolving branch, so a failed lookup still reads as "checking
                // for updates" with the update-required body.
                when (bannerState) {
                    is UpdateResolution.Outcome.StoreUpdate -> UpdateBanner(
                        targetVersion = bannerState.target_version,
                        url = bannerState.url,
                    )
                    is UpdateResolution.Outcome.Stranded -> Banner(
                        icon = TutorIcons.shield_check,
                        tint = Theme.colors.primary,
                        title = I18n.t("update_stranded_title"),
                        body = I18n.t("update_stranded_explanation"),
                    )
                    is UpdateResolution.Outcome.Resolving, is UpdateResolution.Outcome.Error -> Banner(
                        icon = TutorIcons.sync_arrows,
                        tint = Color(0xFFFF9500),
                        title = I18n.t("checking_for_updates"),
                        body = I18n.t("sync_update_required_body"),
                    )
                }
            }
            // This is independent of the update gate. The count fills the "count" placeholder in
            // the title.
            if (rejectedWritesCount > 0) {
                Banner(
                    icon = TutorIcons.alert_circle,
                    tint = Color(0xFFE53935),
                    title = I18n.t("rejected_writes_notice", mapOf("count" to rejectedWritesCount.toString())),
                    body = I18n.t("rejected_writes_explainer"),
                )
            }
            // The error banner is hidden while the app is blocked as too old, leaving the update
            // banner as the only explanation. The !! is needed because the delegated lastError
            // cannot be smart-cast after the null check.
            if (lastError != null && !blockedByClientBehind) {
                Banner(
                    icon = TutorIcons.alert_circle,
                    tint = Color(0xFFE53935),
                    title = I18n.t("sync_failed_label"),
                    body = lastError!!,
                )
            }

            // Cloud-sync info card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Theme.colors.surface)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null timestamp shows "never synced". The relative label is computed at
                // recomposition, so it only moves forward when something else recomposes the
                // screen.
                InfoRow(
                    label = I18n.t("last_synced"),
                    value = lastSyncedAt?.let { relativeLabel(it) } ?: I18n.t("never_synced"),
                )
                // A 1dp divider between the two info rows.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Theme.colors.border_color))
                // Zero reads as "none" rather than "0 items". Any other value fills the "count"
                // placeholder of n_items.
                InfoRow(
                    label = I18n.t("pending_changes"),
                    value = if (pendingCount.intValue == 0) {
                        I18n.t("none_label")
                    } else {
                        I18n.t("n_items", mapOf("count" to pendingCount.intValue.toString()))
                    },
                )
            }

            // Full-width "Sync Now".
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Theme.colors.primary)
                    .press_button(!isSyncing) {
                        Haptics.tap()
                        // The pending count is refreshed after the sync returns, so the card
                        // matches what was just pushed.
                        scope.launch { syncAllThenRefreshPending(sync, pendingCount) }
                    }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the engine's is_syncing flow, not the tap itself, so it
                // changes only once the engine reports the sync.
                BasicText(
                    text = I18n.t(if (isSyncing) "sync_in_progress" else "sync_now"),
                    style = TextStyle(
                        color = Theme.colors.on_primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // "Full Resync" text action.
            BasicText(
                text = I18n.t(if (resyncing.value) "resyncing" else "full_resync"),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable(enabled = !isSyncing && !resyncing.value) {
                        // The clickable is enabled only when neither a sync nor a resync is
                        // running.
                        Haptics.tap()
                        // This is set before launching, so the label and the disabled state change
                        // on the next recomposition without waiting for is_syncing. This screen
                        // never clears the flag itself; the state object is passed to fullResync.
                        resyncing.value = true
                        scope.launch { fullResync(sync, pendingCount, resyncing) }
                    }
                    .padding(vertical = 8.dp),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp),
            )

            // Leaves room below the resync action at the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/// State hero: big icon + heading + one line of explanation.
@Composable
private fun StateHero(isSyncing: Boolean, needsAttention: Boolean) {
    // Branch order sets priority: syncing beats needs-attention, which beats all-synced. So a
    // failing sync in progress still shows the sync icon.
    val (icon, tint, label) = when {
        isSyncing -> Triple(TutorIcons.sync_arrows, Theme.colors.primary, I18n.t("sync_in_progress"))
        needsAttention -> Triple(TutorIcons.cloud_alert, Color(0xFFE53935), I18n.t("needs_attention"))
        else -> Triple(TutorIcons.cloud_done, Color(0xFF28A745), I18n.t("all_synced"))
    }
    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with a null description. The label text next to it carries the
        // meaning.
        Image(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            colorFilter = ColorFilter.tint(tint),
        )
        Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
            BasicText(
                text = label,
                style = TextStyle(color = Theme.colors.color, fontSize = 17.sp, fontWeight = FontWeight.Bold),
            )
            BasicText(
                text = I18n.t("sync_backup_blurb"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )
        }
    }
}

/**
 * Update-required banner with an optional button that opens the update URL
 * via ACTION_VIEW.
 */
@Composable
private fun UpdateBanner(targetVersion: String?, url: String?) {
    // The context is read during composition because composition locals cannot be read inside the
    // click lambda that starts the activity.
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFF9500).copy(alpha = 0.09f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            imageVector = TutorIcons.download,
            contentDescription = null,
            modifier = Modifier.size(18.dp).padding(top = 1.dp),
            colorFilter = ColorFilter.tint(Color(0xFFFF9500)),
        )
        // weight(1f) gives the text the remaining width, keeping the optional button at the end of
        // the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            // With a target version the title becomes the localized text followed by " — " and the
            // version. With null it is the localized text alone.
            BasicText(
                text = I18n.t("nudge_update_required") + if (targetVersion != null) " — $targetVersion" else "",
                style = TextStyle(color = Theme.colors.color, fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
            )
            BasicText(
                text = I18n.t("sync_update_required_body"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )
        }
        // The button appears only when there is a URL. Without one, the banner only explains why
        // sync is blocked.
        if (url != null) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Theme.colors.primary)
                    .clickable {
                        // ACTION_VIEW with the parsed URI hands the link to whichever installed
                        // app handles it.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                        )
                    }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) {
                BasicText(
                    text = I18n.t("nudge_update_now"),
                    style = TextStyle(color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

/** A tinted banner with an icon, a title and a body line. */
@Composable
private fun Banner(icon: ImageVector, tint: Color, title: String, body: String) {
    // The background is the icon tint at 9% alpha, so each banner's colour follows the tint passed
    // by the caller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.09f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp).padding(top = 1.dp),
            colorFilter = ColorFilter.tint(tint),
        )
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            BasicText(
                text = title,
                style = TextStyle(color = Theme.colors.color, fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
            )
            BasicText(
                text = body,
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )
        }
    }
}

/** A label/value info row. */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label fills the row and pushes the value to the right edge.
        BasicText(
            text = label,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.5.sp),
        )
        BasicText(
            text = value,
            style = TextStyle(color = Theme.colors.color, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Turns the time since the given instant into a coarse localized phrase. Each unit uses integer
 * division, which rounds down.
 */
private fun relativeLabel(date: Instant): String {
    // A future timestamp gives a negative difference and falls into the "just now" branch.
    val seconds = (Instant.now().epochSecond - date.epochSecond).toInt()
    return when {
        // Examples: 125 s gives 2 minutes, 7300 s gives 2 hours, and 90000 s gives 1 day.
        seconds < 60 -> I18n.t("just_now")
        seconds < 3600 -> I18n.t("n_minutes_ago", mapOf("count" to (seconds / 60).toString()))
        seconds < 86400 -> I18n.t("n_hours_ago", mapOf("count" to (seconds / 3600).toString()))
        else -> I18n.t("n_days_ago", mapOf("count" to (seconds / 86400).toString()))
    }
}

// Pending-changes count: count dirty rows across every synced table,
// run on the DB queue.
suspend fun refresh_pending(pendingCount: MutableIntState) {
    // With no open database it returns early and leaves the count at its previous value.
    val db = UserDb.db ?: return
    // Flattens the table lists of all sectors. A table named in two sectors is queried and counted
    // twice.
    val tables = SyncEngine.sectors.flatMap { it.second }
    // The whole loop runs inside a single DbQueue.run call. The total is written to the state only
    // after that call returns.
    pendingCount.intValue = DbQueue.run {
        var total = 0
        for (table in tables) {
            // The table name is interpolated and double-quoted as an SQL identifier, since
            // identifiers cannot be bound as parameters.
            val rows = db.query("SELECT COUNT(*) AS n FROM \"$table\" WHERE dirty = 1")
            // A missing row, or a value that is not a Long, counts as 0. For example, tables with
            // 2, 0 and 5 dirty rows give 7.
            total += (rows.firstOrNull()?.get("n") as? Long ?: 0L).toInt()
        }
        total
    }
}
