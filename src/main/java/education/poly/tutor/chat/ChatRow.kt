package education.poly.tutor.chat

/// One row in the chat transcript. `role` is the message role.
data class ChatRow(val id: String, val role: String)
