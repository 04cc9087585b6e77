/*
 * Starts the app and hosts all signed-in navigation. onCreate binds the app-wide singletons before
 * setContent, so the stores are ready when the first composable reads them. RootView switches
 * between the sign-in screen and SignedInView on the AuthStore user flow. It also applies the
 * user's mother tongue and rebuilds the tree when the locale flow changes. SignedInView keeps the
 * current Route and the ids each route needs in saveable state, and maps back presses through
 * popRoute. It passes route changes into the BarModel and ChatShellModel it shares with the speak
 * bar. Lifecycle observers in both views warm the recorder on ON_START when microphone permission
 * is held.
 */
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
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import education.poly.tutor.audio.RecorderEngine
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.auth.SignInView
import education.poly.tutor.bar.BarModel
import education.poly.tutor.bar.SpeakBar
import education.poly.tutor.chat.ChatHistoryView
import education.poly.tutor.chat.ChatShellModel
import education.poly.tutor.chat.ChatView
import education.poly.tutor.chat.StarterTasksStore
import education.poly.tutor.chat.UsageLimitHost
import education.poly.tutor.clipboard.ClipboardView
import education.poly.tutor.dayvideos.DayVideoPlayerView
import education.poly.tutor.dayvideos.DayVideosView
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.SyncStatusView
import education.poly.tutor.home.HomeView
import education.poly.tutor.home.TutorialsView
import education.poly.tutor.reader.BookView
import education.poly.tutor.reader.DownloadsView
import education.poly.tutor.reader.LibraryView
import education.poly.tutor.reader.OwnChapterView
import education.poly.tutor.reader.OwnTextView
import education.poly.tutor.reader.ReaderView
import education.poly.tutor.settings.AboutView
import education.poly.tutor.settings.AccountView
import education.poly.tutor.settings.FeedbackView
import education.poly.tutor.settings.PermissionsView
import education.poly.tutor.settings.SettingsView
import education.poly.tutor.word.FocusedWordHost
import education.poly.tutor.words.SkipStore
import education.poly.tutor.words.WordsBrowseView
import education.poly.tutor.words.WordsDashboardView
import education.poly.tutor.words.WordsDeckView
import education.poly.tutor.words.WordsModel
import education.poly.tutor.words.WordsQueries
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing is enabled before super.onCreate; the speak bar below pads itself
        // for the navigation bar and keyboard.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Bind the haptics handle once.
        Haptics.prepare(this)
        // Load the bundled UI locale strings into the global i18n singleton.
        I18n.prepare(this)
        // Bind telemetry and start a session.
        Telemetry.prepare(this)
        Telemetry.session_start()
        // Bind the remaining app-wide stores to the context.
        ChatImageStore.prepare(this)
        CsvFiles.prepare(this)
        ReaderProgressStore.prepare(this)
        DayVideoFiles.prepare(this)
        DayVideoThumbs.prepare(this)
        DayVideoVoices.prepare(this)
        StarterArtStore.prepare(this)

        setContent { TutorTheme { RootView() } }
    }
}

/** Entry view: shows the sign-in screen until a user is authenticated,
 * then [SignedInView] takes over. Signing out resets the route to home,
 * so signing in always lands on the home tiles. The user's locale is
 * applied here so every screen after sign-in renders in the user's
 * mother tongue. */
