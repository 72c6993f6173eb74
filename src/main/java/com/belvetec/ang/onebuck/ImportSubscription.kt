package com.belvetec.ang.onebuck

import android.content.Context
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils

/** Create or update the One Buck subscription, refresh it and sync once servers arrived. */
suspend fun importSubscription(context: Context, url: String): Int {
    // Reusing the stored id makes a re-import update the existing entry instead of adding a second
    // one.
    val id = OneBuckManager.subscriptionId() ?: Utils.getUuid()
    val item = MmkvManager.decodeSubscription(id) ?: SubscriptionItem()
    item.remarks = "One Buck VPN"
    item.url = url
    item.enabled = true
    item.autoUpdate = true
    // Minutes: 12 * 60 = 720.
    item.updateInterval = OneBuckManager.SUB_UPDATE_MINUTES     // every 12 h
    item.userAgent = OneBuckManager.USER_AGENT
    // Persist headers on the subscription itself so periodic
    // SubscriptionUpdater work sends them too.
    item.requestHeaders = JsonUtil.toJson(OneBuckManager.deviceHeaders())
    // Stored before refresh, which reads the subscription back from storage rather than from this
    // object.
    MmkvManager.encodeSubscription(id, item)
    MmkvManager.encodeSettings("onebuck_sub_id", id)
    val count = OneBuckManager.refresh(context)
    // Sync only when the refresh produced servers.
    if (count > 0) SubscriptionUpdater.syncOne(context, id)
    return count
}
