/*
 * Exercises the subscription list and editor activities under Robolectric: adding and renaming,
 * drag reordering, sharing by clipboard and QR code, deleting with or without confirmation, and
 * updating from a mock provider. ProviderRule answers every request with one base64-encoded vless
 * link, so an update stores one server per fetched subscription. store seeds subscriptions
 * straight into MMKV, and ids reads them back in stored order. The list starts the editor itself,
 * so openStartedEditor launches the intent Robolectric recorded as started next.
 */
package com.belvetec.ang.ui.subscription

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.R
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.testutil.ProviderRule
import com.belvetec.ang.testutil.settleUntil
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SubscriptionsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Both request arguments are ignored; every response carries a single link remarked S1.
     */
    @get:Rule val provider = ProviderRule { _, _ ->
        MockResponse().setBody(Base64.getEncoder().encodeToString("vless://id@127.0.0.1:443#S1".toByteArray()))
    }
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Subscriptions "Sub <id>"; "x" is disabled. */
    private fun store(vararg ids: String) = ids.forEach {
        // Each URL ends in the subscription's id.
        MmkvManager.encodeSubscription(it, SubscriptionItem("Sub $it", "https://sub.provider.example/$it", enabled = it != "x"))
    }
    private fun open() = ActivityScenario.launch(SubSettingActivity::class.java)
    private fun openStartedEditor() = ActivityScenario.launch<SubEditActivity>(shadowOf(app).nextStartedActivity)
    /**
     * Every row has buttons with the same description, so the first match belongs to the first
     * listed subscription.
     */
    private fun tap(desc: String) = rule.onAllNodesWithContentDescription(desc)[0].performClick()
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun ids() = MmkvManager.decodeSubscriptions().map { it.guid }

    @Test
    fun addedSubscriptionIsListedAndEditKeepsTheChange() {
        val list = open()
        tap("Add subscription")
        openStartedEditor().use {
            text("Name").performTextInput("Mine")
            text("URL").performTextInput("https://sub.provider.example/m")
            tap("Save")
        }
        // Pauses and resumes the list, as when coming back from the editor; the new entry must
        // then be shown.
        list.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        text("Mine").assertExists()

        tap("Edit")
        openStartedEditor().use {
            // The list behind the editor may also show "Mine", so the editable field is matched by
            // both conditions.
            rule.onNode(hasText("Mine") and hasSetTextAction()).performTextReplacement("Renamed")
            tap("Save")
        }
        assertEquals("Renamed", MmkvManager.decodeSubscriptions().single().subscription.remarks)
    }

    @Test
    fun draggingReordersAndStoresTheOrder() {
        store("a", "b", "c")
        open()
        // The drag handle is the one in the row of Sub a.
        val handle = rule.onNode(hasContentDescription("Drag to reorder") and hasAnySibling(hasText("Sub a")))
        handle.performTouchInput { down(center) }
        // Eight 25 px moves drag Sub a 200 px down, below Sub b, giving b, a, c. Idling after each
        // step lets every move be handled.
        repeat(8) {
            handle.performTouchInput { moveBy(Offset(0f, 25f)) }
            rule.waitForIdle()
        }
        handle.performTouchInput { up() }
        rule.waitForIdle()
        assertEquals(listOf("b", "a", "c"), ids())
        // Reordering must also raise the flag that consumeSetupGroupTab reports and clears.
        assertTrue(SettingsChangeManager.consumeSetupGroupTab())
    }

    @Test
    fun shareCopiesTheUrlAndShowsItsQrCode() {
        val url = "https://sub.provider.example/a"
        store("a")
        open()
        tap("Share subscription")
        text("Copy to clipboard").performClick()
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap("Share subscription")
        text("Show QR code").performClick()
        rule.onNodeWithContentDescription("QR code of the subscription link").assertExists()
        // The same function that builds the shown QR code is decoded with ZXing, and it must yield
        // the URL back.
        val bmp = qrCodeBitmap(url)
        // getPixels fills the array row by row with ARGB values, the form RGBLuminanceSource
        // reads.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text)
    }

    @Test
    fun deleteAsksOnlyWhenTheSettingSaysAndRemovesTheServers() {
        store("a", "b")
        MmkvManager.encodeServerConfig("s1", ProfileItem(remarks = "S", subscriptionId = "a"))
        // With confirmation on, the first Delete is cancelled and leaves both subscriptions; the
        // second is confirmed.
        MmkvManager.encodeSettings("pref_confirm_remove", true)
        open().use {
            tap("Delete")
            text("Remove the subscription \"Sub a\" and its servers?").assertExists()
            text("Cancel").performClick()
            assertEquals(listOf("a", "b"), ids())
            tap("Delete")
            text("OK").performClick()
        }
        assertEquals(listOf("b"), ids())
        // Removing the subscription also empties its server list and deletes its server s1.
        assertEquals(emptyList<String>(), MmkvManager.decodeServerList("a"))
        assertNull(MmkvManager.decodeServerConfig("s1"))

        // With confirmation off, Delete on the remaining row removes it at once, with no dialog.
        MmkvManager.encodeSettings("pref_confirm_remove", false)
        open()
        tap("Delete")
        assertEquals(emptyList<String>(), ids())
    }

    @Test
    fun updateDownloadsTheEnabledSubscriptions() {
        store("a", "x")
        open()
        tap("Update subscriptions")
        // Only the enabled subscription is fetched, so the toast reports one server, and the
        // disabled x stays empty.
        settleUntil { ShadowToast.getTextOfLatestToast() == "1 servers updated" }
        assertEquals(1, MmkvManager.decodeServerList("a").size)
        assertEquals(emptyList<String>(), MmkvManager.decodeServerList("x"))
    }

    @Test
    fun saveRefusesAnEmptyNameOrANonHttpUrl() {
        // saveError returns a string resource id for the first problem, or null when the item can
        // be saved.
        fun error(name: String, url: String) = SubscriptionsViewModel.saveError(SubscriptionItem(name, url))
        assertEquals(
            listOf(R.string.sub_error_remarks, R.string.sub_error_url, null),
            listOf(error(" ", "https://a.example"), error("A", "ftp://a.example"), error("A", "http://a.example/s")),
        )
    }
}
