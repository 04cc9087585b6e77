package education.poly.tutor.auth

/**
 * Private top-level, so visible only inside this file.
 */
private enum class Step { input, code }
