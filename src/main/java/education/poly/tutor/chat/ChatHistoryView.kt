/*
 * Renders the chat history screen. All chats are loaded into one state list, which is reloaded
 * whenever UserDb signals table changes. The list is grouped into dated sections and shown in a
 * lazy list, where a swipe reveals a delete action that must be confirmed in a dialog. Each row
 * shows the title or a snippet, plus an optional thumbnail taken from an attached image or a
 * starter task slug. grouped_chat_sections labels each section in the current UI language.
 */
package education.poly.tutor.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.R
import education.poly.tutor.Theme
import education.poly.tutor.bar.Icon
import education.poly.tutor.chat.ChatStore.RecentChat
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.UserDb
import education.poly.tutor.home.ArtView
import education.poly.tutor.home.art_spec
import education.poly.tutor.press_button
import java.util.Calendar

@Composable
fun ChatHistoryView(shell: ChatShellModel, open_chat: (String) -> Unit, on_back: () -> Unit) {
    val ctx = LocalContext.current
    // Kept as a MutableState object, not only a delegate, so load_chat_history and
    // ChatHistoryCollector can write to it from coroutines; the delegate below reads and writes
    // this same state.
    val chatsState = remember { mutableStateOf<List<RecentChat>>(emptyList()) }
    var chats by chatsState
    // A non-null value means the delete confirmation dialog is showing for that chat; dismiss,
    // cancel and confirm all set it back to null.
    var deleteTarget by remember { mutableStateOf<RecentChat?>(null) }
    // Keyed on Unit, so the initial load runs once each time the view enters composition; later
    // refreshes come from the collector below.
    LaunchedEffect(Unit) {
        load_chat_history(ctx, chatsState)
    }
    // Reloads on chat table changes for as long as this view is composed; the collector is
    // cancelled when it leaves composition.
    LaunchedEffect(Unit) {
        UserDb.tables_changed.collect(ChatHistoryCollector(ctx, chatsState))
    }
    // Recomputed on every recomposition from the current list, and it reads the clock each time,
    // so section labels follow the time of the last recomposition.
    val rows = grouped_chat_sections(chats)
    Column(Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            BasicText(
                I18n.t("back"),
                Modifier.align(Alignment.CenterStart).clickable { on_back() }.padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                I18n.t("chats"),
                Modifier.align(Alignment.Center),
                style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
        }
        // The initial list is empty, so this empty state also shows until the first load finishes.
        if (chats.isEmpty()) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(TutorIcons.bubbles, 30.dp, Theme.colors.color_secondary)
                BasicText(
                    I18n.t("hold_mic_first_chat"),
                    Modifier.padding(top = 6.dp),
                    style = TextStyle(color = Theme.colors.color_secondary,
                        fontSize = 14.sp),
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                for ((label, sectionChats) in rows) {
                    // Header keys get the "h:" prefix so they cannot clash with chat ids, which
                    // key the chat rows. LazyColumn needs every key to be distinct.
                    item(key = "h:" + label) {
                        ChatDateHeader(label, Modifier.padding(horizontal = 12.dp))
                    }
                    // Keying rows by chat id keeps each row's swipe state with its chat when the
                    // rows around it change after a deletion.
                    items(sectionChats.size, key = { i -> sectionChats[i].id }) { i ->
                        val chat = sectionChats[i]
                        Box(Modifier.padding(horizontal = 12.dp)) {
                            // The only reveal action does not delete. It only marks the chat,
                            // which opens the confirmation dialog.
                            SwipeRow(reveal_actions = listOf(
                                SwipeRowAction(TutorIcons.trash, Color.Red, "delete_chat",
                                    { deleteTarget = chat }),
                            )) {
                                RecentChatRow(chat, on_tap = {
                                    Haptics.tap()
                                    open_chat(chat.id)
                                })
                            }
                        }
                    }
                }
                // A trailing item placed after all sections.
                item(content = ChatHistoryItems.bottom_spacer)
            }
        }
    }
    // Copied into a local val so the lambdas below see a stable non-null chat even after
    // deleteTarget is cleared.
    val chat = deleteTarget
    if (chat != null) {
        Dialog(onDismissRequest = { deleteTarget = null }) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Theme.colors.surface)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                BasicText(
                    I18n.t("delete_chat_confirm"),
                    style = TextStyle(color = Theme.colors.color, fontSize = 15.sp),
                )
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.press_button(on_click = { deleteTarget = null }).padding(8.dp)) {
                        BasicText(
                            I18n.t("cancel"),
                            style = TextStyle(color = Theme.colors.color_secondary,
                                fontSize = 15.sp),
                        )
                    }
                    // Order matters here. Clearing the target closes the dialog. Filtering the
                    // local list removes the row at once, without waiting for a reload. Only then
                    // is ChatDeletion asked to delete, and the table-change collector may reload
                    // the list after that.
                    Box(Modifier.press_button(on_click = {
                        deleteTarget = null
                        Haptics.tap()
                        chats = chats.filterNot { row -> row.id == chat.id }
                        ChatDeletion.delete(ctx, chat.id, shell)
                    }).padding(8.dp)) {
                        BasicText(
                            I18n.t("delete"),
                            style = TextStyle(color = Color.Red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }
}

/** Loads every chat, newest first, into [chats]. */
suspend fun load_chat_history(context: Context, chats: MutableState<List<RecentChat>>) {
    // Replaces the whole list in one assignment, so the UI never sees a half-filled list.
    chats.value = AppServices.shared(context).chats.all_chats()
}

@Composable
fun ChatDateHeader(label: String, modifier: Modifier = Modifier) {
    BasicText(
        label,
        modifier.padding(top = 6.dp, bottom = 2.dp),
        style = TextStyle(color = Theme.colors.color_secondary,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
    )
}

@Composable
fun RecentChatRow(chat: RecentChat, on_long_press: (() -> Unit)? = null, on_tap: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().press_button(on_long_press = on_long_press, on_click = on_tap)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            val topic = chat.title
            // If there is a title, it is shown bold with at most one line of snippet under it.
            // Otherwise the snippet, or the localized "chat" text when there is no snippet, takes
            // up to two lines.
            if (topic != null) {
                BasicText(
                    topic,
                    style = TextStyle(color = Theme.colors.color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
                chat.snippet?.let { snippet ->
                    BasicText(
                        snippet,
                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            } else {
                BasicText(
                    chat.snippet ?: I18n.t("chat"),
                    style = TextStyle(color = Theme.colors.color, fontSize = 15.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // An attached image takes precedence over a starter task slug. When there is neither, the
        // row has no thumbnail.
        if (chat.image_path != null) {
            Box(Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))) {
                ChatImageThumb(chat.image_path, Modifier.fillMaxSize())
            }
        } else if (chat.task_slug != null) {
            Box(Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))) {
                StarterThumb(chat.task_slug, chat.created_at)
            }
        }
    }
}

@Composable
private fun StarterThumb(slug: String, createdAt: String) {
    // Only this slug picks artwork by time of day. Every other slug goes through StarterArtImage
    // with an ArtView built from art_spec(slug) as its content.
    if (slug == "tell_me_about_your_day") {
        // Artwork for the period of the day in which the chat was created.
        val hour = local_hour(createdAt)
        // An unparseable created_at falls back to hour 12. For example, "not a date" gives null,
        // so period_for_hour(12) is used.
        val p = StarterTask.period_for_hour(hour ?: 12)
        // Any period other than "morning" or "midday", including values not listed here, gets the
        // evening artwork.
        val res = when (p) {
            "morning" -> R.drawable.day_morning
            "midday" -> R.drawable.day_midday
            else -> R.drawable.day_evening
        }
        androidx.compose.foundation.Image(
            androidx.compose.ui.res.painterResource(res), null,
            Modifier.fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    } else {
        StarterArtImage(slug, Modifier.fillMaxSize()) {
            ArtView(art_spec(slug), Modifier.fillMaxSize())
        }
    }
}

// The device's local hour of an ISO-8601 instant; null when unparseable.
private fun local_hour(iso: String): Int? {
    // The instant is converted to the device's current zone, so 09:30Z read in a UTC+2 zone gives
    // 11. Any parse failure is caught and turned into null.
    return try {
        java.time.Instant.parse(iso)
            .atZone(java.time.ZoneId.systemDefault()).hour
    } catch (_: Exception) {
        null
    }
}

// The UI language as a Java locale.
fun ui_locale(): java.util.Locale = when (I18n.locale) {
    "zh-CN" -> java.util.Locale.SIMPLIFIED_CHINESE
    "zh-TW" -> java.util.Locale.TRADITIONAL_CHINESE
    else -> java.util.Locale.US
}

/**
 * Buckets chats by updated_at and pairs each bucket with a localized label. A timestamp that
 * cannot be parsed counts as 0L, the epoch, so its chat still appears instead of being dropped.
 */
fun grouped_chat_sections(chats: List<RecentChat>): List<Pair<String, List<RecentChat>>> {
    val locale = ui_locale()
    // Captured once, so every chat is bucketed and labelled against the same moment.
    val now = System.currentTimeMillis()
    // This Calendar, in the default zone, is the reference for grouping. Labelling gets its own
    // fresh instance for each bucket, so neither step can change the other's calendar.
    val reference = Calendar.getInstance()
    return group_by_date_bucket(
        chats,
        { parse_chat_timestamp(it.updated_at) ?: 0L },
        now,
        reference,
    ).map { (bucket, items) ->
        chat_date_bucket_label(bucket, now, Calendar.getInstance(), locale, I18n.t("today"), I18n.t("yesterday")) to items
    }
}