@Composable
fun RootView() {
    val context = LocalContext.current
    // The shared engine is handed to SignedInView, which warms it and tears it down with the
    // lifecycle.
    val engine = RecorderEngine.shared
    // Remembered above the locale key, so the same bar model survives a language switch that
    // rebuilds everything below it.
    val barModel = remember { BarModel() }
    val authStore = remember { AuthStore.shared(context) }
    val user = authStore.user_flow.collectAsState()
    // On login: tell the app services who signed in, then refresh the
    // user profile from the server.
    LaunchedEffect(user.value?.id) {
        // Keyed on the id, so this reruns only when the signed-in identity changes; after sign-out
        // the id is null and both calls are skipped.
        val id = user.value?.id
        if (id != null) {
            AppServices.shared(context).on_signed_in(id)
            authStore.refresh_from_server()
        }
    }
    // Apply the user's mother tongue whenever it changes.
    LaunchedEffect(user.value?.mother_locale) {
        // A null mother tongue, as after sign-out, makes I18n fall back to the saved choice or the
        // region default.
        I18n.apply(user.value?.mother_locale)
    }
    // Runs when the app returns to the foreground: Compose has no
    // scene-phase observer, so a LifecycleEventObserver drives it.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // SignedInView registers its own ON_START observer as well, so while signed in both
        // observers react to the same event.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // Each task runs in its own coroutine of the composition scope, so a slow update
                // check does not hold up the prewarm. Both are cancelled if RootView leaves
                // composition.
                scope.launch {
                    val granted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) RecorderEngine.shared.prewarm()
                }
                scope.launch { checkUpdateNudge(context) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer captures the scope and context, so it is detached when the effect is
        // disposed.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Re-keyed by language below, so a change rebuilds the whole tree
    // in the new tongue.
    val locale = I18n.locale_flow.collectAsState()
    // Held outside the locale key, so a language switch keeps the current screen; rememberSaveable
    // also keeps it across activity recreation.
    val routeState = rememberSaveable { mutableStateOf(Route.home) }
    // Signing out returns the saved route to home.
    LaunchedEffect(user.value == null) {
        // The effect reruns whenever the user flips between null and non-null; only the null case
        // resets the route, so sign-in never moves it.
        if (user.value == null) routeState.value = Route.home
    }
    // When the locale changes, everything remembered inside this key is dropped and recreated,
    // including SignedInView's shell, words model and saveable navigation ids. barModel and
    // routeState live above the key and survive.
    key(locale.value) {
        if (user.value == null) {
            SignInView(authStore)
        } else {
            SignedInView(barModel, engine, routeState)
        }
    }
}

/** Everything below the sign-in gate: routes between the signed-in
 * screens, with the speak bar and the global overlays on top. */
