package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Compose Singleton Lambdas
 */
object BaseServerContent {
    /**
     * Label of the pinned CA fetch button.
     */
    internal val fetchLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                id = R.string.pinned_ca256_action_fetch
            )
        )
    }
}
