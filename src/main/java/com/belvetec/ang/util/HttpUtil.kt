/*
 * Runs blocking GET requests through one lazily created OkHttp client, returning the body text or
 * null and logging any failure.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpUtil {
    private val client by lazy { OkHttpClient() }

    /** The body of a successful GET, or null on any failure. */
    fun getUrlContent(request: UrlContentRequest): String? = runCatching {
        // A per-call copy of the shared client applies the request's timeout, in milliseconds, to
        // both connecting and reading.
        val timed = client.newBuilder()
            .connectTimeout(request.timeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(request.timeout.toLong(), TimeUnit.MILLISECONDS)
            .build()
        timed.newCall(Request.Builder().url(request.url).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }.onFailure { LogUtil.e("com.example.vpn", "Failed to get ${request.url}", it) }.getOrNull()
}
