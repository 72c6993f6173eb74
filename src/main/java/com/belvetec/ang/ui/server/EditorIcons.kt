package com.belvetec.ang.ui.server

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Save and delete icons of the server editors' top bar.
 */
object EditorIcons {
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
}
