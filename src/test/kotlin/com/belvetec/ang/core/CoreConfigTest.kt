/*
 * Checks the JSON that CoreConfigManager.build produces from a profile stored under a guid
 * together with the settings in MmkvManager. Each test writes its settings first, then stores and
 * builds a profile, and reads single values from the result with the at path helper. The socks
 * account is set to u and p before every test, so the inbound accounts in the expected values are
 * fixed.
 */
package com.belvetec.ang.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreConfigTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun credentials() {
        MmkvManager.encodeSettings("pref_socks_username", "u")
        MmkvManager.encodeSettings("pref_socks_password", "p")
    }

    /**
     * build may return null; the !! turns that into a test failure.
     */
    private fun build(guid: String, profile: ProfileItem): JsonObject {
        MmkvManager.encodeServerConfig(guid, profile)
        return CoreConfigManager.build(app, guid)!!
    }

    /**
     * Address, port and id follow from the name: vless("a") gives a.example, 443 and id-a. sub
     * sets the subscription that a policy group draws from.
     */
    private fun vless(name: String, sub: String = "") = ProfileItem(subscriptionId = sub, remarks = name, server = "$name.example", serverPort = "443", password = "id-$name")

    /**
     * Walks a dotted path, using each step as an array index when the current element is an array
     * and as a key otherwise. A missing key throws, and results that are not primitives come back
     * as compact JSON.
     */
    private fun JsonObject.at(path: String): String = path.split('.').fold(this as JsonElement) { e, k ->
        if (e.isJsonArray) e.asJsonArray[k.toInt()] else e.asJsonObject[k]
    }.let { if (it.isJsonPrimitive) it.asString else it.toString() }

    @Test
    fun vlessTlsAndRealityFieldsWithLockedInbounds() {
        // Turning this on adds the second inbound, the http one, which is checked below at index
        // 1.
        MmkvManager.encodeSettings("pref_append_http_proxy", true)
        val tls = build("t", vless("a").copy(flow = "xtls-rprx-vision", network = "ws", path = "/ws", host = "h.example",
            security = "tls", sni = "sni.example", fingerprint = "chrome", alpn = "h2,http/1.1"))
        assertEquals("a.example,443,id-a,none,xtls-rprx-vision", listOf("address", "port", "users.0.id", "users.0.encryption", "users.0.flow")
            .joinToString(",") { tls.at("outbounds.0.settings.vnext.0.$it") })
        // The comma-separated alpn setting becomes a JSON array.
        assertEquals("ws,/ws,h.example,sni.example,chrome,[\"h2\",\"http/1.1\"]", listOf("network", "wsSettings.path", "wsSettings.host",
            "tlsSettings.serverName", "tlsSettings.fingerprint", "tlsSettings.alpn").joinToString(",") { tls.at("outbounds.0.streamSettings.$it") })
        assertEquals(app.filesDir.resolve("assets").path, tls.at("assetPath"))
        // socks on 10808 and http on 10809, both on loopback with the stored account
        assertEquals("socks,10808,127.0.0.1,password,u,p|http,10809,127.0.0.1,u,p", (0..1).joinToString("|") { i ->
            listOf("protocol", "port", "listen", "settings.auth", "settings.accounts.0.user", "settings.accounts.0.pass")
                .filter { i == 0 || it != "settings.auth" }.joinToString(",") { tls.at("inbounds.$i.$it") }
        })

        val reality = build("r", vless("b").copy(security = "reality", sni = "r.example", fingerprint = "firefox", publicKey = "pk", shortId = "0a", spiderX = "/x"))
        assertEquals("r.example,firefox,pk,0a,/x", listOf("serverName", "fingerprint", "publicKey", "shortId", "spiderX")
            .joinToString(",") { reality.at("outbounds.0.streamSettings.realitySettings.$it") })
    }

    @Test
    fun customConfigPassesAsWrittenWithLocalProxiesLocked() {
        // The written socks inbound listens on all addresses without auth, and the second inbound
        // also listens on all addresses.
        val written = """{"inbounds":[{"protocol":"socks","listen":"0.0.0.0","port":1080,"settings":{"auth":"noauth"}},
            {"protocol":"dokodemo-door","listen":"0.0.0.0","port":53}],"outbounds":[{"protocol":"freedom","tag":"x"}],"dns":{"servers":["localhost"]}}"""
        val config = build("c", ProfileItem(configType = EConfigType.CUSTOM, customConfig = written))
        // Only the first inbound changes, to loopback with the stored account; the second inbound,
        // the outbounds and dns stay as written.
        val expected = JsonParser.parseString(written).asJsonObject.apply {
            getAsJsonArray("inbounds")[0].asJsonObject.apply {
                addProperty("listen", "127.0.0.1")
                add("settings", JsonParser.parseString("""{"auth":"password","accounts":[{"user":"u","pass":"p"}]}"""))
            }
        }
        // build adds assetPath, which the written config lacks; Gson then compares the rest member
        // by member.
        config.remove("assetPath")
        assertEquals(expected, config)
    }

    @Test
    fun groupBalancesFilteredServersWithItsObservatory() {
        MmkvManager.encodeServerConfig("1", vless("de-1", "sub"))
        MmkvManager.encodeServerConfig("2", vless("nl-1", "sub"))
        MmkvManager.encodeServerConfig("3", vless("de-2", "sub"))
        // The filter keeps the two remarks matching de, so nl-1 is left out and the balancer gets
        // proxy-1 and proxy-2.
        val group = ProfileItem(configType = EConfigType.POLICYGROUP, policyGroupSubscriptionId = "sub", policyGroupFilter = "de")
        val ping = build("g", group)
        assertEquals("de-1.example,de-2.example", (0..1).joinToString(",") { ping.at("outbounds.$it.settings.vnext.0.address") })
        assertEquals("""["proxy-1","proxy-2"]""", ping.at("routing.balancers.0.selector"))
        assertEquals("leastPing", ping.at("routing.balancers.0.strategy.type"))
        // Rule 1 carries the balancer because rule 0 is the default LAN-bypass rule, which is
        // checked in settingsReachTheConfigSections.
        assertEquals("balancer", ping.at("routing.rules.1.balancerTag"))
        // With no policy type set, the strategy is leastPing, probed by an observatory every 3m.
        assertEquals("""{"subjectSelector":["proxy-1","proxy-2"],"probeURL":"http://www.gstatic.com/generate_204","probeInterval":"3m"}""", ping.at("observatory"))

        // The sampling setting is stored as the string 4 and comes out as the number 4.
        MmkvManager.encodeSettings("pref_observatory_least_load_sampling", "4")
        // leastLoad uses burstObservatory, with the 5m interval and the HEAD method seen in the
        // expected JSON.
        val load = build("g", group.copy(policyGroupType = "leastLoad"))
        assertEquals("""{"destination":"http://www.gstatic.com/generate_204","interval":"5m","sampling":4,"timeout":"30s","httpMethod":"HEAD"}""", load.at("burstObservatory.pingConfig"))
    }

    @Test
    fun settingsReachTheConfigSections() {
        // Socks port 1 is stored so that the check at the end can show the dynamic-port setting
        // overriding it.
        mapOf("pref_core_loglevel" to "debug", "pref_remote_dns" to "8.8.8.8, 1.0.0.1", "pref_domestic_dns" to "9.9.9.9",
            "pref_dns_hosts" to "a.example:10.0.0.1,b.example:::1", "pref_mux_concurrency" to "4", "pref_fragment_length" to "1-2",
            "pref_outbound_domain_resolve_method" to "2", "pref_socks_port" to "1").forEach { (k, v) -> MmkvManager.encodeSettings(k, v) }
        listOf("pref_local_dns_enabled", "pref_fake_dns_enabled", "pref_route_only_enabled", "pref_mux_enabled", "pref_fragment_enabled",
            "pref_dynamic_socks_port").forEach { MmkvManager.encodeSettings(it, true) }
        MmkvManager.encodeSettings("pref_socks_enable_udp", false)
        val config = build("t", vless("a").copy(security = "tls"))
        assertEquals("debug", config.at("log.loglevel"))
        // The remote setting is split at commas and trimmed, and its servers come after fakedns
        // and before the domestic server. Each host entry splits at its first colon, so
        // b.example:::1 maps to ::1.
        assertEquals("""{"hosts":{"a.example":"10.0.0.1","b.example":"::1"},"servers":["fakedns","8.8.8.8","1.0.0.1","9.9.9.9"]}""", config.at("dns"))
        assertEquals("198.18.0.0/15", config.at("fakedns.0.ipPool"))
        assertEquals("""{"enabled":true,"destOverride":["http","tls","fakedns"],"routeOnly":true}|false""",
            config.at("inbounds.0.sniffing") + "|" + config.at("inbounds.0.settings.udp"))
        assertNotEquals("1", config.at("inbounds.0.port"))
        assertEquals("""{"enabled":true,"concurrency":4,"xudpConcurrency":8,"xudpProxyUDP443":"reject"}""", config.at("outbounds.0.mux"))
        // Resolve method 2 yields UseIPv4, and with fragmenting on, a tls profile dials through
        // the fragment outbound.
        assertEquals("""{"domainStrategy":"UseIPv4","dialerProxy":"fragment"}""", config.at("outbounds.0.streamSettings.sockopt"))
        assertEquals("""{"tag":"fragment","protocol":"freedom","settings":{"fragment":{"packets":"tlshello","length":"1-2","interval":"10-20","maxSplit":"10"}}}""",
            config.at("outbounds.1"))
        // LAN bypass "1" (the default): private ranges go to the direct outbound
        assertEquals("direct", config.at("outbounds.2.tag"))
        assertEquals("""{"type":"field","ip":["10.0.0.0/8","172.16.0.0/12","192.168.0.0/16","169.254.0.0/16"],"outboundTag":"direct"}""",
            config.at("routing.rules.0"))
        // With LAN bypass 2 there is no direct outbound and only one routing rule. The non-tls
        // profile still gets the fragment outbound, but no dialerProxy.
        MmkvManager.encodeSettings("pref_vpn_bypass_lan", "2")
        val plain = build("t", vless("a"))
        assertEquals("""proxy,fragment|1|{"domainStrategy":"UseIPv4"}""", listOf(plain.getAsJsonArray("outbounds").joinToString(",") { it.asJsonObject["tag"].asString },
            plain.getAsJsonObject("routing").getAsJsonArray("rules").size(), plain.at("outbounds.0.streamSettings.sockopt")).joinToString("|"))
    }
}
