/*
 * Sync tests that run the app against the stub server and read the user database directly through
 * DbQueue. They cover the pending count and sync now, a chat written or deleted while its push is
 * in flight, a full resync restoring a row that a plain sync leaves missing, a known word reaching
 * a wiped second install of the same account, and a server with a higher minimum build blocking
 * sync. Most tests first wait on the sync entry and run a second so that the sync started by
 * sign-in settles before the step under test.
 */
package education.poly.tutor

import android.app.Activity
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.UserDb
import education.poly.tutor.host.Screen
import education.poly.tutor.host.StubServer
import education.poly.tutor.textlayout.WordStatus
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * This is a getter, not a stored value: each use calls AppServices.shared again, so after
 * new_install clears the singleton it reaches the rebuilt services.
 */
private val services get() = AppServices.shared(RuntimeEnvironment.getApplication())

/**
 * It reads through the same queue as the app's writes, and UserDb.db is asserted non-null, so it
 * can only be called while a database is open.
 */
private fun words(): List<Map<String, Any?>> = runBlocking { DbQueue.run { UserDb.db!!.query("SELECT * FROM words") } }

class SyncScreenTest : AppTest() {
    @Test
    fun sync_now_pushes_the_pending_changes() {
        val screen = start().sign_in("sam@example.com")
        screen.wait_for(I18n.t("sync")).run(1000)
        // A change the app made without syncing it (chats are synced by the next sync).
        runBlocking { services.chats.create_chat("zh", "Hello") }
        screen.press(I18n.t("sync"))
        // The new chat counts as one pending item until sync now pushes it.
        screen.wait_for(I18n.t("just_now")).wait_for(I18n.t("n_items", mapOf("count" to "1")))
        screen.press(I18n.t("sync_now"))
        screen.wait_for(I18n.t("none_label")).wait_for(I18n.t("all_synced"))
        assertNull(screen.find(I18n.t("n_items", mapOf("count" to "1"))))
    }
}

class WriteDuringPushTest : AppTest() {
    /**
     * A chats sync whose push is collected before [write] and answered after it: the database thread is
     * held meanwhile (as a chat's title lands at the end of its first turn, while that turn's sync runs).
     */
    private fun sync_around(write: suspend () -> Unit) {
        val held = java.util.concurrent.CountDownLatch(1)
        // This job holds the database queue until the latch opens, so DbQueue work queued after
        // it, from the sync and from write, waits behind it.
        thread { runBlocking { DbQueue.run { held.await() } } }
        val sync = thread { runBlocking { services.sync.sync(listOf("chats")) } }
        // It spins until a sync reports itself running, so the caller must start with sync idle,
        // or this returns at once on an earlier sync.
        while (!services.sync.is_syncing.value) Thread.sleep(10)
        Thread.sleep(300)
        // The write runs on its own thread and queues behind the held job. The sleeps give it time
        // to enqueue before the latch opens; without them it could land after the push is
        // answered.
        thread { runBlocking { write() } }
        Thread.sleep(300)
        held.countDown()
        // Joining here makes the caller's assertions run only after this sync has finished.
        sync.join()
    }

    /**
     * It returns the row's title and dirty flag, or an empty list once the chat is deleted.
     */
    private fun chat(id: String) = runBlocking { DbQueue.run { UserDb.db!!.query("SELECT title, dirty FROM chats WHERE id = ?", listOf(id)) } }

    @Test
    fun a_row_written_or_deleted_while_its_push_is_under_way_keeps_that_change() {
        val screen = start().sign_in("tia@example.com")
        screen.wait_for(I18n.t("sync")).run(1000)
        // This waits out any sync still running after sign-in, so that sync_around's wait loop
        // sees its own sync.
        while (services.sync.is_syncing.value) screen.run(100)
        val id = runBlocking { services.chats.create_chat("en") }!!
        sync_around { services.chats.set_title(id, "Tea") }
        // The server's older copy doesn't overwrite it, and it stays dirty for the next sync; a deleted one stays gone.
        assertEquals(listOf(mapOf("title" to "Tea", "dirty" to 1L)), chat(id))
        sync_around { services.chats.delete_chat(id) }
        assertEquals(emptyList<Map<String, Any?>>(), chat(id))
    }
}

