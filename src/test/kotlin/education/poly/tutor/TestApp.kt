package education.poly.tutor

import education.poly.tutor.auth.AuthStore
import education.poly.tutor.host.Screen
import education.poly.tutor.host.StubServer
import education.poly.tutor.stubs.android.AndroidKeyStore
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stub server, one for each test JVM (surefire forks one JVM per test class). */
object TestStub {
    val server: StubServer by lazy {
        StubServer(Files.createTempDirectory("tutor-stub").toFile())
            .also { System.setProperty("tutor.dev_server_base", it.base) }
    }
}

/**
 * [fetch] from a caller that is cancelled while its download runs, as a screen left at that moment
 * cancels it (when it resumes with a download in [owner]'s map of downloads under way, [field]),
 * then from a second caller, whose answer must come instead of a wait for the first for ever.
 */
fun <T> after_a_cancelled_caller(owner: Any, field: String, fetch: suspend () -> T): T = runBlocking {
    val under_way = owner.javaClass.getDeclaredField(field).apply { isAccessible = true }
    var started = false
    lateinit var first: Job
    val leaves = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            if (started && (under_way.get(owner) as Map<*, *>).isNotEmpty()) first.cancel()
            started = true
            Dispatchers.IO.dispatch(context, block)
        }
    }
    first = launch(leaves, CoroutineStart.LAZY) { fetch() }
    first.start()
    first.join()
    withTimeout(30_000) { fetch() }
}

/** Each test class starts MainActivity as the phone does, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    val stub get() = TestStub.server

    fun start(): Screen {
        stub
        AndroidKeyStore.install()
        Screen.watch()
        return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get()).also { it.run(500) }
    }

    /** A second start: the process's AuthStore is gone, the app's data and keys stay. */
    fun restart(): Screen {
        AuthStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return start()
    }

    fun Screen.wait_for(text: String, millis: Long = 10_000): Screen {
        var left = millis
        while (find(text) == null && left > 0) { run(100); left -= 100 }
        assertTrue("\"$text\" not on screen: ${texts()}", find(text) != null)
        return this
    }

    /** Signs in through the sign-in screen with [address] and the code the stub server printed. */
    fun Screen.sign_in(address: String, phone: Boolean = false, code: String? = null): Screen {
        if (phone) press(I18n.t("sign_in_phone"))
        type(address)
        press(I18n.t("adult_consent"))
        val sent = stub.lines.size
        press(I18n.t("send_code"))
        wait_for(I18n.t("verification_code"))
        type(code ?: stub.code_for(address, sent)!!)
        press(I18n.t("verify"))
        run(1000)
        return this
    }
}
