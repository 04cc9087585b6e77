package education.poly.tutor.auth

/**
 * How SignInView sends the code: by SMS to a phone or to an email address.
 */
enum class Method { phone, email }
