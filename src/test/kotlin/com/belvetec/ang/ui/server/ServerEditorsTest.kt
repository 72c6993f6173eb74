/*
 * Drives the server editor activities with Compose UI tests under Robolectric and checks what they
 * store in MMKV. The cases are a VLESS server through create, edit and delete, a custom JSON
 * config, a policy group, and a proxy chain whose built outbounds are inspected. open launches an
 * editor with an optional guid extra and runs the steps while the scenario is live. handAdded then
 * reads back every server in the list decoded with an empty key. Other tests fetch a certificate
 * hash from a local TLS socket, check the config editor's scrolling, and call vlessError and
 * customConfigError directly.
 */
package com.belvetec.ang.ui.server

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import java.net.InetAddress
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ServerEditorsTest {
    /**
     * No activity is attached to the rule; ActivityScenario launches each editor, and the rule
     * finds its Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /** Runs [steps] in editor [A] opened as the main screen opens it; [closes]: the steps end by closing it. */
    private inline fun <reified A : Activity> open(guid: String? = null, closes: Boolean = true, steps: () -> Unit) =
        ActivityScenario.launchActivityForResult<A>(
            Intent(ApplicationProvider.getApplicationContext(), A::class.java).apply { guid?.let { putExtra("guid", it) } }
        ).use { steps(); if (closes) it.result }

    /**
     * Scrolls the node into view before any input or click; like onNodeWithText, it fails unless
     * exactly one node matches.
     */
    private fun node(text: String) = rule.onNodeWithText(text).performScrollTo()
    private fun tap(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    /**
     * Opens the row's choices, then taps the option with the given text.
     */
    private fun pick(row: String, option: String) = node(row).performClick().also { rule.onNodeWithText(option).performClick() }
    /**
     * The !! makes the test fail if a listed guid has no stored config.
     */
    private fun handAdded() = MmkvManager.decodeServerList("").associateWith { MmkvManager.decodeServerConfig(it)!! }

    @Test
    fun vlessIsCreatedEditedAndDeleted() {
        open<BaseServerActivity> {
            node("Address").performTextInput("vpn.example")
            node("Port").performTextInput("443")
            node("ID (UUID)").performTextInput("id-1")
            tap("Save")
        }
        // Saving must have stored exactly one server.
        val (guid, saved) = handAdded().entries.single()
        // The UUID typed into the ID field is stored in password.
        assertEquals(listOf("vpn.example", "443", "id-1"), with(saved) { listOf(server, serverPort, password) })

        open<BaseServerActivity>(guid) {
            // The reopened editor shows the stored address, so the field is found by that value.
            node("vpn.example").performTextReplacement("other.example")
            tap("Save")
        }
        assertEquals("other.example", handAdded().getValue(guid).server)

        open<BaseServerActivity>(guid) { tap("Delete") }
        assertEquals(emptyMap<String, ProfileItem>(), handAdded())
    }

    @Test
    fun customGroupAndChainAreCreated() {
        open<ServerCustomConfigActivity> {
            rule.onNodeWithText("Remarks").performTextInput("Cust")
            rule.onNodeWithTag("config").performTextInput("""{"outbounds":[]}""")
            tap("Save")
        }
        assertEquals("""{"outbounds":[]}""", handAdded().values.single { it.configType == EConfigType.CUSTOM }.customConfig)

        // The group editor offers the subscription by its remarks, "Sub A", but must store its id,
        // s1.
        MmkvManager.encodeSubscription("s1", SubscriptionItem(remarks = "Sub A"))
        open<ServerGroupActivity> {
            node("Remarks").performTextInput("Grp")
            pick("Servers of", "Sub A")
            node("Remarks filter (optional)").performTextInput("de")
            pick("Strategy", "Round robin")
            tap("Save")
        }
        val group = handAdded().values.single { it.configType == EConfigType.POLICYGROUP }
        // The option shown as "Round robin" is stored as roundRobin.
        assertEquals(listOf("s1", "de", "roundRobin"), with(group) { listOf(policyGroupSubscriptionId, policyGroupFilter, policyGroupType) })

        // Alpha belongs to s1 and Beta to no subscription; both carry an address, so the built
        // chain has vnext entries to read.
        MmkvManager.encodeServerConfig("a", ProfileItem(remarks = "Alpha", subscriptionId = "s1", server = "a.example"))
        MmkvManager.encodeServerConfig("b", ProfileItem(remarks = "Beta", server = "b.example"))
        open<ServerProxyChainActivity> {
            tap("Add member")
            // Only what the config builder can chain is offered.
            listOf("Grp", "Cust").forEach { rule.onAllNodesWithText(it).assertCountEquals(0) }
            // Members are added in tap order, Beta then Alpha, giving [b, a].
            rule.onNodeWithText("Beta").performClick()
            tap("Add member")
            rule.onNodeWithText("Alpha").performClick()
            tap("Save")
        }
        val (guid, chain) = handAdded().entries.single { it.value.configType == EConfigType.PROXYCHAIN }
        assertEquals(listOf("b", "a"), chain.chainMembers)
        // Builds the full config for the chain's guid and takes its first two outbounds, which are
        // the members.
        val outbounds = CoreConfigManager.build(ApplicationProvider.getApplicationContext(), guid)!!.getAsJsonArray("outbounds")
        // Each member dials through the one before it.
        assertEquals("chain-1 b.example null,proxy a.example chain-1", outbounds.take(2).map { it.asJsonObject }.joinToString(",") {
            // Each outbound prints as tag, first vnext address and dialerProxy. The first member
            // has no dialerProxy, so ?. gives null, printed as "null"; the last member is tagged
            // proxy and dials through chain-1.
            it["tag"].asString + " " + it["settings"].asJsonObject["vnext"].asJsonArray[0].asJsonObject["address"].asString + " " +
                it["streamSettings"].asJsonObject["sockopt"].asJsonObject["dialerProxy"]?.asString
        })
    }

    @Test
    fun fetchFillsCertificateHashAndReportsUnreachable() {
        // The certificate names localhost, matching the SNI typed below.
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = HandshakeCertificates.Builder().heldCertificate(held).build().sslContext()
            .serverSocketFactory.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // Accepts one connection and completes the handshake so the client sees the certificate,
        // then blocks on a read. runCatching swallows the error raised once the socket is closed.
        thread { runCatching { (server.accept() as SSLSocket).use { it.startHandshake(); it.inputStream.read() } } }
        // The expected hash is the hex SHA-256 of the DER-encoded certificate.
        val hash = held.certificate.encoded.toByteString().sha256().hex()

        // The editor stays open, and reading result would wait for it to finish, so closes is
        // false.
        open<BaseServerActivity>(closes = false) {
            node("Address").performTextInput("127.0.0.1")
            node("Port").performTextInput("${server.localPort}")
            pick("Security", "tls")
            node("SNI").performTextInput("localhost")
            node("Fetch certificate hash").performClick()
            // The hash appears only once the fetch completes, so the test polls for up to 10
            // seconds.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(hash).fetchSemanticsNodes().isNotEmpty() }

            // With the listener closed, the second fetch cannot connect and must report the toast
            // instead.
            server.close()
            node("Fetch certificate hash").performClick()
            // waitForIdle runs pending UI work before each check, so the toast can be posted.
            rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Could not read the server's certificate." }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun caretStaysInViewWhileTyping() {
        open<ServerCustomConfigActivity>(closes = false) {
            val editor = rule.onNodeWithTag("config")
            // Sixty short lines followed by 300 x's on the last line push the text past both the
            // bottom and the right edge.
            val text = (1..60).joinToString("\n") { "\"k$it\": $it," } + "x".repeat(300)
            editor.performTextInput(text)
            rule.waitForIdle()
            // Typed past the bottom and right edges: scrolled to the end on both axes.
            val config = editor.fetchSemanticsNode().config
            listOf(SemanticsProperties.VerticalScrollAxisRange, SemanticsProperties.HorizontalScrollAxisRange).forEach {
                // On each axis the scroll position must equal its maximum, within 1 px.
                assertEquals(config[it].maxValue(), config[it].value(), 1f)
            }
            // Caret moved to a line above the view: that line comes back SCROLL_PADDING below the top edge.
            val offset = text.indexOf("\"k30\"")
            editor.performTextInputSelection(TextRange(offset))
            rule.waitForIdle()
            val node = editor.fetchSemanticsNode()
            // The GetTextLayoutResult action adds the current layout to the list; the first entry
            // is used.
            val layout = mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]
            // The line's top in text coordinates minus the vertical scroll gives its distance from
            // the view's top edge.
            val shown = layout.getLineTop(layout.getLineForOffset(offset)) - node.config[SemanticsProperties.VerticalScrollAxisRange].value()
            // SCROLL_PADDING is converted from dp to pixels with the test density, with a 1 px
            // tolerance.
            assertEquals(with(rule.density) { EditorConstants.SCROLL_PADDING.toPx() }, shown, 1f)
        }
    }

    @Test
    fun vlessNeedsAddressPortInRangeAndId() {
        // A valid VLESS profile keeps its ID in password.
        val ok = ProfileItem(server = "vpn.example", serverPort = "443", password = "id")
        assertNull(vlessError(ok))
        // An address of only a space counts as missing.
        assertEquals(R.string.server_error_address, vlessError(ok.copy(server = " ")))
        // 0 and 65536 lie on either side of the accepted range, and x is not a number.
        listOf("0", "65536", "x").forEach { assertEquals(R.string.server_error_port, vlessError(ok.copy(serverPort = it))) }
        assertEquals(R.string.server_error_id, vlessError(ok.copy(password = "")))
    }

    @Test
    fun customConfigMustBeJsonObject() {
        assertNull(customConfigError("""{"outbounds":[]}"""))
        // An empty string, a JSON array and malformed JSON are all rejected, because only a JSON
        // object is accepted.
        listOf("", "[1]", "{bad").forEach { assertEquals(R.string.server_error_json, customConfigError(it)) }
    }
}
