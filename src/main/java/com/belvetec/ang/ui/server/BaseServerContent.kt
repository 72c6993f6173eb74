package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Compose Singleton Lambdas
 */
object BaseServerContent {
    /**
     * Delete action icon.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(
                id = R.drawable.ic_delete_24dp
            ),
            contentDescription = stringResource(
                id = R.string.acc_delete
            )
        )
    }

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

    /**
     * Save action icon.
     */
    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(
                id = R.drawable.ic_fab_check
            ),
            contentDescription = stringResource(
                id = R.string.acc_save
            )
        )
    }
}
