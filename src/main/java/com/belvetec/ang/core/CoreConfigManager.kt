/*
 * Turns a stored server profile plus the settings store into the JSON config the proxy core runs.
 * build picks a path by profile kind. A custom config is parsed as it stands, while VLESS, group
 * and chain profiles produce outbounds that standard wraps with log, DNS, local inbounds, helper
 * outbounds and a routing section. Settings are read afresh at every call through setting, list,
 * int and bool, so each build reflects the store at that moment. TunnelVpnService reuses these
 * helpers and PRIVATE_RANGES when it sets up the interface.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.onebuck.OneBuckManager
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.ServerSocket

/**
 * Builds the core's JSON config for a stored server from the settings: log, DNS, the local
 * inbounds, the server's outbounds (tag "proxy", or one per group member / chain member) and
 * routing. "assetPath" names the geo files' folder for the core.
 */
object CoreConfigManager {
    /**
     * The balancer object and the catch-all rule's balancerTag both use this name, so they always
     * match.
     */
    private const val BALANCER_TAG = "balancer"
    /**
     * Default for the remote DNS setting here and for the interface's DNS in TunnelVpnService.
     */
    const val PUBLIC_DNS = "1.1.1.1"
    /** Kept out of the tunnel, and routed "direct" by the core, when "pref_vpn_bypass_lan" is "1". */
    val PRIVATE_RANGES = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16")

    /** The settings' socks port, or a free one at each call with "pref_dynamic_socks_port". */
    fun socksPort(): Int =
        if (MmkvManager.decodeSettingsBool("pref_dynamic_socks_port", false)) ServerSocket(0).use { it.localPort }
        else MmkvManager.decodeSettingsString("pref_socks_port")?.trim()?.toIntOrNull()?.takeIf { it in 1..65534 } ?: 10808

    /**
     * The same URL serves the running delay test and the group observatories' probes.
     */
    fun delayTestUrl() = setting("pref_delay_test_url", "http://www.gstatic.com/generate_204")

    /**
     * A missing or blank setting falls back to "1", so LAN bypass is on unless another value is
     * stored.
     */
    fun bypassLan() = setting("pref_vpn_bypass_lan", "1") == "1"

    /** The config for [guid], already passed through [OneBuckManager.lockLocalProxies]; null when it cannot be built. */
    fun build(context: Context, guid: String): JsonObject? {
        // An unknown guid yields null, which TunnelVpnService turns into a failed start.
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        // A branch yields null when custom text is not a JSON object or a group or chain has no
        // VLESS member, and the elvis then aborts the whole build.
        val config = when (profile.configType) {
            EConfigType.CUSTOM -> runCatching { JsonParser.parseString(profile.customConfig).asJsonObject }
                .onFailure { LogUtil.e("com.example.vpn", "custom config is not a JSON object", it) }
                .getOrNull()
            EConfigType.VLESS -> standard(listOf(vlessOutbound(profile, "proxy")), routing())
            EConfigType.POLICYGROUP -> group(profile)
            EConfigType.PROXYCHAIN -> chain(profile)
        } ?: return null
        // A custom config that names its own assetPath keeps it; every other config gets the app's
        // asset folder.
        if (!config.has("assetPath")) config.addProperty("assetPath", Utils.userAssetPath(context))
        // Runs for every kind, custom included, on the finished object.
        OneBuckManager.lockLocalProxies(config)
        return config
    }

