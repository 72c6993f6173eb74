/*
 * Keeps the stored subscriptions in a state flow read from MmkvManager and writes every edit back
 * to that store. Each edit changes storage first and then updates the flow, either by re-reading
 * storage or, for a reorder, by setting the new list directly. Each change also calls
 * makeSetupGroupTab. updateAll downloads on the IO dispatcher and hands its count back on the main
 * thread.
 */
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
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The stored subscriptions; every change asks the main screen to rebuild its group tabs. */
class SubscriptionsViewModel(app: Application) : AndroidViewModel(app) {

    private val _subscriptions = MutableStateFlow(MmkvManager.decodeSubscriptions())
    val subscriptions: StateFlow<List<SubscriptionCache>> = _subscriptions.asStateFlow()

    fun reload() {
        _subscriptions.value = MmkvManager.decodeSubscriptions()
    }

    /**
     * The target index applies to the list after removal: move(0, 2) on [A, B, C] takes A out,
     * leaving [B, C], then inserts it at 2, giving [B, C, A]. An index out of range throws before
     * anything is stored.
     */
    fun move(from: Int, to: Int) {
        val list = _subscriptions.value.toMutableList()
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

    /** Returns the message of the refused field, or null when stored. */
    fun save(guid: String, item: SubscriptionItem): Int? {
        // Remarks are checked before the URL, so an item that fails both checks gets only the
        // remarks message.
        saveError(item)?.let { return it }
        // isBlank and isValidUrl both ignore surrounding whitespace, so the trimmed values stored
        // here pass the same checks.
        MmkvManager.encodeSubscription(guid, item.copy(remarks = item.remarks.trim(), url = item.url.trim()))
        SubscriptionUpdater.syncOne(getApplication(), guid)
        SettingsChangeManager.makeSetupGroupTab()
        return null
    }

    /** Downloads every enabled subscription off the main thread; [onDone] gets the number of servers. */
    fun updateAll(onDone: (Int) -> Unit) {
        viewModelScope.launch {
            val count = withContext(Dispatchers.IO) { AngConfigManager.updateEnabledSubscriptions() }
            SettingsChangeManager.makeSetupGroupTab()
            reload()
            onDone(count)
        }
    }

    companion object {
        fun saveError(item: SubscriptionItem): Int? = when {
            item.remarks.isBlank() -> R.string.sub_error_remarks
            !Utils.isValidUrl(item.url) -> R.string.sub_error_url
            else -> null
        }
    }
}
