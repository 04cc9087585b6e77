/*
 * Keeps at most one user's SQLite database open, in files/db with one file per user id, and
 * publishes whether it is open through is_open. open_for runs pending migrations before exposing
 * the database. Any failure while opening leaves db null and is_open false.
 */
package education.poly.tutor.db

import android.content.Context
import android.util.Log

import java.io.File

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UserDb {
    var db: Database? = null
        private set
    var user_id: String? = null
        private set

    private val _is_open = MutableStateFlow(false)
    val is_open: StateFlow<Boolean> = _is_open.asStateFlow()

    /**
     * With no collectors, emissions are dropped. When collectors fall more than 16 sets behind,
     * tryEmit returns false and the set is lost.
     */
    val tables_changed = MutableSharedFlow<Set<String>>(extraBufferCapacity = 16)

    fun open_for(context: Context, user_id: String) {
        // After a failed open, is_open is false, so a second call for the same user tries again.
        if (_is_open.value && this.user_id == user_id) return
        close()
        this.user_id = user_id
        val dir = File(context.filesDir, "db").apply { mkdirs() }
        val path = File(dir, "user-$user_id.sqlite3").path
        var opened: Database? = null
        try {
            opened = Database(path)
            // Migrations finish before db is assigned, so readers never see an unmigrated
            // database.
            val applied = Migrations.run_needed(context, opened)
            if (applied.isNotEmpty()) Log.i("UserDb", "applied migrations: ${applied.joinToString(", ")}")
            db = opened
            _is_open.value = true
        } catch (e: Exception) {
            Log.e("UserDb", "open failed: $e")
            opened?.close()
            db = null
            _is_open.value = false
        }
    }

    fun close() {
        db?.close()
        db = null
        _is_open.value = false
        user_id = null
    }

    fun notify_tables_changed(tables: Set<String>) {
        tables_changed.tryEmit(tables)
    }
}
