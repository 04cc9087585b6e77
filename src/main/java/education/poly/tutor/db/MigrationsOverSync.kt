package education.poly.tutor.db

import android.content.Context
import java.util.UUID

// Apply server `.sql` migrations on top of a freshly-replaced
// database file during an over-sync.
object MigrationsOverSync {

    // Error raised when applying a server migration fails with something other
    // than a tolerable already-applied duplicate.
    class SyncMigrationError(message: String) : Exception(message)

    // A pending migration to replay: `name` is the migration's filename and
    // `sql` is its content.
    data class PendingMigration(val name: String, val sql: String)

    fun strip_sql_ext(name: String): String {
        /**
         * "0003_add.sql" becomes "0003_add"; only a trailing ".sql" is removed.
         */
        return if (name.endsWith(".sql")) name.dropLast(4) else name
    }

    // Whether a migration failure is a tolerable "this schema change is already
    // present" error. A genuine SQL error (syntax, missing table) stays fatal.
    fun is_tolerable_replay_error(message: String): Boolean {
        // Case-insensitive substring match on the exception message text.
        val lower = message.lowercase()
        return lower.contains("duplicate column name") || lower.contains("already exists")
    }

    // Apply the pending migrations in ascending name order. Returns the names
    // applied, together with the count of tolerable already-applied statement
    // failures that were skipped.
    fun apply_pending(db: Database, pending: List<PendingMigration>): Pair<List<String>, Int> {
        val applied = mutableListOf<String>()
        var skipped = 0
        // Lexical name order, so "10_x.sql" runs before "9_x.sql".
        for (migration in pending.sortedBy { it.name }) {
            for (statement in SqlSplit.split_sql_statements(migration.sql)) {
                try {
                    // No transaction wraps these statements, so ones that ran before a fatal
                    // failure stay applied.
                    db.exec_raw(statement)
                } catch (e: Exception) {
                    // A missing message becomes empty text, which matches neither phrase and is
                    // fatal.
                    val message = e.message ?: ""
                    if (!is_tolerable_replay_error(message)) {
                        // Fail rather than silently skip a genuine schema failure.
                        throw SyncMigrationError(
                            "Applying server migration " + migration.name + " failed: " + message
                        )
                    }
                    // Counted per statement, so one migration can add several.
                    skipped += 1
                }
            }
            // Record the migration in the local `migrations` table so
            // `Migrations.run_needed` treats it as already applied.
            db.execute(
                "INSERT INTO migrations (id, name, run_on) VALUES (?, ?, ?)",
                listOf(UUID.randomUUID().toString().lowercase(), migration.name, iso_now())
            )
            // Listed even when some of its statements were skipped as tolerable.
            applied.add(migration.name)
        }
        return Pair(applied, skipped)
    }

    // The greater of this device's latest bundled migration and the latest
    // name in its local `migrations` table. The table is read best-effort; an
    // unreadable store falls back to the bundled value.
    fun effective_latest_migration(context: Context, db: Database): String {
        val bundled_max = Migrations.latest_migration_name(context)
        val local_max = try {
            db.query("SELECT name FROM migrations ORDER BY name DESC LIMIT 1")
                .firstOrNull()
                ?.get("name") as? String
        } catch (_: DbError) {
            null
        }
        // Without a readable local name the bundled value is returned, which may be the empty
        // string. When the stripped names are equal, the bundled name wins.
        if (local_max == null) return bundled_max
        // Compare without the `.sql` extension.
        return if (strip_sql_ext(local_max) > strip_sql_ext(bundled_max)) local_max else bundled_max
    }
}
