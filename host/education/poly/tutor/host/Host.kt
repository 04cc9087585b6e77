package education.poly.tutor.host

import android.Manifest
import education.poly.tutor.MainActivity
import education.poly.tutor.stubs.android.AndroidKeyStore
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The app's host: starts the stub server, launches MainActivity under Robolectric and reads commands on
 * standard input, one a line, answering on standard output (see README). Options: `--data DIR` (the
 * app's data, kept between starts; default .tutor/app), `--fresh` (start with no app data),
 * `--server-data DIR` (the stub server's data; default .tutor/server), `--region world|china` (the
 * build's region; default china), and the stub's own `--port N` (default 18473: one address for every
 * start, as a phone's server keeps its own), `--min-build N` and `--turn-allowance N`. The stub's log,
 * with the sign-in codes, goes to .tutor/server.log.
 */
fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
    val data = File(option("--data") ?: ".tutor/app").absoluteFile
    if ("--fresh" in args) data.deleteRecursively()
    val log = File(".tutor/server.log").absoluteFile
    val stub_options = listOf("--port", "--min-build", "--turn-allowance").flatMap { name -> option(name)?.let { listOf(name, it) }.orEmpty() }
    val stub = StubServer(File(option("--server-data") ?: ".tutor/server").absoluteFile, log, *(stub_options + listOf("--port", "18473")).toTypedArray())
    option("--region")?.let { System.setProperty("tutor.region", it) }
    System.setProperty("tutor.dev_server_base", stub.base)
    System.setProperty("tutor.data", data.path)
    System.setProperty("tutor.keystore", File(data, "keystore.properties").path)
    System.err.println("stub server ${stub.base}, its log (sign-in codes): $log; app data: $data")
    val result = JUnitCore.runClasses(HostSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    stub.stop()
    // Robolectric leaves threads running: end the process here.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSession {
    @Test
    fun session() {
        val saved = File(System.getProperty("tutor.data"))
        val app = RuntimeEnvironment.getApplication().dataDir
        // As a phone does, the app's files, preferences and databases outlive the process.
        if (saved.isDirectory) saved.copyRecursively(app, overwrite = true)
        AndroidKeyStore.install()
        // As a user allows it at the app's first question.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // As a phone's player knows each sound file's length (the app's sounds are WAV files).
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            val format = AudioSystem.getAudioFileFormat(File(path))
            ShadowMediaPlayer.MediaInfo((format.frameLength * 1000L / format.format.frameRate).toInt(), 0)
        }
        Screen.watch()
        Screen.pace()
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.run(1000)
        println("ready")
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            val ok = when (word) {
                "texts" -> { screen.texts().forEach(::println); true }
                "tap" -> screen.press(rest)
                "touch" -> { screen.touch(rest.substringBefore(' ').toFloat(), rest.substringAfter(' ').toFloat()); true }
                "hold" -> screen.press(rest.substringBeforeLast(' '), (rest.substringAfterLast(' ').toDouble() * 1000).toLong())
                "swipe" -> screen.swipe(rest.substringBeforeLast(' '), rest.substringAfterLast(' '))
                "type" -> screen.type(rest)
                "back" -> { screen.back(); true }
                "wait" -> { screen.run((rest.toDouble() * 1000).toLong()); true }
                "shot" -> { screen.shot(File(rest)); true }
                "clip" -> { screen.clip(rest); true }
                "pick" -> { screen.pick = File(rest); true }
                "mic" -> { screen.mic(File(rest)); true }
                "quit" -> break
                else -> { println("error unknown command: $word"); null }
            }
            if (ok == false) println("error not found or out of reach: $rest")
            if (ok == true) println("ok")
            System.out.flush()
            keep(app, saved, screen)
        }
        keep(app, saved, screen)
    }

    private fun keep(app: File, saved: File, screen: Screen) {
        screen.run(50)
        app.copyRecursively(saved, overwrite = true)
    }
}
