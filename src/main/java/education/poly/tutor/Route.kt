package education.poly.tutor

/**
 * Private, so these routes can only be referenced inside this file.
 */
private enum class Route {
    home,

    sync,

    words,

    words_dashboard,

    words_browse,

    chat,

    chat_history,

    library,

    book,

    reader,

    downloads,

    own_text,

    own_chapter,

    clipboard,

    day_videos,

    day_video,

    settings,

    account,

    feedback,

    permissions,

    about,

    tutorials
}
