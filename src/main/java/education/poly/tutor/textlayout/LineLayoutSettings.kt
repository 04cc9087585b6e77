/*
 * Groups three font sizes in em: learning text, pronunciation and definition.
 */
package education.poly.tutor.textlayout

data class LineLayoutSettings(
    val font_size_learning_em: Double,
    val font_size_pronunciation_em: Double,
    val font_size_definition_em: Double,
)
