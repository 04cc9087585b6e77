package education.poly.tutor.db

import android.content.Context
import java.io.IOException
import java.util.UUID

// Migration runner: read all applied migration names, then apply bundled
// migrations in sorted order that haven't been applied yet.
object Migrations {
    // Assets directory holding every bundled migration .sql file.
    private const val assets_dir = "migrations"

    // List the bundled migration files (sorted by name).
    fun bundled_files(context: Context): List<String> {
        // Lexical sort is the apply order, so "10_x.sql" runs before "9_x.sql".
        return (context.assets.list(assets_dir) ?: emptyArray())
            .filter { it.endsWith(".sql") }
            .sorted()
    }

    fun latest_migration_name(context: Context): String {
        // Empty string when no bundled .sql files exist.
        return bundled_files(context).lastOrNull() ?: ""
    }

    // Apply migrations inside the given database. Returns the names of
    // migrations applied this run.
    @Throws(IOException::class)
    fun run_needed(context: Context, db: Database): List<String> {
        val applied = try {
            db.query("SELECT name FROM migrations")
                .mapNotNull { it["name"] as? String }
                .toSet()
        } catch (_: DbError) {
            // A failing query counts as nothing applied, so every bundled file runs.
            emptySet<String>()
        }

        val needed = bundled_files(context).filter { file -> !applied.contains(file) }
        val done = mutableListOf<String>()
        for (file in needed) {
            val sql = context.assets.open("$assets_dir/$file")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // Each file gets its own transaction; files committed earlier stay applied if a later
            // one fails.
            db.begin_transaction()
            try {
                for (statement in SqlSplit.split_sql_statements(sql)) {
                    db.exec_raw(statement)
                }
                // Recorded inside the same transaction, so a file is marked applied only if all
                // its statements succeeded.
                db.execute(
                    "INSERT INTO migrations (id, name, run_on) VALUES (?, ?, ?)",
                    listOf(UUID.randomUUID().toString().lowercase(), file, iso_now())
                )
                db.commit_transaction()
                done.add(file)
            } catch (error: Exception) {
                // Roll back so a broken bundled migration isn't partially applied
                // (and so we don't log that it ran).
                db.rollback_transaction()
                // Rethrowing stops the loop, so later files do not run.
                throw error
            }
        }
        return done
    }
}
