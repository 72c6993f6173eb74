/*
 * Sends a problem report as one JSON POST: invoking the object builds a payload from the given
 * fields, a generated report and the app locale, posts it with the shared HTTP client and returns
 * whether the status was 2xx.
 */
package com.belvetec.ang.onebuck

import android.content.Context
import com.google.gson.JsonObject
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Being a suspending function type over CoroutineScope, an instance can be passed as such a block;
 * the scope argument itself is not read.
 */
internal class PostReport(
    private val context: Context,
    private val email: String,
    private val message: String,
    private val state: String,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return try {
            val payload = JsonObject().apply {
                addProperty("platform", "Android")
                addProperty("version", "1.0.13")
                // Language code of the first locale in the app's localized configuration.
                addProperty("lang", AppLocaleManager.localizedContext(context).resources.configuration.locales[0].language)
                addProperty("email", email)
                addProperty("message", message)
                addProperty("report", OneBuckManager.buildReport(context, state, 600))
                // Subscription URL of the account, empty when there is none.
                addProperty("sub", OneBuckManager.subscriptionUrl() ?: "")
            }
            val request = Request.Builder()
                .url(OneBuckManager.REPORT_URL)
                .header("User-Agent", OneBuckManager.USER_AGENT)
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // execute blocks this thread until the reply comes; use closes the response
            // afterwards.
            OneBuckManager.http.newCall(request).execute().use { it.isSuccessful }
        } catch (ex: Throwable) {
            // Any failure is logged and reported as false rather than thrown.
            LogUtil.e("com.onebuck.vpn", "OneBuck: problem report not sent", ex)
            false
        }
    }
}