@Composable
private fun SignedInView(barModel: BarModel, engine: RecorderEngine, route: MutableState<Route>) {
    val context = LocalContext.current
    // Warm the recording path on entry when mic access is granted;
    // otherwise ask for it, and warm once it is granted.
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) engine.prewarm()
    }
    // Runs once each time this view enters composition, for example after sign-in or a locale
    // rebuild. Without permission it asks, and the launcher callback does the prewarm only if
    // access is granted.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            engine.prewarm()
        } else {
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Prewarm on each return to the foreground (mic access permitting);
    // tear the engine down when the app goes to the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    val granted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) engine.prewarm()
                }
                // ON_STOP tears the engine down whether or not permission was ever granted; the
                // next ON_START rebuilds it only when permission is held.
                Lifecycle.Event.ON_STOP -> engine.teardown()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Navigation state: the ids each route opens with, and where back
    // should lead from it.
    val browseTab = rememberSaveable { mutableStateOf("recent") }
    val wordsFromDashboard = rememberSaveable { mutableStateOf(false) }
    val chatFromHistory = rememberSaveable { mutableStateOf(false) }
    val bookSetId = rememberSaveable { mutableStateOf("") }
    // Reader position starts at book 1, chapter 1. The library and book callbacks set the set id,
    // book index, chapter and origin flag before switching to the reader.
    val readerBookIndex = rememberSaveable { mutableStateOf(1) }
    val readerChapter = rememberSaveable { mutableStateOf(1) }
    val ownTextId = rememberSaveable { mutableStateOf("") }
    val ownChapterId = rememberSaveable { mutableStateOf("") }
    // True when the reader was opened from the book screen and false from the library; popRoute
    // uses it to pick the parent. ReaderView's own open_reader leaves it unchanged.
    val readerOriginBook = rememberSaveable { mutableStateOf(false) }
    val clipboardFromLibrary = rememberSaveable { mutableStateOf(false) }
    val dayVideoId = rememberSaveable { mutableStateOf("") }
    // Built once per composition of this view from the shared auth, vocab and skip stores, so the
    // deck, dashboard and browse routes share one model.
    val words = remember {
        WordsModel(
            auth = AuthStore.shared(context),
            vocab = AppServices.shared(context).vocab,
            skips = SkipStore.shared(context),
        )
    }
    // Kept across navigation, unlike the chat view.
    val shell = remember { ChatShellModel(app_context = context.applicationContext) }
    // Assigned after the first composition rather than during it; after a locale rebuild, this
    // points the surviving bar model at the newly created shell.
    LaunchedEffect(Unit) {
        barModel.shell = shell
    }

    // Maps each route to its parent, and for the branching routes the flag set on entry picks the
    // parent. Example: a chat opened from the history sets chatFromHistory true, so back returns
    // to chat_history. A chat started by a committed turn clears the flag, so back goes home.
    fun popRoute() {
        route.value = when (route.value) {
            Route.words_dashboard -> Route.words
            Route.words_browse -> if (wordsFromDashboard.value) Route.words_dashboard
            else Route.words
            // Back from a chat returns to the history if it was opened there.
            Route.chat -> if (chatFromHistory.value) Route.chat_history else Route.home
            Route.book -> Route.library
            // Downloads always goes back to book, which still reads the same bookSetId.
            Route.downloads -> Route.book
            Route.reader -> if (readerOriginBook.value) Route.book else Route.library
            Route.own_text -> Route.library
            Route.own_chapter -> Route.own_text
            Route.clipboard ->
                if (clipboardFromLibrary.value) Route.library else Route.home
            Route.day_video -> Route.day_videos
            Route.account, Route.feedback, Route.permissions, Route.about, Route.tutorials -> Route.settings
            else -> Route.home
        }
    }
    // Disabled on home so the system back leaves the activity there. Every other route pops
    // through popRoute, and chat_history and sync fall to home through the else branch.
    BackHandler(enabled = route.value != Route.home) { popRoute() }

    // Plain remember is enough because this only detects leaving chat; it starts equal to the
    // current route so the first run is not a departure.
    val previousRoute = remember { mutableStateOf(route.value) }
    // The order matters because previousRoute must be compared before it is overwritten with the
    // new route.
    LaunchedEffect(route.value) {
        barModel.chat_page_open = route.value == Route.chat
        // Leaving the chat page tells the shell it closed.
        if (previousRoute.value == Route.chat && route.value != Route.chat) shell.chat_page_closed()
        previousRoute.value = route.value
        barModel.reader_mode = route.value == Route.reader
        // The bar hides on the full-screen video player and the settings screens.
        barModel.hidden = route.value == Route.day_video || route.value in setOf(
            Route.settings, Route.account, Route.feedback, Route.permissions, Route.about, Route.tutorials,
        )
        // Back on home, a running conversation is cleared.
        if (route.value == Route.home && (shell.chat_id != null || shell.lines.isNotEmpty())) {
            // Example: back from a chat started on home lands on home and clears it. Back from a
            // chat opened in the history lands on chat_history, so the shell keeps the
            // conversation.
            shell.clear_conversation()
        }
    }

    LaunchedEffect(Unit) {
        // Installed once; the lambdas read route.value when they run, so they always see the
        // current route, not the one at installation.
        shell.on_turn_committed = {
            if (route.value != Route.chat) {
                chatFromHistory.value = false
                // A turn committed outside chat counts as a fresh chat, so back from it goes home.
                route.value = Route.chat
            }
        }
        shell.is_chat_page_open = { route.value == Route.chat }
        // Once the first image stages, the chat opens.
        barModel.on_image_staged = {
            if (route.value != Route.chat) {
                chatFromHistory.value = false
                route.value = Route.chat
            }
        }
        barModel.on_open_day_videos = { route.value = Route.day_videos }
    }

    // Refresh the starter tasks once on entry.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs on entry to the signed-in tree and not on route changes.
        StarterTasksStore.shared(context).refresh()
    }

    // Children are drawn in order: the current route first, then the speak bar and the two hosts,
    // so the later ones paint above every screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        when (route.value) {
            Route.home -> HomeView(
                shell = shell,
                open_chat = { id ->
                    shell.open_chat(id)
                    chatFromHistory.value = false
                    route.value = Route.chat
                },
                open_history = { route.value = Route.chat_history },
                open_words = { route.value = Route.words },
                open_library = { route.value = Route.library },
                open_book = { id -> bookSetId.value = id; route.value = Route.book },
                open_own_text = { id -> ownTextId.value = id; route.value = Route.own_text },
                open_day_videos = { route.value = Route.day_videos },
                open_photo_picker = { barModel.open_photo_picker_for_new_chat() },
                open_day_video = { id -> dayVideoId.value = id; route.value = Route.day_video },
                open_clipboard = { clipboardFromLibrary.value = false; route.value = Route.clipboard },
                open_sync = { route.value = Route.sync },
                open_settings = { route.value = Route.settings },
            )
            Route.chat_history -> ChatHistoryView(
                shell = shell,
                open_chat = { id ->
                    shell.open_chat(id)
                    chatFromHistory.value = true
                    route.value = Route.chat
                },
                on_back = { route.value = Route.home },
            )
            Route.settings -> SettingsView(
                on_back = { popRoute() },
                open_account = { route.value = Route.account },
                open_tutorials = { route.value = Route.tutorials },
                open_feedback = { route.value = Route.feedback },
                open_permissions = { route.value = Route.permissions },
                open_about = { route.value = Route.about },
            )
            Route.chat -> ChatView(
                shell = shell,
                on_back = { popRoute() },
            )
            Route.words -> WordsDeckView(
                model = words,
                on_back = { popRoute() },
                open_dashboard = { route.value = Route.words_dashboard },
                open_browse = {
                    browseTab.value = "recent"
                    wordsFromDashboard.value = false
                    route.value = Route.words_browse
                },
            )
            Route.words_dashboard -> WordsDashboardView(
                model = words,
                on_back = { popRoute() },
                open_browse = { tab ->
                    browseTab.value = tab.name
                    wordsFromDashboard.value = true
                    route.value = Route.words_browse
                },
            )
            // browseTab keeps the tab's enum name as a plain string so it can be saved; a name
            // that matches no entry falls back to recent.
            Route.words_browse -> WordsBrowseView(
                model = words,
                initial_tab = WordsQueries.BrowseTab.entries.firstOrNull { it.name == browseTab.value }
                    ?: WordsQueries.BrowseTab.recent,
                on_back = { popRoute() },
            )
            Route.library -> LibraryView(
                on_back = { route.value = Route.home },
                open_book = { id -> bookSetId.value = id; route.value = Route.book },
                open_reader = { sid, bookIndex, chapter ->
                    bookSetId.value = sid
                    readerBookIndex.value = bookIndex
                    readerChapter.value = chapter
                    readerOriginBook.value = false
                    route.value = Route.reader
                },
                open_own_text = { id -> ownTextId.value = id; route.value = Route.own_text },
                open_clipboard = { clipboardFromLibrary.value = true; route.value = Route.clipboard },
            )
            Route.book -> BookView(
                set_id = bookSetId.value,
                on_back = { popRoute() },
                open_reader = { sid, bookIndex, chapter ->
                    bookSetId.value = sid
                    readerBookIndex.value = bookIndex
                    readerChapter.value = chapter
                    readerOriginBook.value = true
                    route.value = Route.reader
                },
                open_downloads = { _ -> route.value = Route.downloads },
            )
            // DownloadsView reads the set from bookSetId, which the book screen already holds; the
            // id passed to open_downloads is not used.
            Route.downloads -> DownloadsView(
                set_id = bookSetId.value,
                on_back = { popRoute() },
            )
            // Opening another chapter from inside the reader keeps the route and readerOriginBook
            // as they are, so back still returns to where the reader was first entered.
            Route.reader -> ReaderView(
                set_id = bookSetId.value,
                book_index = readerBookIndex.value,
                chapter = readerChapter.value,
                on_back = { popRoute() },
                open_reader = { sid, bookIndex, chapter ->
                    bookSetId.value = sid
                    readerBookIndex.value = bookIndex
                    readerChapter.value = chapter
                    route.value = Route.reader
                },
            )
            Route.day_videos -> DayVideosView(
                on_back = { route.value = Route.home },
                open_player = { id -> dayVideoId.value = id; route.value = Route.day_video },
                open_new_chat = { barModel.open_photo_picker_for_new_chat() },
            )
            Route.own_text -> OwnTextView(
                text_id = ownTextId.value,
                on_back = { popRoute() },
                open_chapter = { id -> ownChapterId.value = id; route.value = Route.own_chapter },
            )
            Route.own_chapter -> OwnChapterView(
                chapter_id = ownChapterId.value,
                text_id = ownTextId.value,
                on_back = { popRoute() },
            )
            Route.clipboard -> ClipboardView(
                on_back = { popRoute() },
            )
            Route.day_video -> DayVideoPlayerView(
                video_id = dayVideoId.value,
                on_back = { popRoute() },
            )
            Route.account -> AccountView(
                on_back = { popRoute() },
            )
            Route.feedback -> FeedbackView(
                on_back = { popRoute() },
            )
            Route.permissions -> PermissionsView(
                on_back = { popRoute() },
            )
            Route.about -> AboutView(
                on_back = { popRoute() },
            )
            Route.tutorials -> TutorialsView(
                on_back = { popRoute() },
            )
            Route.sync -> {
                val services = AppServices.shared(context)
                SyncStatusView(
                    sync = services.sync,
                    on_back = { route.value = Route.home },
                )
            }
        }

        // The speak bar, pinned to the bottom above the navigation bar
        // and the keyboard.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SpeakBar(model = barModel)
        }
        // Hosts drawn over every screen.
        UsageLimitHost()

        FocusedWordHost()
    }
}