    private fun standard(outbounds: List<JsonObject>, routing: JsonObject) = JsonObject().apply {
        // Read once so the socks and HTTP inbounds agree even when the dynamic option gives a new
        // port per call; e.g. 10808 gives HTTP 10809, and the 1..65534 bound keeps a stored port +
        // 1 within 65535.
        val port = socksPort()
        // Fake DNS needs both switches on; it then puts "fakedns" first among the DNS servers,
        // adds the pool and extends sniffing's destOverride.
        val fake = bool("pref_local_dns_enabled", false) && bool("pref_fake_dns_enabled", false)
        add("log", JsonObject().apply { addProperty("loglevel", setting("pref_core_loglevel", "warning")) })
        add("dns", JsonObject().apply {
            add("hosts", JsonObject().apply {
                list("pref_dns_hosts", "").filter { ':' in it }.forEach { addProperty(it.substringBefore(':'), it.substringAfter(':')) }
            })
            // Order is fakedns when on, then the remote servers (PUBLIC_DNS by default), then the
            // domestic ones (none by default).
            add("servers", strings(listOf("fakedns").filter { fake } + list("pref_remote_dns", PUBLIC_DNS) + list("pref_domestic_dns", "")))
        })
        if (fake) add("fakedns", JsonArray().apply {
            add(JsonObject().apply { addProperty("ipPool", "198.18.0.0/15"); addProperty("poolSize", 65535) })
        })
        add("inbounds", JsonArray().apply {
            add(inbound("socks", port).apply {
                add("settings", JsonObject().apply { addProperty("udp", bool("pref_socks_enable_udp", true)) })
                add("sniffing", JsonObject().apply {
                    addProperty("enabled", bool("pref_sniffing_enabled", true))
                    add("destOverride", strings(listOf("http", "tls") + listOf("fakedns").filter { fake }))
                    addProperty("routeOnly", bool("pref_route_only_enabled", false))
                })
            })
            // The HTTP inbound takes the port after socks and gets no sniffing or settings block.
            if (bool("pref_append_http_proxy", false)) add(inbound("http", port + 1))
        })
        add("outbounds", JsonArray().apply {
            // Server outbounds go ahead of the fragment and direct helpers.
            outbounds.forEach { add(it) }
            // TLS and REALITY outbounds dial through this freedom outbound via dialerProxy; each
            // key reads "pref_fragment_" plus its lowercased name, e.g. "maxSplit" reads
            // "pref_fragment_maxsplit" with default "10".
            if (bool("pref_fragment_enabled", false)) add(freedom("fragment").apply {
                add("settings", JsonObject().apply {
                    add("fragment", JsonObject().apply {
                        listOf("packets" to "tlshello", "length" to "50-100", "interval" to "10-20", "maxSplit" to "10")
                            .forEach { (k, default) -> addProperty(k, setting("pref_fragment_${k.lowercase()}", default)) }
                    })
                })
            })
            // Added under the same check as the LAN rule in routing, which is its only user.
            if (bypassLan()) add(freedom("direct"))
        })
        add("routing", routing)
    }

    private fun freedom(tag: String) = JsonObject().apply {
        addProperty("tag", tag)
        addProperty("protocol", "freedom")
    }

    /**
     * Binds to loopback only; the tag equals the protocol, so the inbounds are tagged "socks" and
     * "http".
     */
    private fun inbound(protocol: String, port: Int) = JsonObject().apply {
        addProperty("tag", protocol)
        addProperty("listen", "127.0.0.1")
        addProperty("port", port)
        addProperty("protocol", protocol)
    }

    /** Everything goes to the outbound "proxy", or the balancer [BALANCER_TAG] when [balancer] is set. */
    private fun routing(balancer: JsonObject? = null) = JsonObject().apply {
        // A balancer goes in as a one-element balancers array.
        balancer?.let { add("balancers", JsonArray().apply { add(it) }) }
        add("rules", JsonArray().apply {
            // The LAN rule comes first so private addresses match it before the catch-all.
            if (bypassLan()) add(JsonObject().apply {
                addProperty("type", "field")
                add("ip", strings(PRIVATE_RANGES))
                addProperty("outboundTag", "direct")
            })
            add(JsonObject().apply {
                addProperty("type", "field")
                addProperty("network", "tcp,udp")
                if (balancer == null) addProperty("outboundTag", "proxy") else addProperty("balancerTag", BALANCER_TAG)
            })
        })
    }

