package iris.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

// A call timeout of 0 disables the overall call limit; only the read timeout applies.
fun OkHttpClient.streamClient(): OkHttpClient =
    newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(45_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Poll reads give up after 40 s without data, 5 s sooner than stream reads.
 */
fun OkHttpClient.pollClient(): OkHttpClient =
    newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(40_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Health probes fail within 2 s in total, well inside the 10 s probe interval.
 */
fun OkHttpClient.healthClient(): OkHttpClient =
    newBuilder()
        .callTimeout(2_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Media transfers may take up to 5 minutes overall.
 */
fun OkHttpClient.mediaClient(): OkHttpClient =
    newBuilder().callTimeout(300_000, TimeUnit.MILLISECONDS).build()
