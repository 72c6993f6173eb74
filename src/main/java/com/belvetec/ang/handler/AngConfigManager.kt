package com.belvetec.ang.handler

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Subscription downloads and `vless://` share links. */
object AngConfigManager {
    private val http by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    /**
     * Downloads [cache]'s url with its user agent and headers and replaces that subscription's servers
     * with the links of the body. The stored item only gets its `lastUpdated` stamped, so a mirror url
     * handed in here never replaces the stored one. Nothing changes when nothing usable came back.
     */
    fun updateConfigViaSub(cache: SubscriptionCache): SubscriptionUpdateResult {
        val item = cache.subscription
        val body = runCatching {
            val request = Request.Builder().url(item.url)
            item.userAgent?.takeIf { it.isNotBlank() }?.let { request.header("User-Agent", it) }
            item.requestHeaders?.let { JsonUtil.fromJsonSafe(it, Map::class.java) }
                ?.forEach { (key, value) -> request.header(key.toString(), value.toString()) }
            http.newCall(request.build()).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        }.onFailure { LogUtil.e("com.example.vpn", "Subscription download failed", it) }.getOrNull()
            ?: return SubscriptionUpdateResult(0)

        val profiles = parseLinks(body).onEach { it.subscriptionId = cache.guid }
        if (profiles.isEmpty()) return SubscriptionUpdateResult(0)

        // Guids are reused by position, so the selected server stays selected across refreshes.
        val oldGuids = MmkvManager.decodeServerList(cache.guid)
        oldGuids.drop(profiles.size).forEach { MmkvManager.removeServer(it) }
        val guids = profiles.mapIndexed { index, profile ->
            val guid = oldGuids.getOrNull(index) ?: Utils.getUuid()
            MmkvManager.encodeServerConfig(guid, profile)
            guid
        }
        MmkvManager.encodeServerList(cache.guid, guids)
        val selected = MmkvManager.selectServer
        if (selected == null || MmkvManager.decodeServerConfig(selected) == null) {
            MmkvManager.selectServer = guids.first()
        }
        MmkvManager.decodeSubscription(cache.guid)?.let {
            it.lastUpdated = System.currentTimeMillis()
            MmkvManager.encodeSubscription(cache.guid, it)
        }
        return SubscriptionUpdateResult(profiles.size)
    }

    /** Refreshes every enabled subscription; returns how many servers they gave (a failed one counts 0). */
    fun updateEnabledSubscriptions(): Int = MmkvManager.decodeSubscriptions().filter { it.subscription.enabled }
        .sumOf { runCatching { updateConfigViaSub(it).configCount }.getOrDefault(0) }

    /** Stores every share link of [text] as a server of [subscriptionId]; returns how many. */
    fun importBatchConfig(text: String, subscriptionId: String = ""): Int {
        val profiles = parseLinks(text)
        profiles.forEach {
            it.subscriptionId = subscriptionId
            MmkvManager.encodeServerConfig(Utils.getUuid(), it)
        }
        return profiles.size
    }

    /** Share links of [text], one a line, plain or base64. */
    private fun parseLinks(text: String): List<ProfileItem> {
        val plain = if (text.contains("://")) text else decodeBase64(text) ?: return emptyList()
        return plain.lines().mapNotNull { parseVless(it.trim()) }
    }

    private fun decodeBase64(text: String): String? = runCatching {
        val normalized = text.trim().replace('-', '+').replace('_', '/').filterNot { it.isWhitespace() }
        String(Base64.getDecoder().decode(normalized.padEnd((normalized.length + 3) / 4 * 4, '=')))
    }.getOrNull()

    /** A `vless://id@host:port?params#remarks` link as a profile, or null when it is not one. */
    private fun parseVless(link: String): ProfileItem? {
        if (!link.startsWith("vless://", ignoreCase = true)) return null
        // The remarks are split off first: they may hold characters that URI refuses.
        val uri = runCatching { URI(link.substringBefore('#')) }.getOrNull() ?: return null
        val host = uri.host?.removeSurrounding("[", "]") ?: return null
        if (uri.port !in 1..65535 || uri.userInfo.isNullOrEmpty()) return null
        val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('='))
        }
        val network = query["type"] ?: "tcp"
        return ProfileItem(
            configType = EConfigType.VLESS,
            remarks = runCatching { decode(link.substringAfter('#', "")) }.getOrDefault(""),
            server = host,
            serverPort = uri.port.toString(),
            password = uri.userInfo,
            flow = query["flow"].orEmpty(),
            network = network,
            path = (if (network == "grpc") query["serviceName"] else query["path"]).orEmpty(),
            host = query["host"].orEmpty(),
            security = query["security"] ?: "none",
            sni = query["sni"].orEmpty(),
            fingerprint = query["fp"].orEmpty(),
            alpn = query["alpn"].orEmpty(),
            publicKey = query["pbk"].orEmpty(),
            shortId = query["sid"].orEmpty(),
            spiderX = query["spx"].orEmpty(),
        )
    }

    /** The `vless://` link of a stored VLESS server; null for other kinds. */
    fun shareLink(guid: String): String? {
        val p = MmkvManager.decodeServerConfig(guid)?.takeIf { it.configType == EConfigType.VLESS } ?: return null
        val params = linkedMapOf(
            "encryption" to "none", "flow" to p.flow, "security" to p.security, "sni" to p.sni,
            "fp" to p.fingerprint, "alpn" to p.alpn, "pbk" to p.publicKey, "sid" to p.shortId,
            "spx" to p.spiderX, "type" to p.network, "host" to p.host,
            (if (p.network == "grpc") "serviceName" else "path") to p.path,
        ).filterValues { it.isNotEmpty() }
        val host = if (p.server.contains(':')) "[${p.server}]" else p.server
        val query = params.entries.joinToString("&") { "${it.key}=${encode(it.value)}" }
        return "vless://${p.password}@$host:${p.serverPort}?$query#${encode(p.remarks)}"
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
}
