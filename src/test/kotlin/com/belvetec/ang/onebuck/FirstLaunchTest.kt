/*
 * Starts OneBuckActivity once, as the launcher would, under a Russian-locale configuration. It
 * then checks what that single start stored: the language, per-app proxy in bypass mode with the
 * bundled app list, non-empty geo files, and socks credentials of fixed lengths.
 */
package com.belvetec.ang.onebuck

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The ru qualifier sets the configuration's locale, and the stored pref_language is expected to
 * follow it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class FirstLaunchTest {
    @Test
    fun theFirstStartAppliesTheDefaults() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, OneBuckActivity::class.java.name)
        // close() ends the scenario straight after launch, so every assertion below reads only
        // what the launch itself wrote.
        ActivityScenario.launch<OneBuckActivity>(launch).close()

        assertEquals("ru", MmkvManager.decodeSettingsString("pref_language"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_proxy") && MmkvManager.decodeSettingsBool("pref_bypass_apps"))
        // The expected set is read from the same bundled asset, dropping blank lines and lines
        // starting with "#". It is turned into a set, so order and duplicate lines do not matter.
        val bundled = app.assets.open("onebuck/bypass-apps.txt").bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.toSet()
        assertEquals(bundled, MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        val dir = File(Utils.userAssetPath(app))
        assertTrue(File(dir, "geosite.dat").length() > 0 && File(dir, "geoip.dat").length() > 0)
        // Only the lengths are fixed here, 12 and 24 characters. The values themselves are not.
        assertEquals(12, MmkvManager.decodeSettingsString("pref_socks_username")!!.length)
        assertEquals(24, MmkvManager.decodeSettingsString("pref_socks_password")!!.length)
    }
}
