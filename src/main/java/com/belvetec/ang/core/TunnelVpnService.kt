/*
 * Runs a foreground VpnService that owns one session: the core through CoreServiceManager, in VPN
 * mode the interface plus TunEngine feeding it, and the traffic sampler. Each start first tears
 * down whatever runs, then builds the config, starts the core, and only in VPN mode establishes
 * the interface and starts TunEngine on its descriptor and the core's socks port. Any failing step
 * stops the service. The registered receiver answers status queries with whether the core runs.
 */
package com.belvetec.ang.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.text.format.Formatter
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
    /**
     * Kept so shutdown can close it; stays null in proxy-only mode.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Records whether speeds are on screen, so one more update clears them after the setting is
     * turned off.
     */
    private var speedShown = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only broadcasts whose "key" extra is 1 get a reply.
            if (intent?.getIntExtra("key", 0) == 1) {
                MessageHelper.sendMsg2UI(this@TunnelVpnService, if (CoreServiceManager.isRunning()) 11 else 12, "")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered for the service's lifetime and released in onDestroy.
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(MessageHelper.ACTION_SERVICE), Utils.receiverFlags()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stop(41)
        } else {
            // A service started with startForegroundService must call startForeground promptly, so
            // this comes before the start work.
            startForeground(NOTIFICATION_ID, notification())
            startTunnel()
        }
        // After the process is killed the system does not restart the tunnel.
        return START_NOT_STICKY
    }

    override fun onRevoke() = stop(41)

    override fun onDestroy() {
        // stop has already stopped the core by the time its stopSelf leads here, so 41 is posted
        // only once.
        if (CoreServiceManager.isRunning()) {
            shutdown()
            MessageHelper.sendMsg2UI(this, 41, "")
        }
        runCatching { unregisterReceiver(receiver) }
        super.onDestroy()
    }

    private fun startTunnel() {
        // Tearing down first makes a repeated start rebuild with current settings instead of
        // running a second core or interface.
        shutdown()
        val guid = MmkvManager.selectServer
        runCatching {
            val config = checkNotNull(guid?.let { CoreConfigManager.build(this, it) }) { "no config for server $guid" }
            // The core starts first because TunEngine needs its socks port.
            CoreServiceManager.startCore(config)
            if (MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN") {
                // One MTU is shared by the interface and the engine.
                val mtu = CoreConfigManager.int("pref_vpn_mtu", 1500)
                val device = checkNotNull(establishInterface(mtu)) { "VPN interface not established" }
                tun = device
                TunEngine.start(
                    device.fd, CoreServiceManager.socksPort, mtu, MmkvManager.decodeSettingsBool("pref_use_hev_tunnel_v2", true),
                    CoreConfigManager.setting("pref_hev_tunnel_loglevel", "warn"),
                    CoreConfigManager.int("pref_hev_tunnel_rw_timeout_v2", 300),
                )
            }
        }.onSuccess {
            OneBuckTraffic.start(this)
            MessageHelper.sendMsg2UI(this, 31, "")
        }.onFailure {
            LogUtil.e("com.example.vpn", "tunnel start failed", it)
            // Any exception above lands here; the partial session is torn down and 32 is posted.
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
        // Teardown order: sampler, engine, interface, then core.
        OneBuckTraffic.stop()
        TunEngine.stop()
        runCatching { tun?.close() }
        tun = null
        CoreServiceManager.stopCore()
    }

    /** The interface: the settings' address row (x = 1), MTU, DNS servers, IPv6 and LAN bypass. */
    private fun establishInterface(mtu: Int): ParcelFileDescriptor? {
        // Each row holds an IPv4 and an IPv6 address with "x" replaced by "1"; an index outside
        // the array takes the first row.
        val rows = resources.getStringArray(R.array.vpn_interface_address)
        val row = rows.getOrElse(CoreConfigManager.int("pref_vpn_interface_address_config_index", 0)) { rows[0] }
            .split(',').map { InetAddress.getByName(it.trim().replace("x", "1")) }
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(mtu)
            .addAddress(row[0], 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // The IPv6 address and default route are added only when the IPv6 setting is on.
        if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled", false)) builder.addAddress(row[1], 126).addRoute(InetAddress.getByName("::"), 0)
        CoreConfigManager.list("pref_vpn_dns", CoreConfigManager.PUBLIC_DNS).forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        // excludeRoute needs API 33; on older systems private ranges still enter the tunnel and
        // reach the core's direct rule.
        if (CoreConfigManager.bypassLan() && Build.VERSION.SDK_INT >= 33) CoreConfigManager.PRIVATE_RANGES.forEach {
            builder.excludeRoute(IpPrefix(InetAddress.getByName(it.substringBefore('/')), it.substringAfter('/').toInt()))
        }
        // Per-app set: bypassed apps are disallowed, otherwise only the listed apps use the tunnel.
        val perApp = MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)
        val bypass = MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
        // The builder rejects mixing allowed and disallowed apps, so the own-package exclusion
        // below applies only when nothing was allowed.
        if (perApp) {
            MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty().forEach { app ->
                runCatching { if (bypass) builder.addDisallowedApplication(app) else builder.addAllowedApplication(app) }
                    .onFailure { LogUtil.e("com.example.vpn", "per-app package not installed: $app", it) }
            }
        }
        // The app's own connections (the core's) must not loop back into the tunnel.
        if (!perApp || bypass) runCatching { builder.addDisallowedApplication(packageName) }
        // Returns null when the app lacks VPN permission, which startTunnel turns into a failure.
        return builder.establish()
    }

    /** Called each traffic sample: the notification shows the speeds while "pref_speed_enabled" is on. */
    fun showSpeed(down: Long, up: Long) {
        // Read at every sample, so toggling the setting takes effect on the next one.
        val on = MmkvManager.decodeSettingsBool("pref_speed_enabled", false)
        if (!on && !speedShown) return
        // A null text clears the notification's content line.
        val text = if (!on) null else listOf(R.string.ob_download to down, R.string.ob_upload to up).joinToString(" · ") { (title, speed) ->
            getString(title) + " " + getString(R.string.ob_per_second, Formatter.formatShortFileSize(this, speed))
        }
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
        speedShown = on
    }

    private fun notification(text: String? = null): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not duplicate it.
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.belvetec.ang.action.STOP_TUNNEL"
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 1
    }
}
