/*
 * Tests CheckUpdateActivity's screen and UpdateCheckerManager against a ProviderRule whose handler
 * serves queued update manifests. serve() fixes the bodies in request order, and manifest() builds
 * the JSON with a version, notes and an ABI-to-APK map. One test takes the update host away and
 * brings it back through a second ProviderRule wrapped around the retry step. ShadowBuild sets the
 * device ABIs that pick the APK.
 */
package com.belvetec.ang.ui.checkupdate

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.R
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.testutil.ProviderRule
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(AndroidJUnit4::class)
class CheckUpdateActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Until serve() sets a handler, every request gets a 404.
     */
    @get:Rule val provider = ProviderRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The update host answers [bodies] in turn. */
    private fun serve(vararg bodies: String) {
        // Each request takes the next body. A request beyond the queue makes removeFirst throw
        // inside the dispatcher.
        val queue = ArrayDeque(bodies.toList())
        provider.handler = { _, _ -> MockResponse().setBody(queue.removeFirst()) }
    }

    /**
     * By default the manifest offers an APK for arm64-v8a and one for x86_64 only.
     */
    private fun manifest(version: String, apk: String = "\"arm64-v8a\":\"$URL/arm.apk\",\"x86_64\":\"$URL/x86.apk\"") =
        """{"version":"$version","notes":"Faster reconnects","apk":{$apk}}"""

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun newerVersionShowsNotesAndButtonOpensLink() {
        // x86_64 is listed first for the device, so the x86 APK is the one to open.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64", "arm64-v8a"))
        serve(manifest("1.0.14"))
        ActivityScenario.launch(CheckUpdateActivity::class.java)
        waitFor(app.getString(R.string.update_new_version, "1.0.14"))
        rule.onNodeWithText("Faster reconnects").assertExists()
        rule.onNodeWithText(app.getString(R.string.update_download)).performClick()
        assertEquals("$URL/x86.apk", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun serverDownShowsFailureAndRetryIsUpToDate() {
        // With the server shut down, the first check fails and the screen shows the failure text.
        provider.server.shutdown()
        ActivityScenario.launch(CheckUpdateActivity::class.java)
        waitFor(app.getString(R.string.update_failed, ""))
        val retry = object : Statement() { // with the server back
            override fun evaluate() {
                rule.onNodeWithText(app.getString(R.string.update_retry)).performClick()
                waitFor(app.getString(R.string.update_up_to_date))
            }
        }
        // A new ProviderRule starts its server again on the same port for the retry statement and
        // shuts it after. Its manifest announces 1.0.13, which is not newer, so the screen shows
        // up to date.
        ProviderRule { _, _ -> MockResponse().setBody(manifest("1.0.13")) }.apply(retry, Description.EMPTY).evaluate()
    }

    @Test fun versionCompareAndAbiChoice() = runBlocking {
        ShadowBuild.setSupportedAbis(arrayOf("x86", "armeabi-v7a"))
        // The four checks below consume these four manifests in order.
        serve(manifest("1.0.9"), manifest("1.0.13-beta"), manifest("1.1", "\"armeabi-v7a\":\"a\",\"x86\":\"b\""), manifest("2"))
        assertFalse(UpdateCheckerManager.checkForUpdate().hasUpdate) // 9 < 13 as numbers
        assertFalse(UpdateCheckerManager.checkForUpdate().hasUpdate) // "13-beta" counts as 0
        // The map lists armeabi-v7a first, yet "b" for x86 is picked.
        assertEquals("b", UpdateCheckerManager.checkForUpdate().downloadUrl) // the device's first ABI wins
        assertTrue(runCatching { UpdateCheckerManager.checkForUpdate() }.isFailure) // no APK for this device
    }

    private companion object {
        const val URL = "https://vpn-updates.example"
    }
}
