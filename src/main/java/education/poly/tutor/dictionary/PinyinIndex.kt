/*
 * Builds and reuses a side SQLite table that maps normalized pinyin keys to dictionary words.
 * search_forms turns pinyin into a toneless key and a key with a tone digit after each syllable,
 * plus u-spelled copies when ü was written as v. open_or_build fills zh_pinyin from the bundled
 * zh_entries with those keys and stamps the table with the bundled version, so later opens can
 * skip the rebuild. Lookups run search_sql against that table.
 */
package education.poly.tutor.dictionary

import android.util.Log
import education.poly.tutor.db.Database
import java.text.Normalizer
import java.util.Locale

object PinyinIndex {

    private const val DIAERESIS = 0x0308.toChar()

    /**
     * Maps the combining marks that NFD leaves to tone digits; a neutral-tone syllable has no mark
     * and gets no digit.
     */
    private val tone_by_combining_mark: Map<Char, String> = mapOf(
        0x0304.toChar() to "1",
        0x0301.toChar() to "2",
        0x030C.toChar() to "3",
        0x0300.toChar() to "4",
    )

    /**
     * The parameters are the toneless pattern, the toned pattern and the row limit, with backslash
     * as the LIKE escape; rows come back most frequent first.
     */
    val search_sql: String = "SELECT DISTINCT word FROM zh_pinyin\n" +
        "WHERE toneless LIKE ? ESCAPE '\\' OR toned LIKE ? ESCAPE '\\'\n" +
        "ORDER BY frequency DESC\n" +
        "LIMIT ?"

    data class SearchForms(
        val toneless: String,
        val toned: String,
        val toneless_u_alt: String?,
        val toned_u_alt: String?,
    )

