package com.belvetec.ang.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.onebuck.OneBuckTraffic
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.net.InetAddress
import proxycore.TunEngine

/**
 * The tunnel: runs the core for the selected server and, in VPN mode ("pref_mode" "VPN", the
 * default), the VPN interface whose packets the tunnel engine hands to the core's socks inbound.
 * A start while running rebuilds everything with the current settings; [ACTION_STOP] stops it.
 * Reports to the screens through [MessageHelper]: 11/12 on register, 31/32 on start, 41 on stop.
 */
class TunnelVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getIntExtra("key", 0) == 1) {
                MessageHelper.sendMsg2UI(this@TunnelVpnService, if (CoreServiceManager.isRunning()) 11 else 12, "")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(MessageHelper.ACTION_SERVICE), Utils.receiverFlags()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stop(41)
        } else {
            startForeground(NOTIFICATION_ID, notification())
            startTunnel()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() = stop(41)

    override fun onDestroy() {
        if (CoreServiceManager.isRunning()) {
            shutdown()
            MessageHelper.sendMsg2UI(this, 41, "")
        }
        runCatching { unregisterReceiver(receiver) }
        super.onDestroy()
    }

    private fun startTunnel() {
        shutdown()
        val guid = MmkvManager.selectServer
        runCatching {
            val config = checkNotNull(guid?.let { CoreConfigManager.build(this, it) }) { "no config for server $guid" }
            CoreServiceManager.startCore(config.toString())
            if (MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN") {
                val device = checkNotNull(establishInterface()) { "VPN interface not established" }
                tun = device
                TunEngine.start(device.fd, CoreConfigManager.socksPort())
            }
        }.onSuccess {
            OneBuckTraffic.start(this)
            MessageHelper.sendMsg2UI(this, 31, "")
        }.onFailure {
            LogUtil.e("com.example.vpn", "tunnel start failed", it)
            stop(32)
        }
    }

    /** Stops the core and the interface, posts [message] and ends the service. */
    private fun stop(message: Int) {
        shutdown()
        MessageHelper.sendMsg2UI(this, message, "")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun shutdown() {
        OneBuckTraffic.stop()
        TunEngine.stop()
        runCatching { tun?.close() }
        tun = null
        CoreServiceManager.stopCore()
    }

    private fun establishInterface(): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName("10.10.14.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Per-app set: bypassed apps are disallowed, otherwise only the listed apps use the tunnel.
        val perApp = MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)
        val bypass = MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
        if (perApp) {
            MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty().forEach { app ->
                runCatching { if (bypass) builder.addDisallowedApplication(app) else builder.addAllowedApplication(app) }
                    .onFailure { LogUtil.e("com.example.vpn", "per-app package not installed: $app", it) }
            }
        }
        // The app's own connections (the core's) must not loop back into the tunnel.
        if (!perApp || bypass) runCatching { builder.addDisallowedApplication(packageName) }
        return builder.establish()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.belvetec.ang.action.STOP_TUNNEL"
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 1
    }
}
