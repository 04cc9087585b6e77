package education.poly.tutor.bar

/// The two states of the capture bar.
enum class BarMode { speak, typing }
