package education.poly.tutor.home

import education.poly.tutor.chat.StarterNote
import education.poly.tutor.chat.StarterTask

/**
 * Assembles the starter row: tasks first, then follow-ups, then lessons,
 * capped at [cap]. [cap] defaults to [HomeStarter.cap].
 */
fun select_home_starters(
    tasks: List<StarterTask>,
    follow_ups: List<StarterNote>,
    lessons: List<StarterNote>,
    cap: Int = HomeStarter.cap,
): List<HomeStarter> {
    // Fair share across [tasks, follow-ups, lessons]: every non-empty group starts
    // with one slot, so no group is starved behind an earlier one.
    val shares = mutableListOf(
        if (tasks.isNotEmpty()) 1 else 0,
        if (follow_ups.isNotEmpty()) 1 else 0,
        if (lessons.isNotEmpty()) 1 else 0,
    )
    var total = shares.sum()
    // Over the cap: drop the slot of the last group that still holds one.
    while (total > cap) {
        // Later groups lose their slot first. With cap 1 and all groups non-empty, only tasks
        // remain.
        val tail = shares.indexOfLast { it > 0 }
        // No slots are left, which only happens when the cap is below zero.
        if (tail < 0) break
        shares[tail] = 0
        total--
    }
    // Under the cap: water-fill the leftovers evenly across groups with items still
    // unshown.
    var grew = true
    // Each round adds at most one slot per group still below its size. Example: cap 8 and sizes 1,
    // 5, 5 give shares 1, 4, 3.
    while (total < cap && grew) {
        grew = false
        for (i in shares.indices) {
            if (total >= cap) break
            val capacity = when (i) { 0 -> tasks.size; 1 -> follow_ups.size; else -> lessons.size }
            if (shares[i] < capacity) {
                shares[i]++
                total++
                grew = true
            }
        }
    }
    // Each group contributes its leading items, in the fixed order of tasks, follow-ups, then
    // lessons.
    return tasks.take(shares[0]).map(HomeStarter::Task) +
        follow_ups.take(shares[1]).map(HomeStarter::Note) +
        lessons.take(shares[2]).map(HomeStarter::Note)
}
