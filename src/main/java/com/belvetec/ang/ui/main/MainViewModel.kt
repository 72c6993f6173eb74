package com.belvetec.ang.ui.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.Utils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

sealed interface MainAction {
    data class SelectGroup(val groupId: String) : MainAction
}

/** One server as its row shows it; [delay] as stored (0 untested, -1 failed, else ms). */
data class ServerRow(
    val guid: String,
    val remarks: String,
    val type: EConfigType,
    val address: String,
    val delay: Long,
)

data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupId: String = "",
    val selectedServerId: String? = null,
    val doubleColumn: Boolean = false,
    val isRunning: Boolean = false,
    /** The bottom bar's test of the selected server: under way, last result. */
    val testingCurrent: Boolean = false,
    val currentDelay: Long? = null,
)

/** The tabs: "all servers" (if "pref_group_all_display"), the hand-added servers (""), then the subscriptions. */
class MainDataSource(private val context: Context) {
    val subscriptions: List<SubscriptionCache>
        get() = buildList {
            if (MmkvManager.decodeSettingsBool("pref_group_all_display", false)) {
                add(SubscriptionCache(ALL_GROUP_ID, SubscriptionItem(remarks = context.getString(R.string.main_group_all))))
            }
            add(SubscriptionCache("", SubscriptionItem(remarks = context.getString(R.string.main_group_manual))))
            addAll(MmkvManager.decodeSubscriptions())
        }

    val selectServer: String? get() = MmkvManager.selectServer

    fun storedGroupIds(): List<String> = listOf("") + MmkvManager.decodeSubscriptions().map { it.guid }

    fun serverGuids(groupId: String): List<String> =
        if (groupId == ALL_GROUP_ID) MmkvManager.decodeAllServerList()
        else MmkvManager.decodeServerList(groupId)

    companion object {
        const val ALL_GROUP_ID = "__all__"
    }
}

class MainViewModel(app: Application) : AndroidViewModel(app) {

    internal val dataSource = MainDataSource(AppLocaleManager.localizedContext(app))

    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState

    val searchQuery = MutableStateFlow("")

    /** Loaded rows per group id; guarded by [cacheMutex]. */
    internal val groupDataCache = HashMap<String, List<ServerRow>>()
    internal val cacheMutex = Mutex()

    internal val groupServerFlows = ConcurrentHashMap<String, MutableStateFlow<List<ServerRow>>>()

    /** Rows of each group as shown: [groupServerFlows] narrowed by [searchQuery]. */
    internal val groupUiFlows = ConcurrentHashMap<String, StateFlow<List<ServerRow>>>()

    internal val groupLoadMutexes = ConcurrentHashMap<String, Mutex>()

