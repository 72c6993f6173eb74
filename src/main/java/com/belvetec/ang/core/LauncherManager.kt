package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.LogUtil

/**
 * Starts and stops [TunnelVpnService] for the selected server. The service itself reads
 * "pref_mode": VPN (the default) or proxy-only without an interface.
 */
object LauncherManager {
    fun startService(context: Context) {
        val guid = MmkvManager.selectServer
        if (guid.isNullOrEmpty() || MmkvManager.decodeServerConfig(guid) == null) {
            LogUtil.e("com.example.vpn", "no server selected, the tunnel is not started")
            MessageHelper.sendMsg2UI(context, 32, "")
            return
        }
        ContextCompat.startForegroundService(context, Intent(context, TunnelVpnService::class.java))
    }

    fun stopService(context: Context) {
        runCatching {
            context.startService(Intent(context, TunnelVpnService::class.java).setAction(TunnelVpnService.ACTION_STOP))
        }.onFailure { LogUtil.e("com.example.vpn", "stopping the tunnel failed", it) }
    }

    /** Starts again with the current settings, only while the tunnel runs (a start while running rebuilds it). */
    fun restartService(context: Context) {
        if (CoreServiceManager.isRunning()) startService(context)
    }
}
