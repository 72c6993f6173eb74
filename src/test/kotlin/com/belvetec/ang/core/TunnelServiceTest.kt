/*
 * Drives TunnelVpnService under Robolectric. Each test stores a profile and settings, asks
 * LauncherManager to start the service, then runs the recorded start intent through a service
 * controller. Progress is observed through the keyed messages the service broadcasts, which a
 * receiver collects. It is also observed through the arguments TunEngine records and the interface
 * that ShadowVpnServiceBuilder captures.
 */
package com.belvetec.ang.core

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.testutil.settleUntil
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import proxycore.TunEngine
import tunneldevice.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Filled by the receiver registered in setUp with the key and content of each UI message.
     */
    private val messages = mutableListOf<Pair<Int, String?>>()
    /**
     * A port the system reported free; the socket is closed at once so the service can bind the
     * port as its socks port.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Before
    fun setUp() {
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent) {
                messages += i.getIntExtra("key", 0) to i.getStringExtra("content")
            }
        }, IntentFilter(MessageHelper.ACTION_UI), ContextCompat.RECEIVER_NOT_EXPORTED)
        MmkvManager.encodeSettings("pref_socks_port", "$port")
        MmkvManager.encodeSettings("pref_socks_username", "user")
        MmkvManager.encodeSettings("pref_socks_password", "secret")
    }

    private fun select(profile: ProfileItem) {
        MmkvManager.encodeServerConfig("s1", profile)
        MmkvManager.selectServer = "s1"
    }

    /** Runs the service with the intent the launcher asked the system to start. */
    private fun startedService() =
        Robolectric.buildService(TunnelVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /**
     * Sends a SOCKS5 greeting that offers one method and returns the method the server picks,
     * skipping the version byte.
     */
    private fun socksGreeting(s: Socket, method: Int): Int {
        s.getOutputStream().write(byteArrayOf(5, 1, method.toByte()))
        return DataInputStream(s.getInputStream()).run { readByte(); readUnsignedByte() }
    }

    @Test
    fun connectRelaysCountsTrafficAndStops() {
        select(ProfileItem(server = "127.0.0.1", serverPort = "443", password = "id"))
        val echo = ServerSocket(0)
        // The target reads exactly the 3 bytes relayed below and answers with 10 zero bytes, so
        // totals of 3 up and 10 down are expected.
        thread { echo.accept().use { it.getInputStream().readNBytes(3); it.getOutputStream().write(ByteArray(10)) } }
        LauncherManager.startService(app)
        val service = startedService()
        settleUntil { messages.any { it.first == 31 } }
        assertEquals(port, TunEngine.running?.first())

        Socket("127.0.0.1", port).use { s ->
            assertEquals(2, socksGreeting(s, 2))
            val input = DataInputStream(s.getInputStream())
            // Username/password sub-negotiation: version 1, then the length-prefixed user and
            // secret. The reply 1, 0 means the account was accepted.
            s.getOutputStream().write(byteArrayOf(1, 4) + "user".toByteArray() + byteArrayOf(6) + "secret".toByteArray())
            assertEquals(listOf(1, 0), listOf(input.readByte().toInt(), input.readByte().toInt()))
            s.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
            // An IPv4 reply is 10 bytes long, and its second byte 0 means success.
            assertEquals(0, ByteArray(10).also { input.readFully(it) }[1].toInt())
            s.getOutputStream().write(byteArrayOf(1, 2, 3))
            input.readFully(ByteArray(10))
        }
        // The traffic message is "upSpeed,downSpeed,upTotal,downTotal".
        settleUntil { messages.any { it.first == 901 && it.second!!.split(',').drop(2) == listOf("3", "10") } }
        // A client offering only no-auth gets 0xFF, meaning no acceptable method, because the
        // inbound requires the account.
        Socket("127.0.0.1", port).use { assertEquals(0xFF, socksGreeting(it, 0)) }

        // The service answers key 1 with key 11 before the stop is requested.
        MessageHelper.sendMsg2Service(app, 1, "")
        settleUntil { messages.any { it.first == 11 } }
        LauncherManager.stopService(app)
        // The stop goes out as another start intent, delivered to the same controller with a new
        // start id.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        settleUntil { messages.any { it.first == 41 } }
        assertFalse(CoreServiceManager.isRunning())
        echo.close()
    }

    @Test
    fun interfaceEngineAndNotificationFollowTheSettings() {
        mapOf("pref_vpn_mtu" to "1400", "pref_vpn_dns" to "9.9.9.9, 2620:fe::fe", "pref_vpn_interface_address_config_index" to "1",
            "pref_hev_tunnel_loglevel" to "debug", "pref_hev_tunnel_rw_timeout_v2" to "120").forEach { (k, v) -> MmkvManager.encodeSettings(k, v) }
        MmkvManager.encodeSettings("pref_ipv6_enabled", true)
        MmkvManager.encodeSettings("pref_use_hev_tunnel_v2", false)
        MmkvManager.encodeSettings("pref_speed_enabled", true)
        select(ProfileItem(server = "127.0.0.1", serverPort = "443", password = "id"))
        LauncherManager.startService(app)
        val service = startedService()
        settleUntil { messages.any { it.first == 31 } }
        // The interface the service built, as captured by the shadow builder; field reads its
        // private fields by reflection.
        val builder = ShadowVpnServiceBuilder.established!!
        fun field(name: String, of: Any = builder) = of.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(of)
        // Row 1 of the address setting with IPv6; everything routed but the private ranges (LAN bypass "1", the default)
        assertEquals("1400 [9.9.9.9, 2620:fe:0:0:0:0:0:fe] [10.1.0.1/30, fd00:10:1:0:0:0:0:1/126] [0.0.0.0/0 -> 0.0.0.0, 0:0:0:0:0:0:0:0/0 -> " +
            "0:0:0:0:0:0:0:0, 10.0.0.0/8 throw, 172.16.0.0/12 throw, 192.168.0.0/16 throw, 169.254.0.0/16 throw]",
            "${field("mtu", field("mConfig"))} ${field("dnsServers", field("mConfig"))} ${field("mAddresses")} ${field("mRoutes")}".replace(" mtu 0", ""))
        // The engine's recorded arguments line up with the stored socks port, MTU, log level and
        // timeout settings.
        assertEquals(listOf(port, 1400, false, "debug", 120), TunEngine.running)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // With speed display on, the notification with id 1 shows the rates. Turning the setting
        // off while running clears the text but keeps the notification.
        settleUntil { text()?.matches(Regex("Download .+/s · Upload .+/s")) == true }
        MmkvManager.encodeSettings("pref_speed_enabled", false)
        settleUntil { notifications.getNotification(1) != null && text() == null }
        service.destroy()
    }

    @Test
    fun customConfigRunsTheEngineOnItsOwnSocksPort() {
        // A free port for the custom config's own socks inbound, which the engine must use instead
        // of the stored port.
        val own = ServerSocket(0).use { it.localPort }
        select(ProfileItem(configType = EConfigType.CUSTOM, customConfig = """{"inbounds":[{"protocol":"socks","port":$own}],"outbounds":[{"protocol":"freedom"}]}"""))
        LauncherManager.startService(app)
        val service = startedService()
        settleUntil { messages.any { it.first == 31 } }
        assertEquals(own, TunEngine.running?.first())
        service.destroy()
    }

    @Test
    fun refusedConfigOrBusyPortFails() {
        // Messages are cleared so that a key 32 left from the previous attempt cannot satisfy the
        // wait.
        fun startFails() {
            messages.clear()
            LauncherManager.startService(app)
            startedService()
            settleUntil { messages.any { it.first == 32 } }
        }
        // A custom config with no outbounds is refused.
        select(ProfileItem(configType = EConfigType.CUSTOM, customConfig = """{"outbounds":[]}"""))
        startFails()
        select(ProfileItem(server = "127.0.0.1", serverPort = "443"))
        // The profile is valid, but this socket holds the socks port while the start runs.
        ServerSocket(port).use { startFails() }
        assertFalse(CoreServiceManager.isRunning())
    }

    @Test
    fun bootStartsOnlyWhenTheSettingIsOn() {
        select(ProfileItem(server = "127.0.0.1", serverPort = "443"))
        // Without pref_is_booted, a boot broadcast requests no service start; once the setting is
        // true, the same broadcast requests TunnelVpnService.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settleUntil { true }
        assertNull(shadowOf(app).nextStartedService)
        MmkvManager.encodeSettings("pref_is_booted", true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settleUntil { true }
        assertEquals(TunnelVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
