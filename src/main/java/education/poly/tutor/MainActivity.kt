package education.poly.tutor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import education.poly.tutor.chat.ChatImageStore
import education.poly.tutor.chat.StarterArtStore
import education.poly.tutor.dayvideos.DayVideoFiles
import education.poly.tutor.dayvideos.DayVideoThumbs
import education.poly.tutor.dayvideos.DayVideoVoices
import education.poly.tutor.reader.CsvFiles
import education.poly.tutor.reader.ReaderProgressStore

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is turned on before any content is set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Bind the haptics handle once.
        Haptics.prepare(this)
        // Load the bundled UI locale strings into the global i18n singleton.
        I18n.prepare(this)
        // Bind telemetry and start a session.
        Telemetry.prepare(this)
        // Runs only after Telemetry.prepare has bound the context.
        Telemetry.session_start()
        // Bind the remaining app-wide stores to the context.
        ChatImageStore.prepare(this)
        CsvFiles.prepare(this)
        ReaderProgressStore.prepare(this)
        DayVideoFiles.prepare(this)
        DayVideoThumbs.prepare(this)
        DayVideoVoices.prepare(this)
        StarterArtStore.prepare(this)

        // Content is set last, so the first composition finds every store already prepared.
        setContent { RootView() }
    }
}
