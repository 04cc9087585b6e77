/*
 * Sorts chat timestamps into date buckets relative to now, groups items by those buckets and
 * formats the buckets as labels. Each function overwrites the Calendar it is given, so that
 * calendar's time zone and first day of week shape the results. parse_chat_timestamp supplies the
 * epoch milliseconds the others take.
 */
package education.poly.tutor.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Leaves the calendar at local midnight of time_ms, in the calendar's own time zone, and returns
 * that instant.
 */
private fun start_of_day(time_ms: Long, calendar: Calendar): Long {
    calendar.timeInMillis = time_ms
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

private fun same_day(a_ms: Long, b_ms: Long, calendar: Calendar): Boolean {
    return start_of_day(a_ms, calendar) == start_of_day(b_ms, calendar)
}

/**
 * Checks run from narrowest to widest. For example, with now on Wed 10 Jul, 8 Jul gives Weekday, 2
 * Jul gives Week, and 20 Jun gives Month(year, 6).
 */
fun chat_date_bucket(date_ms: Long, now_ms: Long, calendar: Calendar): ChatDateBucket {
    if (same_day(date_ms, now_ms, calendar)) {
        return ChatDateBucket.Today
    }

    calendar.timeInMillis = now_ms
    calendar.add(Calendar.DATE, -1)
    // The value of calendar.timeInMillis is passed as an argument before same_day overwrites the
    // calendar.
    if (same_day(date_ms, calendar.timeInMillis, calendar)) {
        return ChatDateBucket.Yesterday
    }

    val day_start = start_of_day(date_ms, calendar)
    calendar.timeInMillis = start_of_day(now_ms, calendar)
    // Going six days back from today's midnight gives a seven-day window that includes today, and
    // the date_ms <= now_ms check keeps future dates out.
    calendar.add(Calendar.DATE, -6)
    val recent_week_start = calendar.timeInMillis
    if (day_start >= recent_week_start && date_ms <= now_ms) {
        return ChatDateBucket.Weekday(day_start_ms = day_start)
    }

    calendar.timeInMillis = now_ms
    val now_year = calendar.get(Calendar.YEAR)
    val now_month = calendar.get(Calendar.MONTH)
    calendar.timeInMillis = date_ms
    val date_year = calendar.get(Calendar.YEAR)
    val date_month = calendar.get(Calendar.MONTH)

    val same_month = now_year == date_year && now_month == date_month
    if (same_month) {
        calendar.timeInMillis = start_of_day(date_ms, calendar)
        // Setting DAY_OF_WEEK can land after date_ms, so the step back keeps the start on or
        // before it. With Monday first, Thu 4 Jul gives 1 Jul to 8 Jul with the end exclusive.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        if (calendar.timeInMillis > date_ms) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1)
        }
        val start = calendar.timeInMillis
        calendar.add(Calendar.WEEK_OF_YEAR, 1)
        return ChatDateBucket.Week(start_ms = start, end_ms = calendar.timeInMillis)
    }

    // Calendar.MONTH is zero-based, so the bucket stores the month one-based.
    return ChatDateBucket.Month(
        year = date_year,
        month = date_month + 1,
    )
}

fun <Item> group_by_date_bucket(
    items: List<Item>,
    date_of: (Item) -> Long,
    now_ms: Long,
    calendar: Calendar,
): List<Pair<ChatDateBucket, List<Item>>> {
    // Groups stay in the order their bucket first appears, and items keep input order. Equal
    // buckets, such as two times on the same recent day, share one group.
    val grouped_items = mutableListOf<Pair<ChatDateBucket, MutableList<Item>>>()
    val slot_by_bucket = mutableMapOf<ChatDateBucket, Int>()
    for (item in items) {
        val bucket = chat_date_bucket(date_of(item), now_ms, calendar)
        val slot = slot_by_bucket[bucket]
        if (slot != null) {
            grouped_items[slot].second.add(item)
        } else {
            slot_by_bucket[bucket] = grouped_items.size
            grouped_items += (bucket to mutableListOf(item))
        }
    }
    return grouped_items.map { (bucket, grouped) -> bucket to grouped.toList() }
}

fun chat_date_bucket_label(
    bucket: ChatDateBucket,
    now_ms: Long,
    calendar: Calendar,
    locale: Locale,
    today: String,
    yesterday: String,
): String {
    return when (bucket) {
        ChatDateBucket.Today -> today
        ChatDateBucket.Yesterday -> yesterday
        is ChatDateBucket.Weekday -> SimpleDateFormat("EEEE", locale).apply {
            timeZone = calendar.timeZone
        }.format(Date(bucket.day_start_ms))
        is ChatDateBucket.Week -> {
            // end_ms is exclusive, so subtracting one shows the last day inside the week.
            val pattern = if (locale.language == "zh") "M月d日" else "M/d"
            val fmt = SimpleDateFormat(pattern, locale).apply { timeZone = calendar.timeZone }
            "${fmt.format(Date(bucket.start_ms))} – ${fmt.format(Date(bucket.end_ms - 1))}"
        }
        is ChatDateBucket.Month -> {
            calendar.timeInMillis = now_ms
            val same_year = bucket.year == calendar.get(Calendar.YEAR)
            val pattern = if (locale.language == "zh") {
                if (same_year) "M月" else "yyyy年M月"
            } else if (same_year) "MMMM" else "MMMM yyyy"
            // After clear, set yields midnight on the first of the month in the calendar's zone.
            calendar.clear()
            calendar.set(bucket.year, bucket.month - 1, 1)
            SimpleDateFormat(pattern, locale).apply {
                timeZone = calendar.timeZone
            }.format(Date(calendar.timeInMillis))
        }
    }
}

/**
 * The millisecond form is tried first. Only strings ending in a literal Z parse, and they are read
 * as UTC. The result is null when neither pattern fits.
 */
fun parse_chat_timestamp(iso: String): Long? {
    for (pattern in listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
    )) {
        try {
            return SimpleDateFormat(pattern, Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(iso)
                ?.time
        } catch (e: Exception) {
            continue
        }
    }
    return null
}
