package education.poly.tutor.auth

/**
 * SignInView's step: entering the address, then entering the code sent to it.
 */
enum class Step { input, code }
