package education.poly.tutor.dayvideos

import education.poly.tutor.db.AppServices

/**
 * For an already-seen video the stamp leaves seen_at unchanged.
 */
internal suspend fun stampVideoSeen(services: AppServices, video: DayVideoRow) {
   // stamp_seen logs and swallows its own failures.
   services.day_videos.stamp_seen(video.id)
}
