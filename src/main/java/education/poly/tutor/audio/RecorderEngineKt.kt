package education.poly.tutor.audio
