/*
 * Hosts the update-check screen, passing its view model to the Compose screen, finishing on back,
 * and starting a check once per fresh launch.
 */
package com.belvetec.ang.ui.checkupdate

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.base.BaseComponentActivity

class CheckUpdateActivity : BaseComponentActivity() {

    private val viewModel: CheckUpdateViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        CheckUpdateScreen(
            viewModel = viewModel,
            onBack = { finish() }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored state means recreation, where viewModels() returns the retained view model,
        // so the check is not repeated.
        if (savedInstanceState == null) {
            viewModel.checkForUpdates()
        }
    }
}
