/*
 * Installs fake packages through Robolectric's package manager, opens OneBuckAppsActivity and
 * checks its list through Compose semantics. Only packages that request INTERNET and have a
 * launcher activity appear, and already selected ones sort above the rest. Typing filters the
 * list, and each tap is written to the stored per-app set at once.
 */
package com.belvetec.ang.onebuck

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * internet sets the requested permissions. launcher adds a Main activity with a MAIN/LAUNCHER
     * filter; without it the package has no launchable entry.
     */
    private fun install(pkg: String, label: String, internet: Boolean, launcher: Boolean) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = if (internet) arrayOf(Manifest.permission.INTERNET) else arrayOf()
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        if (!launcher) return
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * The vertical position of a node within the root, used to compare list order; a smaller value
     * is higher on screen.
     */
    private fun top(label: String) = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top
    private fun shown(label: String) = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsLaunchableNetworkAppsCheckedFirstSearchesAndSavesEachTap() {
        install("net.alpha", "Alpha Net", internet = true, launcher = true)
        install("net.beta", "Beta Chat", internet = true, launcher = true)
        install("net.offline", "Offline Game", internet = false, launcher = true)
        install("net.service", "Sync Service", internet = true, launcher = false)
        // gone.app is selected but not installed; the final check shows that a tap keeps it in the
        // set.
        MmkvManager.encodeSettings("pref_per_app_proxy_set", mutableSetOf("net.beta", "gone.app"))

        ActivityScenario.launch(OneBuckAppsActivity::class.java)
        // Waits up to ten seconds for the list to show Alpha Net.
        compose.waitUntil(10_000) { shown("Alpha Net") }
        assertTrue(top("Beta Chat") < top("Alpha Net")) // the checked one first
        // Offline Game lacks INTERNET and Sync Service lacks a launcher activity, so neither is
        // listed.
        assertTrue(!shown("Offline Game") && !shown("Sync Service"))

        compose.onNode(hasSetTextAction()).performTextInput("alp")
        // The wait passes once the query has hidden Beta Chat.
        compose.waitUntil(5_000) { !shown("Beta Chat") }
        compose.onNodeWithText("Alpha Net").performClick()
        // Tapping Alpha Net adds it to the stored set without dropping the other entries.
        assertEquals(setOf("net.alpha", "net.beta", "gone.app"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps", false))
    }
}
