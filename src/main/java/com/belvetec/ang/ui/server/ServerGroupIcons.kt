package com.belvetec.ang.ui.server

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Compose Singleton Lambdas
 */
object `ComposableSingletons$ServerGroupActivityKt` {
    /**
     * Save action icon.
     */
    internal val `lambda$_2089399270`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(
                id = R.drawable.ic_fab_check
            ),
            contentDescription = stringResource(
                id = R.string.acc_save
            )
        )
    }

    /**
     * Delete action icon.
     */
    internal val `lambda$1189946079`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(
                id = R.drawable.ic_delete_24dp
            ),
            contentDescription = stringResource(
                id = R.string.acc_delete
            )
        )
    }
}