    /**
     * Example: "Nǚ rén" decomposes to n, u, diaeresis, caron and r, e, acute, n, which gives
     * toneless nvren, toned nv3ren2, and the alternates nuren and nu3ren2. Other characters are
     * dropped, digits in the input are kept as letters, and the last tone mark in a syllable wins.
     * Input with no a-z or 0-9 gives null.
     */
    fun search_forms(pinyin: String): SearchForms? {
        val toneless = StringBuilder()
        val toned = StringBuilder()
        val nfd = Normalizer.normalize(pinyin.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        for (token in nfd.split("\\s+".toRegex())) {
            val letters = StringBuilder()
            var tone = ""
            token.forEach { char ->
                val marked = tone_by_combining_mark[char]
                if (marked != null) {
                    tone = marked
                } else if (char == DIAERESIS) {
                    // ü is written as v
                    if (letters.isNotEmpty() && letters.last() == 'u') letters[letters.length - 1] = 'v'
                } else if (char in 'a'..'z' || char in '0'..'9') {
                    letters.append(char)
                }
            }
            if (letters.isEmpty()) continue
            toneless.append(letters)
            toned.append(letters).append(tone)
        }
        if (toneless.isEmpty()) return null
        val tonelessForm = toneless.toString()
        val tonedForm = toned.toString()
        /**
         * Any v, whether typed or derived from ü, adds u-spelled alternates, so a query typed with
         * u still matches.
         */
        val hasV = tonelessForm.contains("v")
        return SearchForms(
            toneless = tonelessForm,
            toned = tonedForm,
            toneless_u_alt = if (hasV) tonelessForm.replace("v", "u") else null,
            toned_u_alt = if (hasV) tonedForm.replace("v", "u") else null,
        )
    }

    /**
     * Returns the side database, reused when its built_for row equals the bundled version stamp
     * and otherwise rebuilt inside one transaction; it logs and returns null when setup or the
     * build fails.
     */
    fun open_or_build(bundled: Database, side_path: String): Database? {
        val side: Database
        val stamp: String
        val started: Long
        var written = 0
        try {
            side = Database(side_path)
            side.exec_raw("PRAGMA busy_timeout = 5000")
            stamp = version_stamp(bundled)
            side.exec_raw("CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value TEXT)")
            // A missing or unreadable built_for row reads as null and forces a rebuild. An empty
            // stamp never matches either, so a bundled database without a version row is reindexed
            // on every call.
            val recorded = try {
                side.query("SELECT value FROM meta WHERE key = 'built_for'").firstOrNull()?.get("value") as? String
            } catch (e: Exception) { null }
            // Reuse the side index if it was built for the same bundled version.
            if (recorded == stamp && stamp.isNotEmpty()) return side
            started = System.currentTimeMillis()
            side.begin_transaction()
        } catch (e: Exception) {
            Log.e("PinyinIndex", "build failed", e)
            return null
        }
        try {
            side.exec_raw("DROP TABLE IF EXISTS zh_pinyin")
            side.exec_raw(
                "CREATE TABLE zh_pinyin (\n" +
                    "  toneless TEXT NOT NULL,\n" +
                    "  toned TEXT NOT NULL,\n" +
                    "  word TEXT NOT NULL,\n" +
                    "  frequency REAL\n" +
                    ")",
            )
            // Pages through the rows by id in batches of 5000. lastId advances on every row,
            // skipped ones included, and the loop ends when a batch comes back empty.
            var lastId = 0L
            while (true) {
                val rows = bundled.query(
                    "SELECT id, COALESCE(simplified, traditional) AS word, pinyin, frequency FROM zh_entries WHERE pinyin IS NOT NULL AND id > ? ORDER BY id LIMIT 5000",
                    listOf(lastId),
                )
                if (rows.isEmpty()) break
                for (row in rows) {
                    (row["id"] as? Long)?.let { lastId = it }
                    val word = row["word"] as? String ?: continue
                    val pinyin = row["pinyin"] as? String ?: continue
                    // Rows with no word or pinyin, or with pinyin that has no usable letters, are
                    // skipped and write nothing.
                    val forms = search_forms(pinyin) ?: continue
                    val frequency = row["frequency"]
                    side.execute(
                        "INSERT INTO zh_pinyin (toneless, toned, word, frequency) VALUES (?, ?, ?, ?)",
                        listOf(forms.toneless, forms.toned, word, frequency),
                    )
                    written += 1
                    // A second row under the u-spelling lets either spelling find the word;
                    // written counts both rows.
                    if (forms.toneless_u_alt != null && forms.toned_u_alt != null) {
                        side.execute(
                            "INSERT INTO zh_pinyin (toneless, toned, word, frequency) VALUES (?, ?, ?, ?)",
                            listOf(forms.toneless_u_alt, forms.toned_u_alt, word, frequency),
                        )
                        written += 1
                    }
                }
            }
            // The indexes are built after the bulk insert, and the stamp is written in the same
            // transaction, so a failed build is never recorded as complete.
            side.exec_raw("CREATE INDEX zh_pinyin_toneless_idx ON zh_pinyin (toneless)")
            side.exec_raw("CREATE INDEX zh_pinyin_toned_idx ON zh_pinyin (toned)")
            side.execute("INSERT OR REPLACE INTO meta (key, value) VALUES ('built_for', ?)", listOf(stamp))
            side.commit_transaction()
        } catch (e: Exception) {
            // Rethrowing after the rollback sends the original error down the same log-and-close
            // path; if the rollback itself throws, that error is logged instead.
            try {
                side.rollback_transaction()
                throw e
            } catch (failure: Exception) {
                Log.e("PinyinIndex", "build failed", failure)
                side.close()
                return null
            }
        }
        try {
            val elapsed = System.currentTimeMillis() - started
            Log.i("PinyinIndex", "built $written rows in ${elapsed}ms")
            return side
        } catch (e: Exception) {
            Log.e("PinyinIndex", "build failed", e)
        }
        return null
    }

    /**
     * Returns empty when the bundled meta table has no version row, holds a non-string value or
     * cannot be queried.
     */
    private fun version_stamp(bundled: Database): String {
        return try {
            bundled.query("SELECT value FROM meta WHERE key = 'version'").firstOrNull()?.get("value") as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
