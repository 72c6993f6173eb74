/*
 * Drives OneBuckActivity through its Compose screen against a ProviderRule that answers
 * subscription, report, version and APK requests by path. The launch() helper opens the screen and
 * clears the intents started so far. Each test then taps rows and tabs, and reads back outgoing
 * intents through started() and next(). Those two helpers drain the Robolectric queues of the
 * activity and the application, so each started intent is seen once. The last two tests call
 * OneBuckUpdater and OneBuckManager.buildReport directly, inside runBlocking.
 */
package com.belvetec.ang.onebuck

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.provider.Settings
import android.text.format.Formatter
import android.util.Log
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.testutil.ProviderRule
import com.belvetec.ang.ui.ScannerActivity
import com.belvetec.ang.ui.main.MainActivity
import java.io.File
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OneBuckScreenTest {
    /**
     * The subscription link the tests paste. Its "/sub/" path is what the provider handler answers
     * with a server list.
     */
    private val sub = "https://sub.provider.example/sub/a"
    private val uuid = "0d5c3f0e-0000-4000-8000-000000000001"
    /**
     * A var so the update-check test can change the announced version between requests. The
     * handler reads it on each request.
     */
    private var version = "1.0.14"
    /**
     * The served update body: 200_000 zero bytes. Its size is compared with the file saved in the
     * cache.
     */
    private val apk = ByteArray(200_000)

    /**
     * Order 0 puts the provider server outside the compose rule, so the server is up before any
     * screen starts and down only after the screen is gone.
     */
    @get:Rule(order = 0)
    val provider = ProviderRule { _, path ->
        when {
            // The subscription body is one base64-encoded vless link for uuid. The
            // subscription-userinfo header carries the expire field the screen shows.
            path.startsWith("/sub/") -> MockResponse().addHeader("subscription-userinfo", "expire=4102444800")
                .setBody(Base64.getEncoder().encodeToString("vless://$uuid@127.0.0.1:443?security=tls#S".toByteArray()))
            path == "/app/report" -> MockResponse()
            // The manifest lists the same APK URL for every ABI the test device reports, so the
            // device's ABI always finds an entry.
            path.endsWith("version.json") -> MockResponse().setBody(
                """{"version":"$version","apk":{${android.os.Build.SUPPORTED_ABIS.joinToString { "\"$it\":\"https://vpn-updates.example/u.apk\"" }}}}""")
            // Throttled to 20_000 bytes per 50 ms. The 200_000-byte body therefore takes about ten
            // steps, roughly half a second, which is long enough for the progress node to be seen.
            path == "/u.apk" -> MockResponse().setBody(Buffer().write(apk)).throttleBody(20_000, 50, TimeUnit.MILLISECONDS)
            else -> MockResponse().setResponseCode(404)
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * A shortcut for resource strings with format arguments, in the application's locale.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private lateinit var screen: ActivityScenario<OneBuckActivity>

    /** What the screen started since the last call (activity and application record apart). */
    private fun started(): List<Intent> {
        val out = mutableListOf<Intent>()
        // generateSequence stops at the first null, so this empties the activity's queue of
        // started intents. Draining means a later call never reports the same intent twice.
        screen.onActivity { a -> out += generateSequence { shadowOf(a).nextStartedActivity } }
        // The application's queue is drained after the activity's, so intents started through the
        // application context come last in the list.
        return out + generateSequence { shadowOf(app).nextStartedActivity }
    }
    private fun tap(id: Int) = compose.onNodeWithText(s(id)).performClick()
    private fun row(id: Int) {
        // Advancing the compose clock lets any snackbar time out first, so it no longer covers the
        // row that is about to be scrolled to and tapped.
        compose.mainClock.advanceTimeBy(6_000) // lets a snackbar over the lower rows go first
        compose.onNodeWithText(s(id)).performScrollTo().performClick()
    }

    /** The next thing the screen starts, once it is started. */
    private fun next(timeoutMs: Long = 10_000): Intent {
        var intent: Intent? = null
        // started() drains the queues, so an intent found on one poll would be gone on the next.
        // The last one found is therefore kept in intent across polls until the wait ends.
        compose.waitUntil(timeoutMs) { intent = started().lastOrNull() ?: intent; intent != null }
        // If nothing was started before the timeout, waitUntil fails first, so the !! is only
        // reached with an intent.
        return intent!!
    }
    private fun tab(name: String) = compose.onNodeWithTag("ob_tab_$name").performClick()
    /**
     * A substring match, so a format string cut down to its fixed part still finds the full shown
     * text.
     */
    private fun shown(text: String) = has(hasText(text, substring = true))
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * 20 seconds covers network work such as imports and refreshes before the text appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { shown(text) }

    /** Opens the screen as the launcher does; "later" answers the first-run background prompt. */
    private fun launch(later: Boolean = true) {
        screen = ActivityScenario.launch(Intent(app, OneBuckActivity::class.java))
        // With later true, the first-run background prompt is dismissed, so the tabs are
        // reachable.
        if (later) tap(R.string.ob_later)
        // Throws away whatever the launch and the prompt started, so next() sees only what the
        // test triggers afterwards.
        started()
    }

    /**
     * Puts text on the system clipboard, where the paste actions read it.
     */
    private fun copy(text: String) =
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))

    @Test
    fun vpnTabAddsASubscriptionConnectsShowsTrafficAndDisconnects() {
        copy(sub)
        launch()
        // With no subscription stored, the toggle opens a sheet instead of connecting. The paste
        // tapped next imports the link on the clipboard.
        compose.onNodeWithTag("ob_toggle").performClick() // no subscription: the HAVE_SUB sheet
        tap(R.string.ob_paste)
        // The expiry string formatted with an empty date and trimmed leaves its fixed wording.
        // That wording matches whatever date the expire header gives.
        waitFor(s(R.string.ob_expires_on, "").trim())
        compose.onNodeWithTag("ob_toggle").performClick()
        // The first intent started after the toggle is the VPN consent request. Answering it with
        // RESULT_OK lets the connect go on.
        val consent = next() // VpnService.prepare asks first
        screen.onActivity { shadowOf(it).receiveResult(consent, Activity.RESULT_OK, Intent()) }
        waitFor(s(R.string.ob_state_connecting))
        // The test itself sends message 11 to the UI and then expects the on state.
        MessageHelper.sendMsg2UI(app, 11, "")
        waitFor(s(R.string.ob_state_on))
        // The four comma-separated fields are followed by checks on the second, 250000, as the
        // per-second rate and on the fourth, 9000000, as the total. Both are formatted with
        // formatShortFileSize, as the screen does.
        MessageHelper.sendMsg2UI(app, 901, "1000,250000,3000,9000000")
        waitFor(s(R.string.ob_per_second, Formatter.formatShortFileSize(app, 250000)))
        assertTrue(shown(s(R.string.ob_total, Formatter.formatShortFileSize(app, 9000000))))
        // "0:00:0" matches, as a substring, the connected time of the first seconds, whatever the
        // last digit.
        assertTrue(shown(s(R.string.ob_connected_for, "0:00:0")))
        compose.onNodeWithTag("ob_toggle").performClick()
        waitFor(s(R.string.ob_state_off))
    }

    @Test
    fun subTabImportsRefreshesRenewsScansAndAsksBeforeReplacing() {
        copy(sub)
        launch()
        tab("sub")
        // Before any import the subscription tab shows its empty state.
        assertTrue(shown(s(R.string.ob_sub_none)))
        row(R.string.ob_paste)
        waitFor(s(R.string.ob_sub_active))
        row(R.string.ob_refresh)
        waitFor(s(R.string.ob_refresh_done))
        row(R.string.ob_renew)
        row(R.string.ob_account)
        // accountUrl is asked for "en", the language the screen uses in this test's default
        // configuration.
        assertEquals(OneBuckManager.accountUrl("en"), next().dataString)
        row(R.string.ob_scan)
        assertEquals(ScannerActivity::class.java.name, next().component?.className)
        screen.onActivity {
            // A different link imported with fromLink true while a subscription exists should
            // raise the replace question rather than import.
            ViewModelProvider(it)[OneBuckViewModel::class.java].importFrom("$sub-b", fromLink = true)
        }
        tap(R.string.ob_cancel) // replace? no
        // Cancelling closes the question, and the stored URL below shows nothing was replaced.
        assertFalse(shown(s(R.string.ob_replace_title)))
        assertEquals(sub, OneBuckManager.subscriptionUrl())
    }

    @Test
    fun settingsTabOpensEachPlaceAndSwitchesTheLanguageAtOnce() {
        // later is false, so the background prompt stays up and is answered with allow.
        launch(later = false)
        tap(R.string.ob_allow) // the background prompt: the exemption request, asked once
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().action)
        // The prompt records that it was asked, so it is not shown on the next start.
        assertTrue(MmkvManager.decodeSettingsBool("onebuck_background_asked", false))
        tab("settings")
        // Each settings row maps to what it must start: an activity class name for explicit
        // intents, or an action for system screens.
        val expect = mapOf(
            R.string.ob_apps to OneBuckAppsActivity::class.java.name,
            R.string.ob_always_on to "android.settings.VPN_SETTINGS",
            R.string.ob_advanced to MainActivity::class.java.name,
            R.string.ob_background to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        )
        for ((id, target) in expect) {
            row(id)
            // Explicit intents are compared by component class and implicit ones by action,
            // matching the two kinds of targets in expect.
            next().let { assertEquals(target, it.component?.className ?: it.action) }
        }
        // The support row is tapped first; the email row tapped next must start a mailto intent to
        // SUPPORT_EMAIL.
        row(R.string.ob_support)
        row(R.string.ob_email)
        assertEquals("mailto:${OneBuckManager.SUPPORT_EMAIL}", next().dataString)

        compose.onNodeWithTag("ob_lang_ru").performScrollTo().performClick()
        val locale = Locale.forLanguageTag("ru")
        // A context set to the Russian locale gives the strings the screen should show right after
        // the switch, without restarting the activity.
        val ru = app.createConfigurationContext(Configuration().apply { setLocale(locale) })
        // The updates header is matched in upper case, as produced by uppercase with the Russian
        // locale.
        waitFor(ru.getString(R.string.ob_updates).uppercase(locale))
        assertTrue(shown(ru.getString(R.string.ob_tab_settings)))
        // The switch is also stored, so a later start keeps Russian.
        assertEquals("ru", MmkvManager.decodeSettingsString("pref_language"))
    }

    @Test
    fun reportSheetRefusesAnEmptyMessageAndSendsOneWithItsEmail() {
        launch()
        tab("settings")
        row(R.string.ob_report)
        // Sending with no message must be refused with ob_report_empty, and no request is made.
        row(R.string.ob_report_send)
        waitFor(s(R.string.ob_report_empty))
        compose.onNodeWithTag("ob_report_message").performTextInput("No traffic")
        compose.onNodeWithTag("ob_report_email").performTextInput("me@mail.example")
        row(R.string.ob_report_send)
        waitFor(s(R.string.ob_report_sent))
        // The typed message disappearing from the tree shows the report sheet has closed after
        // sending.
        compose.waitUntil(5_000) { !shown("No traffic") } // the sheet closed
        // single() also fails if the report was posted more than once or not at all.
        val body = provider.requests.single { it.path == "/app/report" }.body.readUtf8()
        // The posted body must carry the message, the email and some device information containing
        // "Android".
        assertTrue(listOf("No traffic", "me@mail.example", "Android").all { it in body })
    }

    @Test
    fun foundUpdateAsksForTheInstallRightThenDownloadsWithProgressAndPromptsTheInstaller() {
        launch()
        tab("settings")
        row(R.string.ob_check_update)
        waitFor(s(R.string.ob_update_found))
        // The found version is the one in the manifest, the initial value of version.
        assertTrue(shown(s(R.string.ob_update_available, "1.0.14")))
        // Unknown-source installs are not yet allowed in the shadow package manager, so install
        // opens the settings screen for that right instead.
        row(R.string.ob_install) // unknown sources not allowed yet: its settings screen
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next().action)
        // Granting the right in the shadow lets the second install tap start the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        row(R.string.ob_install)
        compose.waitUntil(10_000) { has(hasTestTag("ob_update_progress")) }
        // A longer timeout, since the throttled download has to finish before the installer intent
        // is started.
        val install = next(20_000)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer must be able to read the downloaded file through the granted URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The saved file's size must equal the served body, so the download was complete. Its name
        // carries the manifest's version.
        assertEquals(apk.size.toLong(), File(app.cacheDir, "updates/onebuck-1.0.14.apk").length())
    }

    @Test
    fun updateCheckCountsOnlyANewerVersionAndFailsLoudly() = runBlocking {
        // Against the app's own version, "1.1" must count as newer while "1.0.13" and "1.0.9" must
        // not. check() returns the found version or null.
        for ((remote, newer) in listOf("1.1" to true, "1.0.13" to false, "1.0.9" to false)) {
            version = remote
            assertEquals(remote, newer, OneBuckUpdater.check()?.version == remote)
        }
        // Replacing the handler makes every request answer 503. check() must then throw, not
        // return null.
        provider.handler = { _, _ -> MockResponse().setResponseCode(503) }
        assertTrue(runCatching { OneBuckUpdater.check() }.isFailure)
    }

    @Test
    fun reportHidesTheSubscriptionLinkAndIds() = runBlocking {
        // Log lines holding the subscription URL with an extra path, the uuid and a publicKey
        // value. The report built next reads the log and must leave all three out.
        Log.e("com.onebuck.vpn", "OneBuck: fetched $sub/xyz for $uuid")
        Log.e("com.onebuck.vpn", "outbound {\"publicKey\":\"secretkey\"}")
        val report = OneBuckManager.buildReport(app, "ON")
        // The report carries the given state and puts a "[subscription]" marker in place of the
        // link.
        assertTrue(report.contains("State: ON") && report.contains("[subscription]"))
        for (secret in listOf("sub/a/xyz", uuid, "secretkey")) assertFalse(secret, report.contains(secret))
    }
}
