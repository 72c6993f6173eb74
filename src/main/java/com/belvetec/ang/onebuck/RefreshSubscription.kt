package com.belvetec.ang.onebuck

import android.content.Context
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.JsonUtil

/**
 * Refresh the One Buck subscription: stable headers first, then the core
 * download path via [AngConfigManager.updateConfigViaSub]. Returns the
 * number of servers after the refresh (0 = nothing usable).
 */
suspend fun refresh(context: Context): Int {
    val id = OneBuckManager.subscriptionId() ?: return 0
    // No stored id or entry means 0 servers, with nothing downloaded.
    val cached = MmkvManager.decodeSubscriptions().firstOrNull { it.guid == id }
        ?: return 0

    // Stable identity headers on every refresh.
    val headers = JsonUtil.toJson(OneBuckManager.deviceHeaders())
    // Write only on change, so an unchanged refresh does not rewrite storage.
    if (cached.subscription.requestHeaders != headers ||
        cached.subscription.userAgent != OneBuckManager.USER_AGENT) {
        cached.subscription.requestHeaders = headers
        cached.subscription.userAgent = OneBuckManager.USER_AGENT
        MmkvManager.encodeSubscription(id, cached.subscription)
    }

    val url = cached.subscription.url
    // Mirrors are tried only when the probe fails and mirrors exist. Otherwise the primary URL is
    // used directly.
    val result = if (!OneBuckManager.probe(url) &&
            OneBuckManager.fallbackUrls(url).isNotEmpty()) {
        // Primary host looks unreachable: use the first mirror that
        // yields servers.
        var winner: SubscriptionUpdateResult? = null
        for (fallback in OneBuckManager.fallbackUrls(url)) {
            // Only this copy carries the mirror URL. The stored entry keeps the primary URL, so
            // the next refresh starts from it again.
            val alt = cached.copy(subscription = cached.subscription.copy(url = fallback))
            val r = AngConfigManager.updateConfigViaSub(alt)
            if (r.configCount > 0) {
                OneBuckManager.probe(fallback)
                winner = r
                break
            }
        }
        if (winner != null) {
            // Only the timestamp changes on the stored entry; its URL stays the primary one.
            cached.subscription.lastUpdated = System.currentTimeMillis()
            MmkvManager.encodeSubscription(id, cached.subscription)
            winner
        } else {
            // No mirror yielded servers, so the primary is still tried and its result returned.
            AngConfigManager.updateConfigViaSub(cached)
        }
    } else {
        AngConfigManager.updateConfigViaSub(cached)
    }

    // Runs on every path, including when zero servers came back.
    OneBuckManager.ensureSelected()
    OneBuckManager.localizeServerNames(context)
    MmkvManager.encodeSettings("onebuck_refreshed", System.currentTimeMillis())
    return result.configCount
}
