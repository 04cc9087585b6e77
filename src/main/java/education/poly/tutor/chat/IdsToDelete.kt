package education.poly.tutor.chat

/** Rows a delete of `target_id` must wipe.
 *
 *  - A non-user row deletes only itself.
 *  - A user row takes the target plus every row below it, up to (not
 *    including) the next user row.
 *
 *  Empty when the target isn't in the list.
 */
fun ids_to_delete(rows: List<ChatRow>, target_id: String): List<String> {
    val start = rows.indexOfFirst { it.id == target_id }
    if (start < 0) return emptyList()
    val target = rows[start]
    if (target.role != "user") return listOf(target.id)
    val ids = mutableListOf(target.id)
    // With rows [u1, a1, a2, u2], deleting u1 gives [u1, a1, a2]; with no later user row the scan
    // runs to the end.
    for (i in start + 1 until rows.size) {
        if (rows[i].role == "user") break
        ids.add(rows[i].id)
    }
    return ids
}
