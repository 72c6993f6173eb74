/*
 * Opens SettingsActivity under Robolectric with native graphics and checks the Compose settings
 * screen. It covers groups expanding and collapsing, values surviving a reopen, dependent items
 * following the rules, bad input not being stored, night mode darkening the screen, and root mode
 * staying off when refused. The helpers find items by string resource and scroll them into view.
 * edit opens an item's text dialog, replaces the text and confirms. Every scenario opened is
 * recorded in opened and closed after the test. The last test calls the SettingsViewModel
 * validators directly.
 */
package com.belvetec.ang.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.ThemeManager
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Keeps every launched scenario so close can shut them after each test, including when an
     * assertion fails.
     */
    private val opened = mutableListOf<ActivityScenario<SettingsActivity>>()

    private fun open() = ActivityScenario.launch(SettingsActivity::class.java).also { opened += it }
    private fun item(id: Int) = rule.onNodeWithText(ctx.getString(id)).performScrollTo()
    private fun tap(id: Int) = item(id).performClick()
    /**
     * Picks an option by its index in the string array resource.
     */
    private fun pick(array: Int, i: Int) = rule.onNodeWithText(ctx.resources.getStringArray(array)[i]).performClick()
    private fun edit(id: Int, text: String) {
        tap(id)
        // Assumes the open dialog has the only editable node on screen.
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText(ctx.getString(R.string.action_ok)).performClick()
    }

    @After fun close() = opened.forEach { it.close() }

    @Test fun groupOpensAndCloses() {
        open()
        val mux = hasText(ctx.getString(R.string.title_pref_mux_enabled))
        // The mux switch stays hidden until its group is expanded and disappears again on
        // collapse.
        rule.onNode(mux).assertDoesNotExist()
        tap(R.string.title_mux_settings)
        rule.onNode(mux).assertExists()
        tap(R.string.title_mux_settings)
        rule.onNode(mux).assertDoesNotExist()
    }

    @Test fun changedValuesSurviveReopening() {
        val first = open()
        tap(R.string.title_pref_speed_enabled)
        tap(R.string.title_pref_vpn_bypass_lan)
        pick(R.array.vpn_bypass_lan, 2)
        edit(R.string.title_pref_vpn_dns, "1.1.1.1")
        // Closing first makes the new activity show the values read back from storage.
        first.close()
        open()
        item(R.string.title_pref_speed_enabled).assertIsOn()
        item(R.string.title_pref_vpn_bypass_lan).assert(hasText(ctx.resources.getStringArray(R.array.vpn_bypass_lan)[2]))
        item(R.string.title_pref_vpn_dns).assert(hasText("1.1.1.1"))
    }

    @Test fun dependentItemsFollowTheRules() {
        open()
        // Fake DNS stays disabled until local DNS is on, and turning local DNS on disables the VPN
        // DNS item.
        item(R.string.title_pref_fake_dns_enabled).assertIsNotEnabled()
        tap(R.string.title_pref_local_dns_enabled)
        item(R.string.title_pref_fake_dns_enabled).assertIsEnabled()
        item(R.string.title_pref_vpn_dns).assertIsNotEnabled()
        item(R.string.title_pref_enable_local_proxy).assertIsNotEnabled() // hev tunnel in VPN mode
        // The mode row is matched by its title together with its current value, VPN; entry 1 of
        // mode_entries is then picked.
        rule.onNode(hasText(ctx.getString(R.string.title_mode)) and hasText("VPN")).performScrollTo().performClick()
        pick(R.array.mode_entries, 1)
        item(R.string.title_pref_local_dns_enabled).assertIsNotEnabled()
        item(R.string.title_pref_use_hev_tunnel).assertIsNotEnabled()
        item(R.string.title_pref_enable_local_proxy).assertIsEnabled()
        tap(R.string.title_mux_settings)
        item(R.string.title_pref_mux_xudp_quic).assertIsNotEnabled()
        tap(R.string.title_pref_mux_enabled)
        item(R.string.title_pref_mux_xudp_quic).assertIsEnabled()
        // A concurrency of -1 disables the QUIC item again, even with mux on.
        edit(R.string.title_pref_mux_xudp_concurrency, "-1")
        item(R.string.title_pref_mux_xudp_quic).assertIsNotEnabled()
    }

    @Test fun badDurationIsNotStored() {
        open()
        tap(R.string.title_observatory_settings)
        // "soon" is not a duration, so the key stays unset and decoding it gives null.
        edit(R.string.title_pref_observatory_least_ping_interval, "soon")
        assertNull(MmkvManager.decodeSettingsString("pref_observatory_least_ping_interval"))
    }

    @Test fun nightModeDarkensAtOnce() {
        ThemeManager.setThemeMode("0")
        val scenario = open()
        // Copies the window into a bitmap with PixelCopy and idles the main looper so the copy
        // completes. It then reads the luminance of a pixel 2 px from the left edge at half
        // height.
        fun luminance(): Float {
            rule.waitForIdle()
            lateinit var bitmap: Bitmap
            scenario.onActivity {
                val view = it.window.decorView
                bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(it.window, bitmap, {}, Handler(Looper.getMainLooper()))
            }
            shadowOf(Looper.getMainLooper()).idle()
            return Color.luminance(bitmap.getPixel(2, bitmap.height / 2))
        }
        assertTrue(luminance() > 0.5f)
        tap(R.string.title_pref_ui_mode_night)
        pick(R.array.ui_mode_night, 2)
        // The screen must turn dark without reopening the activity.
        assertTrue(luminance() < 0.2f)
    }

    @Test fun rootSwitchStaysOffWhenRefused() {
        open()
        tap(R.string.title_root_mode_enabled)
        // Each check idles the main looper so that posted work, including the toast, can run.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.toast_root_refused) }
        item(R.string.title_root_mode_enabled).assertIsOff()
        assertFalse(MmkvManager.decodeSettingsBool("pref_root_mode_enabled", false))
    }

    @Test fun validatorRules() {
        val vm = SettingsViewModel(ctx as android.app.Application)
        // Accepted examples: s, m and h units, combined units, and surrounding spaces. Rejected
        // examples: no unit, an unknown unit, and a space between parts. The input is passed as
        // the assertion message.
        listOf("30s", "3m", "1h30m", " 2h ").forEach { assertNotNull(it, vm.validateObservatoryDuration(it)) }
        listOf("3", "3x", "1h 30m").forEach { assertNull(it, vm.validateObservatoryDuration(it)) }
        // Sampling is trimmed, and only positive whole numbers pass; zero, negatives, fractions
        // and text give null.
        assertEquals("4", vm.validateObservatorySampling(" 4"))
        listOf("0", "-1", "1.5", "x").forEach { assertNull(it, vm.validateObservatorySampling(it)) }
    }
}
