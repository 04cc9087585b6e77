package education.poly.tutor.dayvideos

// a narration voice: its id, display name and the string key
// of its description.

data class DayVideoNarrationVoice(val id: String, val display: String, val desc_key: String)
