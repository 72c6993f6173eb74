/*
 * Wraps five MMKV instances opened in multi-process mode, one each for settings, an index store,
 * full server profiles, subscriptions and delays. Records are written as JSON strings and read
 * back through JsonUtil.fromJsonSafe, so a record that fails to parse reads as null or as an empty
 * list. The index store holds the subscription order and, for each subscription id, a JSON array
 * of server guids. encodeSubscription and encodeServerConfig add ids to those lists, and
 * removeSubscription and removeServer clear both the records and the lists. The settings calls
 * also back Compose state through StoredState.
 */
package com.belvetec.ang.handler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV

/**
 * The app's storage: settings, subscriptions (in the user's order), servers per subscription ("" for
 * servers added by hand), server profiles, the selected server and measured delays.
 */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SUBSCRIPTION_ORDER = "SUBSCRIPTION_ORDER"

    /**
     * Each getter calls mmkvWithID on every access rather than keeping the instance; multi-process
     * mode lets other processes of the app open the same files.
     */
    private val settingsStorage get() = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
    private val mainStorage get() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    private val profileStorage get() = MMKV.mmkvWithID("PROFILE_FULL_CONFIG", MMKV.MULTI_PROCESS_MODE)
    private val subStorage get() = MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE)
    private val delayStorage get() = MMKV.mmkvWithID("SERVER_DELAY", MMKV.MULTI_PROCESS_MODE)

    //region settings
    fun encodeSettings(key: String, value: Boolean) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: Int) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: Long) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: String?) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: MutableSet<String>) = settingsStorage.encode(key, value)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false) = settingsStorage.decodeBool(key, defaultValue)
    fun decodeSettingsInt(key: String, defaultValue: Int) = settingsStorage.decodeInt(key, defaultValue)
    fun decodeSettingsLong(key: String, defaultValue: Long) = settingsStorage.decodeLong(key, defaultValue)
    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)
    fun decodeSettingsString(key: String, defaultValue: String?): String? = settingsStorage.decodeString(key, defaultValue)
    /**
     * toMutableSet returns a new set, so changing the result writes nothing back; the result is
     * null when the key is absent.
     */
    fun decodeSettingsStringSet(key: String): MutableSet<String>? = settingsStorage.decodeStringSet(key)?.toMutableSet()

    /** A Boolean setting as Compose state; each write is stored at once. */
    @Composable
    fun rememberMmkvBool(key: String, defaultValue: Boolean): MutableState<Boolean> =
        remember(key) { StoredState(decodeSettingsBool(key, defaultValue)) { encodeSettings(key, it) } }

    /** A String setting as Compose state; each write is stored at once. */
    @Composable
    fun rememberMmkvString(key: String, defaultValue: String): MutableState<String> =
        remember(key) { StoredState(decodeSettingsString(key, defaultValue) ?: defaultValue) { encodeSettings(key, it) } }

    /**
     * The setter updates the snapshot state first, so recomposition sees the new value, and then
     * calls store, so every assignment is persisted.
     */
    private class StoredState<T>(initial: T, private val store: (T) -> Unit) : MutableState<T> {
        private val state = mutableStateOf(initial)
        override var value: T
            get() = state.value
            set(value) {
                state.value = value
                store(value)
            }

        override fun component1(): T = value
        /**
         * The setter lambda goes through value, so writes made through destructuring are persisted
         * as well.
         */
        override fun component2(): (T) -> Unit = { value = it }
    }
    //endregion

    //region subscriptions
    fun decodeSubscriptions(): List<SubscriptionCache> {
        // An id that is listed in the order but whose record is missing or unreadable is dropped
        // here, yet it stays in the stored order.
        return subscriptionOrder().mapNotNull { id -> decodeSubscription(id)?.let { SubscriptionCache(id, it) } }
    }

    fun decodeSubscription(subscriptionId: String): SubscriptionItem? =
        subStorage.decodeString(subscriptionId)?.let { JsonUtil.fromJsonSafe(it, SubscriptionItem::class.java) }

    fun encodeSubscription(subscriptionId: String, item: SubscriptionItem) {
        subStorage.encode(subscriptionId, JsonUtil.toJson(item))
        val order = subscriptionOrder()
        // A new id is appended at the end; an id already listed keeps its place, and only its JSON
        // is overwritten.
        if (subscriptionId !in order) encodeSubscriptionOrder(order + subscriptionId)
    }

    /** Removes the subscription and its servers. */
    fun removeSubscription(subscriptionId: String) {
        subStorage.removeValueForKey(subscriptionId)
        encodeSubscriptionOrder(subscriptionOrder() - subscriptionId)
        // The guid list is read before its key is deleted on the next line; removeServer rewrites
        // that same key for each server, so deleting it last clears whatever those rewrites leave
        // behind.
        decodeServerList(subscriptionId).forEach { removeServer(it) }
        mainStorage.removeValueForKey(serverListKey(subscriptionId))
    }

    /**
     * Overwrites the whole order; a subscription whose id is left out stops appearing in
     * decodeSubscriptions even though its record remains.
     */
    fun encodeSubscriptionOrder(ids: List<String>) {
        mainStorage.encode(KEY_SUBSCRIPTION_ORDER, JsonUtil.toJson(ids))
    }

    /**
     * Missing or unparseable JSON gives an empty list.
     */
    private fun subscriptionOrder(): List<String> =
        mainStorage.decodeString(KEY_SUBSCRIPTION_ORDER)
            ?.let { JsonUtil.fromJsonSafe(it, Array<String>::class.java)?.toList() }
            .orEmpty()
    //endregion

    //region servers
    var selectServer: String?
        get() = mainStorage.decodeString(KEY_SELECTED_SERVER)
        set(value) {
            // removeServer assigns null here to clear the selection.
            mainStorage.encode(KEY_SELECTED_SERVER, value)
        }

    /** Server guids of one subscription ("" for servers added by hand), in their stored order. */
    fun decodeServerList(subscriptionId: String): List<String> =
        mainStorage.decodeString(serverListKey(subscriptionId))
            ?.let { JsonUtil.fromJsonSafe(it, Array<String>::class.java)?.toList() }
            .orEmpty()

    /** Every stored server: the hand-added ones (subscription id ""), then each subscription's. */
    fun decodeAllServerList(): List<String> =
        (listOf("") + decodeSubscriptions().map { it.guid }).flatMap { decodeServerList(it) }

    fun encodeServerList(subscriptionId: String, guids: List<String>) {
        mainStorage.encode(serverListKey(subscriptionId), JsonUtil.toJson(guids))
    }

    /**
     * Null when no profile is stored under guid or its JSON cannot be parsed.
     */
    fun decodeServerConfig(guid: String): ProfileItem? =
        profileStorage.decodeString(guid)?.let { JsonUtil.fromJsonSafe(it, ProfileItem::class.java) }

    /** Stores [profile] and adds [guid] to the list of its subscription when it is new there. */
    fun encodeServerConfig(guid: String, profile: ProfileItem) {
        profileStorage.encode(guid, JsonUtil.toJson(profile))
        // The guid is filed under the profile's current subscriptionId; only that list is updated,
        // so a guid already listed under another subscription stays there too.
        val list = decodeServerList(profile.subscriptionId)
        if (guid !in list) encodeServerList(profile.subscriptionId, list + guid)
    }

    fun removeServer(guid: String) {
        // Without a stored profile the owning list is unknown, so nothing is removed, not even the
        // delay.
        val profile = decodeServerConfig(guid) ?: return
        encodeServerList(profile.subscriptionId, decodeServerList(profile.subscriptionId) - guid)
        profileStorage.removeValueForKey(guid)
        delayStorage.removeValueForKey(guid)
        // The selection is read back from storage and cleared only when it points at this guid.
        if (selectServer == guid) selectServer = null
    }

    /** Last measured delay in ms; 0 untested, -1 failed. */
    fun decodeServerDelay(guid: String): Long = delayStorage.decodeLong(guid, 0L)

    fun encodeServerDelay(guid: String, delay: Long) {
        delayStorage.encode(guid, delay)
    }

    /**
     * For example, subscription id "abc" gives the key "SERVERS_abc".
     */
    private fun serverListKey(subscriptionId: String) = "SERVERS_$subscriptionId"
    //endregion
}
