/*
 * Names the three sources a lookup match can come from.
 */
package education.poly.tutor.dictionary

enum class ZhLookupSource { traditional, simplified, variants_index }
