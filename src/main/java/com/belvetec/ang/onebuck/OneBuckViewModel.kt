package com.belvetec.ang.onebuck

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class OneBuckViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(
        OneBuckUiState(
            hasSubscription = OneBuckManager.hasSubscription(),
            expireAt = OneBuckManager.expireAt(),
            noExpiry = OneBuckManager.noExpiry(),
            showBackgroundPrompt = !MmkvManager.decodeSettingsBool(KEY_BACKGROUND_ASKED, false),
        )
    )
    val state: StateFlow<OneBuckUiState> = _state.asStateFlow()

    /** One-shot messages as string-resource ids. */
    private val _message = MutableStateFlow<Int?>(null)
    val message: StateFlow<Int?> = _message.asStateFlow()

    private var connectTimeout: Job? = null
    private var downloaded: File? = null
    private var release: OneBuckUpdater.Release? = null

    /** Activity channel from the connector (daemon state + live speed). */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing "key" reads as 0 and a null intent as null. Neither matches a branch, so
            // both are ignored.
            when (intent?.getIntExtra("key", 0)) {
                // running / start succeeded
                11, 31 -> setRunning(true)
                // not running / stop succeeded
                12, 41 -> setRunning(false)
                // start failed
                32 -> {
                    connectTimeout?.cancel()
                    _state.update { it.copy(vpn = VpnState.FAILED, connectedSince = null) }
                    stopSpeed()
                }
                // traffic counters
                OneBuckTraffic.MSG_TRAFFIC -> {
                    // From API 33 the typed overload is used. Older versions fall back to the
                    // untyped call and a safe cast.
                    val p = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.getSerializableExtra("content", String::class.java)
                    else @Suppress("DEPRECATION") intent.getSerializableExtra("content") as? String
                    val v = p?.split(',')?.mapNotNull { it.toLongOrNull() }
                    // The payload is "upSpeed,downSpeed,upTotal,downTotal". For example,
                    // "10,20,300,400" gives speeds 10 and 20 and totals 300 and 400. Any
                    // non-numeric field is dropped, so the size check rejects the whole tick.
                    // Ticks are ignored unless the state is ON, so a late tick cannot refill
                    // counters that stopSpeed has just zeroed.
                    if (v != null && v.size == 4 && _state.value.vpn == VpnState.ON) {
                        _state.update {
                            it.copy(
                                uploadTotal = v[2],
                                downloadTotal = v[3],
                                uploadSpeed = v[0],
                                downloadSpeed = v[1]
                            )
                        }
                    }
                }
            }
        }
    }

    init {
        ContextCompat.registerReceiver(
            app,
            receiver,
            IntentFilter(MessageHelper.ACTION_UI),
            Utils.receiverFlags()
        )
        // Register with the service so a still-running daemon answers with its
        // current state; the service is the source of truth for the button.
        MessageHelper.sendMsg2Service(app, 1, "")
        viewModelScope.launch { OneBuckManager.initialLoad(app, this@OneBuckViewModel) }
    }

    private fun setRunning(running: Boolean) {
        // Any state report ends the connect wait, so the timeout cannot later overwrite an ON or
        // OFF state with FAILED.
        connectTimeout?.cancel()
        if (running) {
            // Anchor the duration display on the first RUNNING tick of the
            // session, then carry it across fresh ViewModel instances (the
            // user re-opens the app onto a connection that stayed up).
            val existing = MmkvManager.decodeSettingsLong(KEY_CONNECTED_SINCE, 0)
            // A stored anchor of 0 or less means no session, so this tick starts one. A positive
            // anchor is reused, so the timer keeps counting from the real start.
            val anchor = existing.takeIf { it > 0 } ?: System.currentTimeMillis().also {
                MmkvManager.encodeSettings(KEY_CONNECTED_SINCE, it)
            }
            _state.update { it.copy(vpn = VpnState.ON, connectedSince = anchor) }
        } else {
            MmkvManager.encodeSettings(KEY_CONNECTED_SINCE, 0L)
            _state.update {
                // A FAILED state survives the "not running" broadcast that follows a failed start,
                // so the failure stays visible until clearFailure or a new start replaces it.
                if (it.vpn == VpnState.FAILED) it else it.copy(vpn = VpnState.OFF, connectedSince = null)
            }
            stopSpeed()
        }
    }

    /** Switch on: make sure a server is selected, then start the service. */
    fun startVpn() {
        val ctx = getApplication<Application>()
        if (!OneBuckManager.ensureSelected()) return
        OneBuckManager.setAutostart(true) // app wanted on → boot starts it
        // New session — drop the previous session's timer before reconnecting.
        MmkvManager.encodeSettings(KEY_CONNECTED_SINCE, 0L)
        _state.update { it.copy(vpn = VpnState.CONNECTING) }
        LauncherManager.startService(ctx)
        connectTimeout?.cancel()
        connectTimeout = viewModelScope.launch {
            delay(25_000)
            // The check only acts if no RUNNING, stopped or failed broadcast arrived within 25
            // seconds. Any of those changes the state away from CONNECTING, and setRunning also
            // cancels this job.
            if (_state.value.vpn == VpnState.CONNECTING) {
                _state.update { it.copy(vpn = VpnState.FAILED) }
            }
        }
    }

    /** Switch off; "last on" is remembered so boot restores this choice. */
    fun stopVpn() {
        OneBuckManager.setAutostart(false)
        LauncherManager.stopService(getApplication())
        // The state is set to OFF right away, including from FAILED, without waiting for the
        // service's broadcast.
        _state.update { it.copy(vpn = VpnState.OFF, connectedSince = null) }
        stopSpeed()
    }

    /**
     * Import or replace the subscription from pasted text / a scanned code.
     * With [fromLink], a link that differs from the current subscription waits
     * for confirmation first. [onDone] receives whether anything was imported;
     * a message is emitted either way.
     */
    fun importFrom(text: String?, fromLink: Boolean = false, onDone: (Boolean) -> Unit = {}) {
        val url = OneBuckManager.extractSubscriptionUrl(text)
        if (url == null) {
            _message.value = R.string.ob_import_bad_link
            return
        }
        val current = OneBuckManager.subscriptionUrl()
        // Only a link that differs from an existing subscription asks first. With no subscription,
        // or the same link, the import runs directly.
        if (fromLink && current != null && current != url) {
            _state.update { it.copy(pendingImport = url) }
            return
        }
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // An exception counts as zero imported, so the failure message and onDone(false) still
            // follow.
            val count = runCatching {
                OneBuckManager.importSubscription(getApplication(), url)
            }.onFailure { LogUtil.e("com.onebuck.vpn", "OneBuck: import failed", it) }
             .getOrDefault(0)
            syncSubscription()
            _state.update { it.copy(busy = false) }
            _message.value =
                if (count > 0) R.string.ob_import_ok else R.string.ob_import_failed
            onDone(count > 0)
        }
    }

    /** Resolve a pending replace prompt from the UI. */
    fun confirmImport(replace: Boolean) {
        val url = _state.value.pendingImport
        _state.update { it.copy(pendingImport = null) }
        // This call leaves fromLink false, so the confirmed link is imported without prompting a
        // second time.
        if (replace && url != null) importFrom(url)
    }

    /** Manual subscription refresh. */
    fun refreshSubscription() {
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val count = OneBuckManager.refresh(getApplication())
            syncSubscription()
            _state.update { it.copy(busy = false) }
            _message.value =
                if (count > 0) R.string.ob_refresh_done else R.string.ob_import_failed
        }
    }

    /** Look for a newer version.
     *  @param manual report the outcome to the user */
    fun checkUpdate(manual: Boolean = true) {
        viewModelScope.launch {
            runCatching { OneBuckUpdater.check() }
                .onSuccess {
                    release = it
                    _state.update { s -> s.copy(updateVersion = it?.version) }
                    if (manual) {
                        _message.value =
                            if (it != null) R.string.ob_update_found else R.string.ob_up_to_date
                    }
                }
                .onFailure {
                    LogUtil.e("com.onebuck.vpn", "OneBuck: update check failed", it)
                    if (manual) _message.value = R.string.ob_update_check_failed
                }
        }
    }

    /**
     * One button: download (with progress), then the install prompt.
     * Without install permission its settings screen opens; a file that was
     * already downloaded for this version is reused on the next tap.
     */
    fun installUpdate() {
        val app = getApplication<Application>()
        val rel = release ?: return
        // A non-null progress means a download is under way, so repeated taps do nothing until it
        // ends.
        if (_state.value.updateProgress != null) return
        // When installing is not possible, the release URL is opened in a browser instead.
        if (!OneBuckUpdater.mayInstall(app)) {
            // Nowhere to go (no browser installed) → a message, not a crash
            runCatching {
                app.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(rel.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                _message.value = R.string.ob_update_browser
            }.onFailure {
                LogUtil.e("com.onebuck.vpn", "OneBuck: no browser for the update link", it)
                _message.value = R.string.ob_update_failed
            }
            return
        }
        if (!OneBuckUpdater.canInstall(app)) {
            _message.value = R.string.ob_update_allow
            runCatching {
                app.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { // no settings screen on this ROM
                LogUtil.e("com.onebuck.vpn", "OneBuck: install permission screen unavailable", it)
            }
            return
        }
        viewModelScope.launch {
            // The earlier file is reused only if it still exists and its name contains this
            // release's version. Otherwise it is downloaded again.
            val file = downloaded?.takeIf { it.exists() && it.name.contains(rel.version) }
                ?: run {
                    _state.update { it.copy(updateProgress = 0) }
                    val f = OneBuckUpdater.download(app, rel) { p ->
                        _state.update { it.copy(updateProgress = p) }
                    }
                    // Progress returns to null before the null check. A failed download therefore
                    // does not leave later taps blocked by the guard above.
                    _state.update { it.copy(updateProgress = null) }
                    f
                }
            if (file == null) {
                _message.value = R.string.ob_update_failed
                return@launch
            }
            downloaded = file
            runCatching { app.startActivity(OneBuckUpdater.installIntent(app, file)) }
                .onFailure {
                    LogUtil.e("com.onebuck.vpn", "OneBuck: no installer for the update", it)
                    _message.value = R.string.ob_update_failed
                }
        }
    }

    /** Called when the UI returns to the foreground: runs a due update check
     *  quietly and refreshes a subscription that is older than 30 minutes. */
    fun onResume() {
        if (OneBuckUpdater.checkDue()) checkUpdate(manual = false)
        if (OneBuckManager.subscriptionId() != null
            && !_state.value.busy
            && System.currentTimeMillis() - OneBuckManager.refreshedAt() >= 30 * 60_000L
        ) {
            viewModelScope.launch {
                OneBuckManager.refresh(getApplication())
                syncSubscription()
            }
        }
    }

    fun sendReport(message: String, email: String, onSent: () -> Unit) {
        // The in-flight flag is set before the coroutine starts, so a second tap returns here.
        if (_state.value.reportSending) return // rapid double-tap guard
        if (message.isBlank()) {
            _message.value = R.string.ob_report_empty
            return
        }
        // The state name is captured at the tap, before any later change.
        val state = _state.value.vpn.name
        _state.update { it.copy(reportSending = true) }
        viewModelScope.launch {
            val ok = OneBuckManager.sendReport(getApplication(), message.trim(), email.trim(), state)
            _state.update { it.copy(reportSending = false) }
            _message.value = if (ok) R.string.ob_report_sent else R.string.ob_report_failed
            if (ok) onSent()
        }
    }

    /** Battery-whitelist status reported by the screen. */
    fun setBatteryUnrestricted(value: Boolean) =
        _state.update { it.copy(batteryUnrestricted = value) }

    /** The one-time background prompt has been answered. */
    fun backgroundAsked() {
        MmkvManager.encodeSettings(KEY_BACKGROUND_ASKED, true)
        _state.update { it.copy(showBackgroundPrompt = false) }
    }

    /**
     * Clearing to null lets the same string id be emitted again, because a StateFlow does not
     * re-emit an equal value.
     */
    fun consumeMessage() { _message.value = null }
    fun clearFailure() {
        // Only FAILED is reset, so a CONNECTING or ON state is left untouched.
        _state.update { if (it.vpn == VpnState.FAILED) it.copy(vpn = VpnState.OFF) else it }
    }

    /** Copy the stored subscription facts into the state. */
    private fun syncSubscription() {
        _state.update {
            it.copy(
                hasSubscription = OneBuckManager.hasSubscription(),
                expireAt = OneBuckManager.expireAt(),
                noExpiry = OneBuckManager.noExpiry()
            )
        }
    }

    private fun stopSpeed() = _state.update {
        it.copy(uploadSpeed = 0, downloadSpeed = 0, uploadTotal = 0, downloadTotal = 0)
    }

    override fun onCleared() {
        val ctx = getApplication<Application>()
        // Message 2 pairs with the registration message 1 sent in init. Each step is wrapped so
        // one failure cannot skip the other or super.onCleared.
        runCatching { MessageHelper.sendMsg2Service(ctx, 2, "") }
        runCatching { ctx.unregisterReceiver(receiver) }
        super.onCleared()
    }

    companion object {
        private const val KEY_CONNECTED_SINCE = "onebuck_connected_since"
        private const val KEY_BACKGROUND_ASKED = "onebuck_background_asked"
    }
}