    /** Completed once the selected group of the first setup is loaded. */
    internal val initialPageReady = CompletableDeferred<Unit>()
    internal var preloadJob: Job? = null
    internal val preloadDispatcher = Dispatchers.Default
    private var setupJob: Job? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> _uiState.update { it.copy(isRunning = true) }
                12, 41, 32 -> _uiState.update { it.copy(isRunning = false, currentDelay = null) }
            }
        }
    }

    init {
        ContextCompat.registerReceiver(app, receiver, IntentFilter(MessageHelper.ACTION_UI), Utils.receiverFlags())
        // A running service answers with its state.
        MessageHelper.sendMsg2Service(app, 1, "")
        setupGroupTab()
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(receiver)
    }

    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.SelectGroup -> {
                MmkvManager.encodeSettings(KEY_SELECTED_GROUP, action.groupId)
                _uiState.update { it.copy(selectedGroupId = action.groupId) }
            }
        }
    }

    fun setupGroupTab(forceRefresh: Boolean = false) {
        setupJob?.cancel()
        preloadJob?.cancel()
        _uiState.update { it.copy(doubleColumn = MmkvManager.decodeSettingsBool("pref_double_column_display", false)) }
        setupJob = viewModelScope.launch(block = GroupTabSetup(forceRefresh, this))
    }

    /** The remembered group when it still exists, else the first group ("" with no groups). */
    internal fun resolveSelectedGroup(groups: List<GroupMapItem>): String {
        val stored = MmkvManager.decodeSettingsString(KEY_SELECTED_GROUP)
        return groups.firstOrNull { it.id == stored }?.id ?: groups.firstOrNull()?.id.orEmpty()
    }

    /** Ids of all groups but the selected one, nearest first, the right neighbour before the left. */
    internal fun radialPreloadOrder(groups: List<GroupMapItem>, selectedIndex: Int): List<String> {
        val order = ArrayList<String>(groups.size)
        for (distance in 1 until groups.size) {
            groups.getOrNull(selectedIndex + distance)?.let { order.add(it.id) }
            groups.getOrNull(selectedIndex - distance)?.let { order.add(it.id) }
        }
        return order
    }

    internal fun mutableServerGroupState(groupId: String): MutableStateFlow<List<ServerRow>> {
        val rows = groupServerFlows.getOrPut(groupId) { MutableStateFlow(emptyList()) }
        groupUiFlows.getOrPut(groupId) {
            combine(rows, searchQuery) { list, query ->
                list.filter { it.remarks.contains(query.trim(), true) || it.address.contains(query.trim(), true) }
            }.stateIn(viewModelScope, SharingStarted.Eagerly, rows.value)
        }
        return rows
    }

    fun serverGroupState(groupId: String): StateFlow<List<ServerRow>> {
        mutableServerGroupState(groupId)
        return groupUiFlows.getValue(groupId)
    }

    internal suspend fun loadGroup(groupId: String, forceRefresh: Boolean): List<ServerRow> =
        groupLoadMutexes.getOrPut(groupId) { Mutex() }.withLock {
            val cached = if (forceRefresh) null else cacheMutex.withLock { groupDataCache[groupId] }
            cached ?: withContext(Dispatchers.IO) {
                dataSource.serverGuids(groupId).mapNotNull { guid ->
                    MmkvManager.decodeServerConfig(guid)?.let { p ->
                        val address = if (p.server.isEmpty()) "" else "${p.server}:${p.serverPort}"
                        ServerRow(guid, p.remarks, p.configType, address, MmkvManager.decodeServerDelay(guid))
                    }
                }
            }.also { rows -> cacheMutex.withLock { groupDataCache[groupId] = rows } }
        }

    internal fun updateGroupUi(groupId: String, rows: List<ServerRow>) {
        mutableServerGroupState(groupId).value = rows
    }

    fun selectServer(guid: String) {
        MmkvManager.selectServer = guid
        _uiState.update { it.copy(selectedServerId = guid, currentDelay = null) }
    }

    fun removeServer(guid: String) {
        MmkvManager.removeServer(guid)
        setupGroupTab(forceRefresh = true)
    }

    /** Stores the share links in [text] as hand-added servers; a malformed escape throws. */
    fun importBatch(text: String) {
        viewModelScope.launch {
            val count = withContext(Dispatchers.IO) { runCatching { AngConfigManager.importBatchConfig(text) }.getOrDefault(0) }
            if (count > 0) setupGroupTab(forceRefresh = true) else toastError(R.string.toast_failure)
        }
    }

    fun updateSubscriptions() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { AngConfigManager.updateEnabledSubscriptions() }
            setupGroupTab(forceRefresh = true)
        }
    }

    fun testGroupDelays() {
        val rows = mutableServerGroupState(_uiState.value.selectedGroupId).value
        val limit = Semaphore(MmkvManager.decodeSettingsString("pref_real_ping_concurrency", "16")?.toIntOrNull()?.coerceAtLeast(1) ?: 16)
        rows.forEach { row -> viewModelScope.launch(Dispatchers.IO) { limit.withPermit { measureAndStore(row.guid) } } }
    }

    fun testCurrentServer() {
        val guid = MmkvManager.selectServer ?: return
        if (_uiState.value.testingCurrent) return
        _uiState.update { it.copy(testingCurrent = true) }
        viewModelScope.launch {
            val delay = withContext(Dispatchers.IO) { measureAndStore(guid, CoreServiceManager.measureRunningDelay()) }
            _uiState.update { it.copy(testingCurrent = false, currentDelay = delay) }
        }
    }

    fun sortByTestResults() {
        viewModelScope.launch(block = TestResultSort(this))
    }

    /** Orders each stored group by delay: tested ascending, then untested and failed as they were. */
    internal suspend fun sortByTestResultsInternal() = withContext(Dispatchers.IO) {
        for (groupId in dataSource.storedGroupIds()) {
            val guids = MmkvManager.decodeServerList(groupId)
            val sorted = guids.sortedBy { guid -> MmkvManager.decodeServerDelay(guid).takeIf { it > 0 } ?: Long.MAX_VALUE }
            MmkvManager.encodeServerList(groupId, sorted)
        }
    }

    fun toastError(resId: Int) {
        getApplication<Application>().toastError(resId)
    }

    /** Blocking. */
    private fun measureAndStore(guid: String, delay: Long = CoreServiceManager.measureDelay(guid)): Long {
        MmkvManager.encodeServerDelay(guid, delay)
        groupServerFlows.values.forEach { flow -> flow.update { rows -> rows.map { if (it.guid == guid) it.copy(delay = delay) else it } } }
        return delay
    }

    companion object {
        private const val KEY_SELECTED_GROUP = "main_selected_group"
    }
}
