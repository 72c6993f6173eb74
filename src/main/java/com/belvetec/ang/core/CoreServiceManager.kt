package com.belvetec.ang.core

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.OutboundTrafficStat
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.onebuck.OneBuckTraffic
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import proxycore.ProxyCore

/** Holds the running core: start/stop for the tunnel service, its traffic stats, delay tests. */
object CoreServiceManager {
    @Volatile
    private var core: ProxyCore? = null

    /** The running config's socks inbound, with the account it enforces; null when stopped. */
    @Volatile
    private var socksInbound: JsonObject? = null

    /** The running config's socks inbound port; 0 when none. */
    val socksPort: Int get() = socksInbound?.get("port")?.asInt ?: 0

    /** Starts the core with [config]; throws when the core refuses it (bad config, port in use). */
    @Synchronized
    fun startCore(config: JsonObject) {
        stopCore()
        core = ProxyCore().also { it.start(config.toString()) }
        socksInbound = config.getAsJsonArray("inbounds").map { it.asJsonObject }.firstOrNull { it["protocol"]?.asString == "socks" }
    }

    @Synchronized
    fun stopCore() {
        core?.stop()
        core = null
        socksInbound = null
    }

    fun isRunning(): Boolean = core != null

    /** Hands the core's per-outbound traffic since the last query to [OneBuckTraffic.add]. */
    fun queryAllOutboundTrafficStats() {
        val stats = core?.queryStats() ?: return
        OneBuckTraffic.add(stats.map { OutboundTrafficStat(it.tag, it.direction, it.value) })
    }

    /**
     * TCP connect time in ms to the address the phone dials for [guid] (a chain's first member, a
     * custom config's first outbound server); -1 on failure or when there is none (groups).
     * Blocking: call off the main thread.
     */
    fun measureDelay(guid: String): Long =
        endpoint(guid)?.let { (host, port) -> ProxyCore.measureDelay(host, port) } ?: -1L

    /** Time in ms of a request for the delay test URL through the running socks inbound, any server kind; -1 on failure. Blocking. */
    fun measureRunningDelay(): Long {
        val inbound = socksInbound ?: return -1L
        val port = inbound["port"].asInt
        // The platform's SOCKS client asks the default Authenticator for the account the inbound enforces.
        inbound.getAsJsonObject("settings")?.getAsJsonArray("accounts")?.firstOrNull()?.asJsonObject?.let { account ->
            Authenticator.setDefault(object : Authenticator() {
                override fun getPasswordAuthentication() =
                    PasswordAuthentication(account["user"].asString, account["pass"].asString.toCharArray()).takeIf { requestingPort == port }
            })
        }
        val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
            .callTimeout(10, TimeUnit.SECONDS).build()
        val started = System.nanoTime()
        return runCatching {
            client.newCall(Request.Builder().url(CoreConfigManager.delayTestUrl()).build()).execute().use { check(it.isSuccessful) }
            ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1)
        }.getOrDefault(-1L)
    }

    private fun endpoint(guid: String): Pair<String, Int>? {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        return when (profile.configType) {
            EConfigType.VLESS -> profile.serverPort.toIntOrNull()?.let { profile.server to it }
            EConfigType.PROXYCHAIN -> profile.chainMembers.firstOrNull()?.takeIf { it != guid }?.let { endpoint(it) }
            EConfigType.CUSTOM -> runCatching {
                val settings = JsonParser.parseString(profile.customConfig).asJsonObject
                    .getAsJsonArray("outbounds")[0].asJsonObject.getAsJsonObject("settings")
                val server = (settings.getAsJsonArray("vnext") ?: settings.getAsJsonArray("servers"))[0].asJsonObject
                server.get("address").asString to server.get("port").asInt
            }.getOrNull()
            EConfigType.POLICYGROUP -> null
        }
    }
}
