package com.belvetec.ang.ui.subscription

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The stored subscriptions for [SubSettingActivity] and [SubEditActivity]. Every change that the
 * main screen's group tabs depend on (order, additions, removals, downloads) asks it to rebuild them.
 */
class SubscriptionsViewModel(app: Application) : AndroidViewModel(app) {

    private val _subscriptions = MutableStateFlow(MmkvManager.decodeSubscriptions())
    val subscriptions: StateFlow<List<SubscriptionCache>> = _subscriptions.asStateFlow()

    private val _updating = MutableStateFlow(false)
    val updating: StateFlow<Boolean> = _updating.asStateFlow()

    fun reload() {
        _subscriptions.value = MmkvManager.decodeSubscriptions()
    }

    /** Moves the row at [from] to [to] and stores the new order. */
    fun move(from: Int, to: Int) {
        val list = _subscriptions.value.toMutableList()
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        _subscriptions.value = list
        MmkvManager.encodeSubscriptionOrder(list.map { it.guid })
        SettingsChangeManager.makeSetupGroupTab()
    }

    /** Removes the subscription with its servers and ends its periodic refresh. */
    fun remove(guid: String) {
        MmkvManager.removeSubscription(guid)
        SubscriptionUpdater.syncOne(getApplication(), guid)
        SettingsChangeManager.makeSetupGroupTab()
        reload()
    }

    /** Stores [item] under [guid]; returns the message of the refused field, or null when stored. */
    fun save(guid: String, item: SubscriptionItem): Int? {
        saveError(item)?.let { return it }
        val autoUpdateBefore = MmkvManager.decodeSubscription(guid)?.autoUpdate ?: false
        MmkvManager.encodeSubscription(guid, item.copy(remarks = item.remarks.trim(), url = item.url.trim()))
        if (item.autoUpdate != autoUpdateBefore) SubscriptionUpdater.syncOne(getApplication(), guid)
        SettingsChangeManager.makeSetupGroupTab()
        reload()
        return null
    }

    /** Downloads every enabled subscription off the main thread; [onDone] gets the number of servers. */
    fun updateAll(onDone: (Int) -> Unit) {
        if (_updating.value) return
        _updating.value = true
        viewModelScope.launch {
            val count = withContext(Dispatchers.IO) {
                MmkvManager.decodeSubscriptions().filter { it.subscription.enabled }.sumOf {
                    runCatching { AngConfigManager.updateConfigViaSub(it).configCount }
                        .onFailure { e -> LogUtil.e("com.example.vpn", "Subscription update failed", e) }
                        .getOrDefault(0)
                }
            }
            SettingsChangeManager.makeSetupGroupTab()
            reload()
            _updating.value = false
            onDone(count)
        }
    }

    companion object {
        /** The save rules: a name and an http(s) url. */
        fun saveError(item: SubscriptionItem): Int? = when {
            item.remarks.isBlank() -> R.string.sub_error_remarks
            !Utils.isValidUrl(item.url) -> R.string.sub_error_url
            else -> null
        }
    }
}
