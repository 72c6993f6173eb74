/*
 * Runs OneBuckActivity and its view model against a ProviderRule whose answers depend on the
 * mutable fields links, expire and primaryDown. A test changes those fields between steps to steer
 * what the next subscription fetch returns. Import paths are covered through a deep link, a shared
 * text intent, the clipboard and direct view-model calls. settleUntil pumps the main looper until
 * the background work is done. Further tests call OneBuckManager's link parsing and mirror list
 * directly, and refreshGeoIfDue on the geo files.
 */
package com.belvetec.ang.onebuck

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.testutil.ProviderRule
import com.belvetec.ang.testutil.settleUntil
import java.io.File
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val primary = "https://sub.provider.example/sub/a"
    /**
     * The server list the provider serves. It is replaced with a longer one before a refresh.
     */
    private var links = links(2)
    /**
     * The expire value in seconds sent in subscription-userinfo. A value of 0 is used to test no
     * expiry.
     */
    private var expire = 1_900_000_000L
    /**
     * When true, only the primary host answers 503, so fetches must go through a mirror.
     */
    private var primaryDown = false

    @get:Rule
    val provider = ProviderRule { host, path ->
        when {
            // Only "/sub/" paths get a body; anything else is a 404.
            !path.startsWith("/sub/") -> MockResponse().setResponseCode(404)
            primaryDown && host == "sub.provider.example" -> MockResponse().setResponseCode(503)
            else -> MockResponse().setBody(Base64.getEncoder().encodeToString(links.toByteArray()))
                .addHeader("subscription-userinfo", "upload=0; download=0; total=0; expire=$expire")
                .addHeader("Fallback-Url", "https://mirror.provider.example/ignored")
        }
    }

    /**
     * Each link takes its index as the last digit of the uuid and the IP. count must stay at most
     * 9, or the uuid grows past its 36 characters.
     */
    private fun links(count: Int) = (1..count).joinToString("\n") {
        "vless://0d5c3f0e-0000-4000-8000-00000000000$it@127.0.0.$it:443?security=tls&sni=a.example&type=ws&path=%2Fws#Srv$it"
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(OneBuckActivity::class.java, intent).setup()

    private fun OneBuckActivity.model() = ViewModelProvider(this)[OneBuckViewModel::class.java]

    /**
     * The !! fails the test if no subscription id has been stored yet.
     */
    private fun servers() = MmkvManager.decodeServerList(OneBuckManager.subscriptionId()!!)

    @Test
    fun deepLinkImportsThenAnotherLinkAsksAndBadTextIsRefused() {
        val controller = open(Intent(Intent.ACTION_VIEW, Uri.parse("onebuck://import?url=$primary")))
        val vm = controller.get().model()
        settleUntil { vm.state.value.hasSubscription && !vm.state.value.busy }
        // The expire header is in seconds, while the state holds milliseconds, hence the factor of
        // 1000.
        assertEquals(expire * 1000, vm.state.value.expireAt)
        assertEquals(2, servers().size)
        // After the import the selected server is one of the subscription's servers.
        assertTrue(MmkvManager.selectServer in servers())

        val other = "https://sub.provider.example/sub/b"
        // A shared text delivered to the running activity only sets pendingImport. Nothing is
        // replaced until confirmImport(true).
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, other))
        assertEquals(other, vm.state.value.pendingImport)
        vm.confirmImport(true)
        settleUntil { OneBuckManager.subscriptionUrl() == other && !vm.state.value.busy }

        // A link on a host outside the provider's is refused at once, with ob_import_bad_link as
        // the message.
        vm.importFrom("https://evil.example/sub/a")
        assertEquals(R.string.ob_import_bad_link, vm.message.value)
    }

    @Test
    fun pastedLinkImportsAndRefreshUsesTheMirrorWhenThePrimaryFails() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", primary))
        val activity = open(Intent(Intent.ACTION_MAIN)).get()
        val vm = activity.model()
        // pasteLink reads the link put on the clipboard above.
        activity.pasteLink()
        settleUntil { vm.state.value.hasSubscription && !vm.state.value.busy }

        links = links(3)
        expire = 0
        primaryDown = true
        // After the first import, this refresh meets three links, expire 0 and a failing primary
        // host.
        vm.refreshSubscription()
        settleUntil { servers().size == 3 && !vm.state.value.busy }
        // expire 0 is read as no expiry: noExpiry is true and expireAt is null.
        assertTrue(vm.state.value.noExpiry)
        assertNull(vm.state.value.expireAt)
        // Fetching from the mirror leaves the stored URL on the primary host.
        assertEquals(primary, OneBuckManager.subscriptionUrl())
        // The assertion message lists every request, host and path, to show which hosts were
        // tried.
        assertTrue(provider.requests.map { "${it.getHeader("Host")} ${it.path}" }.toString(),
            provider.requests.any { it.getHeader("Host")!!.startsWith("mirror.provider.example") })
        val name = app.getString(R.string.ob_server_full)
        // All three servers carry the same remarks, the ob_server_full string, rather than the Srv
        // names in the links.
        assertEquals(listOf(name, name, name), servers().map { MmkvManager.decodeServerConfig(it)!!.remarks })
    }

    @Test
    fun subscriptionLinksAreOnlyOurHttpsLinks() {
        val url = "https://sub.provider.example/sub/x?k=1"
        // Surrounding spaces are trimmed.
        assertEquals(url, OneBuckManager.extractSubscriptionUrl(" $url "))
        // Both import forms are accepted: a url= query holding the encoded link, or the link
        // placed after "import/".
        assertEquals(url, OneBuckManager.extractSubscriptionUrl("onebuck://import?url=${Uri.encode(url)}"))
        assertEquals(url, OneBuckManager.extractSubscriptionUrl("onebuck://import/$url"))
        // Rejected: plain http, a non-default port, another host, an import link with no URL,
        // empty text and null.
        for (bad in listOf("http://sub.provider.example/sub/x", "https://sub.provider.example:8443/x",
            "https://other.example/sub/x", "onebuck://open", "", null)) {
            assertNull(bad, OneBuckManager.extractSubscriptionUrl(bad))
        }
    }

    @Test
    fun fallbacksPutTheAnnouncedMirrorFirstAndSkipTheFailedHost() {
        // A stored fallback base is meant to come first among the mirror URLs.
        MmkvManager.encodeSettings("onebuck_sub_fallback", "https://mirror.provider.example")
        val urls = OneBuckManager.fallbackUrls("https://sub.provider.example/sub/x?k=%2F")
        // The path and query, including the encoded %2F, are carried over unchanged onto the
        // mirror base.
        assertEquals("https://mirror.provider.example/sub/x?k=%2F", urls.first())
        assertTrue(urls.none { it.startsWith("https://sub.provider.example") })
        // For a failed host given as an IP with a port, the list still never includes that host.
        assertTrue(OneBuckManager.fallbackUrls("https://203.0.113.10:8443/sub/x").none { it.contains("203.0.113.10") })
        // A foreign host gets no mirrors at all.
        assertEquals(emptyList<String>(), OneBuckManager.fallbackUrls("https://other.example/sub/x"))
    }

    @Test
    fun geoFilesAreReplacedTogetherOrNotAtAll() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val dir = File(com.belvetec.ang.util.Utils.userAssetPath(app))
        File(dir, "geosite.dat").writeText("old")
        File(dir, "geoip.dat").writeText("old")
        // geosite's body is 20_000 characters, and geoip's first body is 1_000 characters.
        val site = "WHITELIST".padEnd(20_000, '.')
        var ip = "DIRECT".padEnd(1_000, '.')
        provider.handler = { _, path ->
            MockResponse().setBody(if (path.endsWith("geosite.dat")) site else ip)
        }
        // With the short geoip body, neither file changes, not even geosite, whose body is the
        // same as in the second run.
        kotlinx.coroutines.runBlocking { refreshGeoIfDue(app) }
        assertEquals("old", File(dir, "geosite.dat").readText())
        assertEquals("old", File(dir, "geoip.dat").readText())

        // A 100_000-character geoip body lets the same refresh replace both files.
        ip = "DIRECT".padEnd(100_000, '.')
        kotlinx.coroutines.runBlocking { refreshGeoIfDue(app) }
        assertEquals(site, File(dir, "geosite.dat").readText())
        assertEquals(ip, File(dir, "geoip.dat").readText())
        // No temporary files are left behind after the replacement.
        assertTrue(dir.listFiles()!!.none { it.name.endsWith(".tmp") })
    }
}
