/*
 * Fills storage with servers and subscriptions, launches MainActivity, and checks its Compose
 * screen. The checks cover group tabs and swipes, search, share, clipboard and QR imports, delay
 * tests with sorting, and starting and stopping the tunnel from the bottom bar. Results from
 * started activities are answered through the shadow with answer(). In the tunnel test,
 * TunnelVpnService is built by hand with the intents the app starts, standing in for the platform.
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.TunnelVpnService
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so the service is looked up each time it is used.
     */
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!

    /**
     * Stores a server under a fresh uuid and returns that id. The default sub "" leaves it outside
     * any subscription group.
     */
    private fun server(name: String, port: Int, sub: String = ""): String = Utils.getUuid().also {
        MmkvManager.encodeServerConfig(it, ProfileItem(subscriptionId = sub, remarks = name, server = "127.0.0.1", serverPort = "$port", password = Utils.getUuid()))
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    /**
     * Answers the most recent activity started for result with RESULT_OK and data, which may be
     * null.
     */
    private fun ActivityScenario<MainActivity>.answer(data: Intent?) = onActivity {
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /**
     * Opens a menu by its icon's content description, then taps the item by its text.
     */
    private fun menu(icon: String, item: String) {
        compose.onNodeWithContentDescription(icon).performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun groupsAreTabsThatTapsAndSwipesSwitch() {
        MmkvManager.encodeSubscription("s1", SubscriptionItem(remarks = "Sub A"))
        server("Hand 1", 1001)
        server("Hand 2", 1002)
        server("Sub server", 1003, "s1")
        launch()
        waitFor("Hand 2")
        compose.onNodeWithText("Sub A").performClick()
        waitFor("Sub server")
        // The selected group is stored by subscription id.
        compose.waitUntil(5_000) { MmkvManager.decodeSettingsString("main_selected_group") == "s1" }
        // Swiping right goes back to the first page, the group of servers without a subscription,
        // stored as "".
        compose.onNodeWithTag("pager").performTouchInput { swipeRight() }
        waitFor("Hand 1")
        compose.waitUntil(5_000) { MmkvManager.decodeSettingsString("main_selected_group") == "" }
    }

    @Test
    fun searchNarrowsTheList() {
        server("Alpha", 1001)
        server("Beta", 1002)
        launch()
        waitFor("Alpha")
        compose.onNodeWithContentDescription("Search").performClick()
        // "bet" in lower case must still match "Beta".
        compose.onNodeWithTag("search").performTextInput("bet")
        compose.waitUntil { !shown("Alpha") }
        assertTrue(shown("Beta"))
    }

    @Test
    fun shareCopiesTheLink() {
        val guid = server("Alpha", 1001)
        launch()
        waitFor("Alpha")
        compose.onNodeWithContentDescription("Share").performClick()
        val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied link starts with the server's password and address in vless form.
        assertTrue(link.startsWith("vless://${MmkvManager.decodeServerConfig(guid)!!.password}@127.0.0.1:1001"))
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clipboardAndQrImportsAddServers() {
        val scenario = launch()
        // The clipboard is filled after launch, so the import reads it when the menu item is
        // tapped.
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "vless://${Utils.getUuid()}@127.0.0.1:1001?security=none#Pasted"))
        menu("Add", "Import from clipboard")
        waitFor("Pasted")
        menu("Add", "Import from QR code")
        // The QR scan is answered as the scanner would, through its SCAN_RESULT extra.
        scenario.answer(Intent().putExtra("SCAN_RESULT", "vless://${Utils.getUuid()}@127.0.0.1:1002?security=none#Scanned"))
        waitFor("Scanned")
    }

    @Test
    fun delayTestsAndSortPutTheReachableFirst() {
        ServerSocket(0).use { open ->
            val closedPort = ServerSocket(0).use { it.localPort }
            val down = server("Down", closedPort)
            val up = server("Up", open.localPort)
            launch()
            waitFor("Up")
            menu("More options", "Test delays")
            waitFor("Unreachable")
            // Both results must appear: Unreachable for the closed port and a time in ms for the
            // open one.
            waitFor(" ms")
            menu("More options", "Sort by test results")
            // After sorting, the reachable server comes before the unreachable one in the
            // ungrouped list.
            compose.waitUntil(10_000) { MmkvManager.decodeServerList("") == listOf(up, down) }
        }
    }

    @Test
    fun bottomBarStartsTestsAndStopsTheTunnel() {
        server("Alpha", 1001)
        // The selected server is a policy group, and its remarks "Grp" are waited for below.
        MmkvManager.selectServer = Utils.getUuid().also { MmkvManager.encodeServerConfig(it, ProfileItem(configType = EConfigType.POLICYGROUP, remarks = "Grp")) }
        // The delay test target answers 204 to one request only.
        val web = MockWebServer().apply { enqueue(MockResponse().setResponseCode(204)) }
        MmkvManager.encodeSettings("pref_delay_test_url", web.url("/generate_204").toString())
        // Socks credentials are set so the delay test can go through the socks inbound.
        MmkvManager.encodeSettings("pref_socks_username", "u")
        MmkvManager.encodeSettings("pref_socks_password", "p")
        val scenario = launch()
        waitFor("Grp")
        compose.onNodeWithText("Start").performClick()
        // Answering with no data grants the VPN consent.
        scenario.answer(null)
        // The platform would now run the service with the intent the app sent.
        val service = Robolectric.buildService(TunnelVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Stop shows and the core reports running only after the service has handled its start.
        waitFor("Stop")
        assertTrue(CoreServiceManager.isRunning())
        // The running group's test: a request for the delay test URL through the socks inbound
        compose.onNodeWithText("Connected: tap to test").performClick()
        waitFor(" ms")
        compose.onNodeWithText("Stop").performClick()
        // The stop intent goes to the same service instance with startId 2. Afterwards the screen
        // returns to Start and the core is stopped.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor("Start")
        assertFalse(CoreServiceManager.isRunning())
    }
}
