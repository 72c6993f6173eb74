/*
 * Hosts the Compose settings screen in an activity. The view model is scoped to this activity, so
 * it survives rotation. The screen's three callbacks become activity actions: finishing, opening
 * the OneBuckManager site through an ACTION_VIEW intent, and opening the system VPN settings page.
 */
package com.belvetec.ang.ui.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.onebuck.OneBuckManager
import com.belvetec.ang.ui.base.BaseComponentActivity

/** Hosts [SettingsScreen] (in SettingsScreen.kt); opened from the main screen's drawer. */
class SettingsActivity : BaseComponentActivity() {

    private val viewModel: SettingsViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        SettingsScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onModeHelpClicked = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OneBuckManager.SITE_URL))) },
            onSystemVpnSettingsClicked = { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) },
        )
    }
}
