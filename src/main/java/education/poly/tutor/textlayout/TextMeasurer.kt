package education.poly.tutor.textlayout

import android.graphics.Typeface
import android.text.TextPaint

/**
 * TextPaint-based text measurement backend for Android.
 *
 * Widths are cached per (font family, font size, text); TextPaint instances are cached per font.
 * Access to the width cache is guarded by a lock.
 */
object TextMeasurer {
    private val width_cache: MutableMap<String, Double> = HashMap()
    private val paint_cache: MutableMap<LayoutFont, TextPaint> = HashMap()
    private val lock = Any()

    /** Measure text width using the given font. */
    fun measure_width(text: String, font: LayoutFont): Double {
        // NUL separators keep family, size and text from running into each other, so distinct
        // fonts never share a cache key.
        val key = "${font.family ?: ""}\u0000${font.size}\u0000$text"
        return synchronized(lock) {
            width_cache.getOrPut(key) {
                val paint = resolve_paint(font)
                paint.measureText(text).toDouble()
            }
        }
    }

    /** Clear the width cache. */
    fun clear_cache() {
        synchronized(lock) {
            width_cache.clear()
        }
    }

    /** Resolve or cache a TextPaint for the given font. */
    private fun resolve_paint(font: LayoutFont): TextPaint {
        // Only reached from measure_width while holding lock, which also guards this
        // unsynchronized HashMap; calling it elsewhere unguarded would race.
        return paint_cache.getOrPut(font) {
            TextPaint().apply {
                isAntiAlias = true
                textSize = font.size.toFloat()
                typeface = font.family?.let { Typeface.create(it, Typeface.NORMAL) } ?: Typeface.DEFAULT
            }
        }
    }
}
