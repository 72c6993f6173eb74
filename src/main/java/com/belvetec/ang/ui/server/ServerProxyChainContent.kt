package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

/**
 * Compose Singleton Lambdas
 */
object ServerProxyChainContent {
    /**
     * Header of the proxy chain member list.
     */
    internal val membersHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(
                id = R.string.server_proxy_chain_members
            ),
            modifier = Modifier.padding(
                start = 16.dp,
                top = 8.dp,
                bottom = 8.dp
            ),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    /**
     * Add member icon.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(
                id = R.drawable.ic_add_24dp
            ),
            contentDescription = stringResource(
                id = R.string.acc_add_member
            )
        )
    }

    /**
     * Remove member icon.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(
                id = R.drawable.ic_delete_24dp
            ),
            contentDescription = stringResource(
                id = R.string.acc_remove
            )
        )
    }
}
