/*
 * Holds fixed sample lists for the home screen's day videos, books and chats. Each list is built
 * once, when the object is first used.
 */
package education.poly.tutor.home

/**
 * In-memory UI fixtures the home screen reads from.
 */
object Fixtures {
    /**
     * Holds only the create tile, which has no art.
     */
    val day_videos: List<DayVideoFixture> = listOf(
        DayVideoFixture(DayVideoKind.create, "记录今天", null),
    )

    val books: List<BookFixture> = listOf(
        BookFixture("小岛上的夏天", "第 8 章", 0.62, ArtSpec.book1),
        BookFixture("奶奶的菜谱", "第 2 章", 0.23, ArtSpec.book2),
    )

    val chats: List<ChatFixture> = listOf(
        ChatFixture("Weekend hiking plans", "那条路有点儿陡，但是风景很美…", "2小时前", ArtSpec.hike),
        ChatFixture("买菜的对话", "你想买什么水果？…", "昨天", ArtSpec.cafe),
        ChatFixture("自我介绍练习", "我叫 Leo，我住在…", "3天前", null),
    )
}
