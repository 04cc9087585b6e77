package education.poly.tutor.db

import android.content.Context
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.chat.ChatStore
import education.poly.tutor.chat.StarterNotesStore
import education.poly.tutor.dayvideos.DayVideosStore
import education.poly.tutor.reader.TextsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Process-long singleton wiring the user DB, sync engine and stores
// together.
class AppServices private constructor(private val app_context: Context) {
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later background_sync_all
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The lambdas read UserDb.db and the auth token on each call, so after a new sign-in they pick
     * up the new user's database and token.
     */
    val sync: SyncEngine = SyncEngine(
        app_context,
        { UserDb.db },
        { AuthStore.shared(app_context).token },
    )

    // Each store gets the current user DB and a callback that syncs the
    // tables it changed.
    val vocab: VocabStore = VocabStore(
        { UserDb.db },
        { tables -> sync.sync(tables) },
    )

    val chats: ChatStore = ChatStore(
        { UserDb.db },
    )

    val texts: TextsStore = TextsStore(
        { UserDb.db },
        { tables -> sync.sync(tables) },
    )

    val starter_notes: StarterNotesStore = StarterNotesStore(
        { UserDb.db },
        { tables -> sync.sync(tables) },
    )

    val day_videos: DayVideosStore = DayVideosStore(
        { UserDb.db },
        { tables -> sync.sync(tables) },
    )

    companion object {
        @Volatile private var instance: AppServices? = null

        // Double-checked locking. @Volatile makes the instance set inside the lock visible to the
        // unlocked fast path. Only the first caller's context is used.
        fun shared(context: Context): AppServices {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                // Only the application context is kept, because this object lives as long as the
                // process.
                val next = AppServices(context.applicationContext)
                instance = next
                return next
            }
        }
    }

    // Call once the user signs in. Opens their database and pulls
    // the latest server state.
    fun on_signed_in(user_id: String) {
        // This must come first, since reload and sync read UserDb.db when they run.
        UserDb.open_for(app_context, user_id)
        vocab.reload()
        // This returns at once; the pull finishes later on the scope.
        background_sync_all()
    }

    fun background_sync_all() {
        scope.launch {
            sync.sync_all()
        }
    }
}
