/*
 * Lists the signed-in destinations as plain enum constants that carry no data beyond their name
 * and ordinal.
 */
package education.poly.tutor

/**
 * The signed-in screens that SignedInView routes between.
 */
enum class Route {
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
