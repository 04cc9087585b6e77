/*
 * Pairs a pos string and optional pinyin with a list of senses.
 */
package education.poly.tutor.dictionary

data class ZhLongDefLine(val pos: String, val pinyin: String?, val senses: List<String>)