class FullResyncTest : AppTest() {
    @Test
    fun full_resync_pulls_everything_again() {
        val screen = start().sign_in("fay@example.com")
        screen.wait_for(I18n.t("sync")).run(1000)
        services.vocab.update_status("狗", "zh", WordStatus.known)
        screen.run(2000)
        // The row goes from this install's database behind the sync's back: a plain sync doesn't bring it back.
        runBlocking { DbQueue.run { UserDb.db!!.execute("DELETE FROM words") } }
        screen.press(I18n.t("sync"))
        screen.press(I18n.t("sync_now"))
        screen.run(2000)
        assertEquals(0, words().size)
        // full_resync pulls the account's rows again, so the word marked known earlier returns.
        screen.press(I18n.t("full_resync"))
        screen.run(2000)
        assertEquals(listOf("狗" to 3L), words().map { it["word"] to it["status"] })
        assertNotNull(screen.find(I18n.t("full_resync")))
    }
}

class TwoInstallsTest : AppTest() {
    /** As a new install of the app: the old process and its windows go, and the app's data is wiped. */
    private fun new_install(old: Screen) {
        // Screen's private activity is read by reflection so its window can be detached, and the
        // old screen stops showing.
        val activity = Screen::class.java.getDeclaredField("activity").apply { isAccessible = true }.get(old) as Activity
        activity.windowManager.removeViewImmediate(activity.window.decorView)
        UserDb.close()
        // Nulling each singleton's instance field means neither object carries the old install's
        // state into the next start.
        for (c in listOf(AuthStore::class.java, AppServices::class.java)) c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        app.filesDir.deleteRecursively()
        // Each prefs file name without .xml is its preferences name. Clearing through the editor
        // also empties the copy Android keeps in memory, and list() gives null, skipping the loop,
        // when the folder is missing.
        File(app.dataDir, "shared_prefs").list()?.forEach { app.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit() }
    }

    @Test
    fun a_word_marked_known_arrives_on_a_second_install() {
        val first = start().sign_in("eve@example.com")
        first.wait_for(I18n.t("sync")).run(1000)
        services.vocab.update_status("猫", "zh", WordStatus.known)
        first.run(1000)
        first.press(I18n.t("sync"))
        first.press(I18n.t("sync_now"))
        // The test waits until nothing is pending, so the word is on the server before the wipe.
        first.wait_for(I18n.t("none_label")).wait_for(I18n.t("all_synced"))
        new_install(first)
        val second = start()
        assertNull(AuthStore.current?.user)
        second.sign_in("eve@example.com").run(2000)
        assertEquals(WordStatus.known, services.vocab.zh["猫"])
    }
}

class UpdateBlockTest : AppTest() {
    @Test
    fun a_server_newer_than_the_app_blocks_sync_and_shows_the_update_banner() {
        stub
        // A second stub runs with --min-build set above the app's build, and the dev server
        // property points the app at it instead of the default stub.
        val newer = StubServer(Files.createTempDirectory("tutor-stub").toFile(), null, "--min-build", "1030004")
        System.setProperty("tutor.dev_server_base", newer.base)
        val screen = start()
        screen.type("dee@example.com")
        screen.press(I18n.t("adult_consent"))
        screen.press(I18n.t("send_code"))
        screen.wait_for(I18n.t("verification_code")).type(newer.code_for("dee@example.com")!!)
        screen.press(I18n.t("verify"))
        screen.wait_for(I18n.t("sync")).press(I18n.t("sync"))
        screen.wait_for(I18n.t("nudge_update_required") + " — 1030004").wait_for(I18n.t("nudge_update_now"))
        screen.press(I18n.t("sync_now"))
        screen.run(1000)
        // Sync now leaves the status at never synced, since the update block stops the sync.
        assertNotNull(screen.find(I18n.t("never_synced")))
        newer.stop()
    }
}
