package education.poly.tutor.chat

import java.util.concurrent.CancellationException

// Cancellation must propagate rather than be swallowed by error handling.
fun rethrow_if_cancellation(error: Throwable) { if (error is CancellationException) throw error }
