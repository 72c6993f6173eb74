package com.belvetec.ang.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelLazy
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.helper.QRCodeScannerHelper
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.server.BaseServerActivity
import com.belvetec.ang.ui.server.ServerCustomConfigActivity
import com.belvetec.ang.ui.server.ServerGroupActivity
import com.belvetec.ang.ui.server.ServerProxyChainActivity

/** The advanced screen: servers by group, their editors, delay tests and the tunnel switch. */
class MainActivity : BaseComponentActivity() {

    internal val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        ViewModelStoreProvider(this),
        DefaultViewModelFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    private val qrScanner = QRCodeScannerHelper(this)

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) LauncherManager.startService(this)
    }

    /** Set when a screen that changes servers or groups was opened; rebuilds the tabs on return. */
    private var rebuildOnResume = false

    @Composable
    override fun ScreenContent() {
        MainScreen(this, viewModel)
    }

    override fun onResume() {
        super.onResume()
        if (SettingsChangeManager.consumeSetupGroupTab() || rebuildOnResume) {
            rebuildOnResume = false
            viewModel.setupGroupTab(forceRefresh = true)
        }
    }

    /** Starts the tunnel for the selected server, asking for VPN consent first in VPN mode. */
    fun requestServiceStart() {
        if (MmkvManager.selectServer.isNullOrEmpty()) {
            toastError(R.string.main_no_server)
            return
        }
        val consent = if (MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN") VpnService.prepare(this) else null
        if (consent != null) vpnPermission.launch(consent) else LauncherManager.startService(this)
    }

    internal fun stopService() {
        LauncherManager.stopService(this)
    }

    /** Opens [screen]; [guid] names the server to edit (none: a new one). */
    internal fun open(screen: Class<*>, guid: String? = null, rebuild: Boolean = false) {
        rebuildOnResume = rebuildOnResume || rebuild
        startActivity(Intent(this, screen).apply { if (guid != null) putExtra("guid", guid) })
    }

    internal fun edit(row: ServerRow) {
        open(editorOf(row.type), row.guid, rebuild = true)
    }

    internal fun share(guid: String) {
        val link = AngConfigManager.shareLink(guid)
        if (link != null) {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("share", link))
        }
        showShareResultToast(if (link != null) 0 else -1)
    }

    internal fun importFromClipboard() {
        val clip = getSystemService(ClipboardManager::class.java)?.primaryClip
        viewModel.importBatch(clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString())
    }

    internal fun importFromQrCode() {
        qrScanner.launch { text -> if (text != null) viewModel.importBatch(text) }
    }
}

private fun editorOf(type: EConfigType): Class<*> = when (type) {
    EConfigType.VLESS -> BaseServerActivity::class.java
    EConfigType.CUSTOM -> ServerCustomConfigActivity::class.java
    EConfigType.POLICYGROUP -> ServerGroupActivity::class.java
    EConfigType.PROXYCHAIN -> ServerProxyChainActivity::class.java
}
