/*
 * Hosts the main Compose screen and the actions it calls back into: starting the VPN service,
 * opening editor and other screens, sharing a server link, and importing configurations from the
 * clipboard or a QR code. Screens opened through open mark the group tabs for a rebuild. onResume
 * consumes that mark and asks the view model for a forced refresh, so edits made elsewhere show on
 * return.
 */
package com.belvetec.ang.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelLazy
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.helper.QRCodeScannerHelper
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.server.BaseServerActivity
import com.belvetec.ang.ui.server.ServerCustomConfigActivity
import com.belvetec.ang.ui.server.ServerGroupActivity
import com.belvetec.ang.ui.server.ServerProxyChainActivity

class MainActivity : BaseComponentActivity() {

    internal val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        ViewModelStoreProvider(this),
        DefaultViewModelFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    private val qrScanner = QRCodeScannerHelper(this)

    /**
     * Registered as a field initializer, which the result API requires before the activity starts;
     * the service starts only if the user grants VPN consent.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) LauncherManager.startService(this)
    }

    @Composable
    override fun ScreenContent() {
        MainScreen(this, viewModel)
    }

    override fun onResume() {
        super.onResume()
        if (SettingsChangeManager.consumeSetupGroupTab()) viewModel.setupGroupTab(forceRefresh = true)
    }

    fun requestServiceStart() {
        // prepare returns null when consent was already given, so the service starts at once;
        // otherwise the system consent screen comes first.
        val consent = VpnService.prepare(this)
        if (consent != null) vpnPermission.launch(consent) else LauncherManager.startService(this)
    }

    /** Opens [screen] ([guid]: the server to edit); the tabs are rebuilt on return. */
    internal fun open(screen: Class<*>, guid: String? = null) {
        SettingsChangeManager.makeSetupGroupTab()
        startActivity(Intent(this, screen).apply { if (guid != null) putExtra("guid", guid) })
    }

    internal fun share(guid: String) {
        val link = AngConfigManager.shareLink(guid)
        if (link != null) getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("share", link))
        showShareResultToast(if (link != null) 0 else -1)
    }

    internal fun importFromClipboard() {
        val clip = getSystemService(ClipboardManager::class.java)?.primaryClip
        // Only the clipboard's first item is read; with no clip, importBatch gets an empty string.
        viewModel.importBatch(clip?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty())
    }

    internal fun importFromQrCode() {
        qrScanner.launch { it?.let(viewModel::importBatch) }
    }
}

/**
 * The when has no else branch, so adding an EConfigType value fails compilation until it gets an
 * editor here.
 */
internal fun editorOf(type: EConfigType): Class<*> = when (type) {
    EConfigType.VLESS -> BaseServerActivity::class.java
    EConfigType.CUSTOM -> ServerCustomConfigActivity::class.java
    EConfigType.POLICYGROUP -> ServerGroupActivity::class.java
    EConfigType.PROXYCHAIN -> ServerProxyChainActivity::class.java
}
