/*
 * Gives the process one OkHttpClient, built on first use with 15-second connect and 30-second read
 * timeouts.
 */
package education.poly.tutor

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * 进程级单例 OkHttpClient。
 */
object Http {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
