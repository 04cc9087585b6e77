package education.poly.tutor.db

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase

// Database wrapper over Android's SQLiteDatabase.
//
// Queries return fully read lists of rows; each row is a LinkedHashMap
// keyed by column name, in column order.
class Database(val path: String, read_only: Boolean = false) {
    private val db: SQLiteDatabase = SQLiteDatabase.openDatabase(
        path,
        null,
        if (read_only) SQLiteDatabase.OPEN_READONLY else SQLiteDatabase.CREATE_IF_NECESSARY,
    )

    init {
        if (!read_only) {
            // These run on every writable open, because foreign_keys applies per connection.
            // Read-only opens skip both.
            exec_raw("PRAGMA journal_mode = WAL")
            exec_raw("PRAGMA foreign_keys = ON")
        }
    }

    fun close() {
        db.close()
    }

    // Runs a statement without parameters. Plain statements go straight
    // through execSQL; PRAGMAs go through rawQuery and the first row is
    // read so the statement actually runs.
    fun exec_raw(sql: String) {
        try {
            val trimmed = sql.trimStart()
            if (trimmed.startsWith("PRAGMA", ignoreCase = true)) {
                // Reading the first row is what steps the statement; a cursor that is never read
                // would run nothing.
                db.rawQuery(sql, null).use { cursor ->
                    cursor.moveToFirst()
                }
            } else {
                db.execSQL(sql)
            }
        } catch (err: Exception) {
            throw DbError(err.message ?: "exec failed", err)
        }
    }

    // Runs a single statement with bound parameters. Use this for every
    // INSERT/UPDATE/DELETE so untrusted input never touches the SQL text.
    // Parameters accept String, Long, Int, Double, Float, Boolean, null and
    // ByteArray.
    fun execute(sql: String, params: List<Any?> = emptyList()) {
        try {
            // Int becomes Long and Float becomes Double, and a Boolean is stored as 1 or 0. Any
            // other type fails before the SQL runs.
            val normalized = params.map(::normalize_param).toTypedArray()
            db.execSQL(sql, normalized)
        } catch (err: Exception) {
            throw DbError("${err.message} — SQL: ${sql.take(200)}", err)
        }
    }

    // Runs a SELECT and returns every row. BLOB columns come back as
    // ByteArray.
    fun query(sql: String, params: List<Any?> = emptyList()): List<Map<String, Any?>> {
        // Parameters are bound through a cursor factory so they keep their
        // types instead of being passed as strings.
        try {
            // The factory binds every parameter by position. SQLite slots are 1-based, so
            // params[0] fills slot 1.
            val factory = SQLiteDatabase.CursorFactory { _, masterQuery, editTable, query ->
                for ((index, value) in params.withIndex()) {
                    val slot = index + 1
                    when (value) {
                        null -> query.bindNull(slot)
                        is String -> query.bindString(slot, value)
                        is Int -> query.bindLong(slot, value.toLong())
                        is Long -> query.bindLong(slot, value)
                        is Double -> query.bindDouble(slot, value)
                        is Float -> query.bindDouble(slot, value.toDouble())
                        is Boolean -> query.bindLong(slot, if (value) 1L else 0L)
                        is ByteArray -> query.bindBlob(slot, value)
                        else -> throw DbError(
                            "unbindable parameter type ${value.javaClass} at index $slot"
                        )
                    }
                }
                SQLiteCursor(masterQuery, editTable, query)
            }

            val out: MutableList<Map<String, Any?>> = ArrayList()
            // Selection args stay empty because the factory has already bound the values; passing
            // them here would bind them again as strings.
            db.rawQueryWithFactory(factory, sql, emptyArray(), "").use { cursor ->
                val names = cursor.columnNames
                while (cursor.moveToNext()) {
                    val row = LinkedHashMap<String, Any?>()
                    for (i in names.indices) {
                        val column = names[i]
                        // The type is checked per cell, not per column, so one column can return
                        // Long in one row and String in another. Booleans come back as 0L or 1L.
                        row[column] = when (cursor.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                            Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                            else -> null
                        }
                    }
                    out.add(row)
                }
            }
            return out
        } catch (err: Exception) {
            // DbError from the binder passes through as-is instead of being wrapped twice.
            if (err is DbError) throw err
            throw DbError("${err.message} — SQL: ${sql.take(200)}", err)
        }
    }

    fun begin_transaction() {
        db.beginTransaction()
    }

    fun commit_transaction() {
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Ending without marking success discards the changes. With Android's nested transactions,
     * this makes the whole outer transaction roll back.
     */
    fun rollback_transaction() {
        db.endTransaction()
    }

    fun <T> in_transaction(block: () -> T): T {
        begin_transaction()
        try {
            val result = block()
            commit_transaction()
            return result
        } catch (err: Exception) {
            rollback_transaction()
            throw err
        }
    }

    private fun normalize_param(param: Any?): Any? = when (param) {
        null -> null
        is String, is Long, is Double, is ByteArray -> param
        is Int -> param.toLong()
        is Float -> param.toDouble()
        is Boolean -> if (param) 1L else 0L
        else -> throw DbError("unbindable parameter type ${param.javaClass}")
    }
}