    private fun vlessOutbound(profile: ProfileItem, tag: String) = JsonObject().apply {
        addProperty("tag", tag)
        addProperty("protocol", "vless")
        add("settings", JsonObject().apply {
            add("vnext", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("address", profile.server)
                    // A port that is not a number becomes 443.
                    addProperty("port", profile.serverPort.toIntOrNull() ?: 443)
                    add("users", JsonArray().apply {
                        add(JsonObject().apply {
                            // The profile's password field carries the VLESS user id.
                            addProperty("id", profile.password)
                            addProperty("encryption", "none")
                            if (profile.flow.isNotEmpty()) addProperty("flow", profile.flow)
                        })
                    })
                })
            })
        })
        add("streamSettings", streamSettings(profile))
        // Non-numeric concurrency settings fall back to 8 through int.
        if (bool("pref_mux_enabled", false)) add("mux", JsonObject().apply {
            addProperty("enabled", true)
            addProperty("concurrency", int("pref_mux_concurrency", 8))
            addProperty("xudpConcurrency", int("pref_mux_xudp_concurrency", 8))
            addProperty("xudpProxyUDP443", setting("pref_mux_xudp_quic", "reject"))
        })
    }

    private fun streamSettings(p: ProfileItem) = JsonObject().apply {
        // An empty network means tcp. ws, httpupgrade and xhttp get a "<network>Settings" block
        // whose path defaults to "/", e.g. "xhttpSettings"; grpc uses path as its serviceName; tcp
        // gets no transport block.
        val network = p.network.ifEmpty { "tcp" }
        addProperty("network", network)
        when (network) {
            "ws", "httpupgrade", "xhttp" -> add("${network}Settings", JsonObject().apply {
                addProperty("path", p.path.ifEmpty { "/" })
                if (p.host.isNotEmpty()) addProperty("host", p.host)
            })
            "grpc" -> add("grpcSettings", JsonObject().apply { addProperty("serviceName", p.path) })
        }
        val security = p.security.ifEmpty { "none" }
        addProperty("security", security)
        // Falls back from sni to host to the server address; e.g. an empty sni with host "cdn.a"
        // gives "cdn.a".
        val serverName = p.sni.ifEmpty { p.host.ifEmpty { p.server } }
        when (security) {
            "tls" -> add("tlsSettings", JsonObject().apply {
                addProperty("serverName", serverName)
                if (p.fingerprint.isNotEmpty()) addProperty("fingerprint", p.fingerprint)
                // "h2, http/1.1" becomes ["h2","http/1.1"]; empty pieces are dropped.
                if (p.alpn.isNotEmpty()) add("alpn", strings(p.alpn.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
                if (p.pinnedCA256.isNotEmpty()) add("pinnedPeerCertificateChainSha256", strings(listOf(p.pinnedCA256)))
            })
            "reality" -> add("realitySettings", JsonObject().apply {
                addProperty("serverName", serverName)
                // Only REALITY defaults the fingerprint to "chrome"; TLS omits it when empty.
                addProperty("fingerprint", p.fingerprint.ifEmpty { "chrome" })
                addProperty("publicKey", p.publicKey)
                addProperty("shortId", p.shortId)
                addProperty("spiderX", p.spiderX)
            })
        }
        // How the server's name is resolved; TLS and REALITY dial through the fragment outbound when it is on.
        add("sockopt", JsonObject().apply {
            val method = setting("pref_outbound_domain_resolve_method", "1")
            // "0" maps to AsIs and "2" to UseIPv4; anything else, including the default "1", maps
            // to UseIP.
            addProperty("domainStrategy", mapOf("0" to "AsIs", "2" to "UseIPv4")[method] ?: "UseIP")
            // chain overwrites this dialerProxy for every member after the first, so those members
            // dial through their predecessor instead.
            if (security != "none" && bool("pref_fragment_enabled", false)) addProperty("dialerProxy", "fragment")
        })
    }

    /**
     * One outbound per VLESS server of the group's subscription (all subscriptions when empty)
     * whose remarks contain the filter, a balancer over them, and the observatory its strategy needs.
     */
    private fun group(group: ProfileItem): JsonObject? {
        // An empty subscription id takes the servers of all subscriptions.
        val guids = group.policyGroupSubscriptionId.takeIf { it.isNotEmpty() }?.let { MmkvManager.decodeServerList(it) }
            ?: MmkvManager.decodeAllServerList()
        val members = guids.mapNotNull { MmkvManager.decodeServerConfig(it) }
            .filter { it.configType == EConfigType.VLESS && it.remarks.contains(group.policyGroupFilter) }
        if (members.isEmpty()) return null
        // Tags run proxy-1, proxy-2 and so on; none is "proxy", so traffic reaches them only
        // through the balancer.
        val outbounds = members.mapIndexed { i, p -> vlessOutbound(p, "proxy-${i + 1}") }
        val tags = strings(outbounds.map { it.get("tag").asString })
        // An empty type means leastPing; only leastPing and leastLoad get an observatory below,
        // any other type gets none.
        val type = group.policyGroupType.ifEmpty { "leastPing" }
        val balancer = JsonObject().apply {
            addProperty("tag", BALANCER_TAG)
            add("selector", tags)
            add("strategy", JsonObject().apply { addProperty("type", type) })
        }
        return standard(outbounds, routing(balancer)).apply {
            when (type) {
                "leastPing" -> add("observatory", JsonObject().apply {
                    add("subjectSelector", tags)
                    addProperty("probeURL", delayTestUrl())
                    addProperty("probeInterval", setting("pref_observatory_least_ping_interval", "3m"))
                })
                "leastLoad" -> add("burstObservatory", JsonObject().apply {
                    add("subjectSelector", tags)
                    add("pingConfig", JsonObject().apply {
                        addProperty("destination", delayTestUrl())
                        addProperty("interval", setting("pref_observatory_least_load_interval", "5m"))
                        addProperty("sampling", int("pref_observatory_least_load_sampling", 2))
                        addProperty("timeout", setting("pref_observatory_least_load_timeout", "30s"))
                        addProperty("httpMethod", setting("pref_observatory_least_load_method", "HEAD"))
                    })
                })
            }
        }
    }

    /** The members in order; each after the first dials through the one before; the last is "proxy". */
    private fun chain(chain: ProfileItem): JsonObject? {
        // Unknown guids and non-VLESS members are skipped, so the chain keeps the stored order
        // minus those.
        val members = chain.chainMembers.mapNotNull { MmkvManager.decodeServerConfig(it) }
            .filter { it.configType == EConfigType.VLESS }
        if (members.isEmpty()) return null
        val outbounds = members.mapIndexed { i, p ->
            vlessOutbound(p, if (i == members.lastIndex) "proxy" else "chain-${i + 1}").apply {
                // With three members the tags are chain-1, chain-2 and proxy; chain-2 dials
                // through chain-1, and proxy through chain-2.
                if (i > 0) getAsJsonObject("streamSettings").getAsJsonObject("sockopt").addProperty("dialerProxy", "chain-$i")
            }
        }
        return standard(outbounds, routing())
    }

    /**
     * A missing or blank value gives the default.
     */
    internal fun setting(key: String, default: String) =
        MmkvManager.decodeSettingsString(key)?.takeIf { it.isNotBlank() } ?: default

    /** The comma-separated values of setting [key], trimmed. */
    internal fun list(key: String, default: String) = setting(key, default).split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * A non-numeric value gives the default.
     */
    internal fun int(key: String, default: Int) = setting(key, "$default").toIntOrNull() ?: default

    private fun bool(key: String, default: Boolean) = MmkvManager.decodeSettingsBool(key, default)

    private fun strings(values: List<String>) = JsonArray().apply { values.forEach { add(it) } }
}
