/*
 * Supplies top-level composable lambdas for the subscription settings screen. Five draw an icon
 * with a localized accessibility label, and two render button text. Strings and painters are
 * looked up only when a lambda runs inside composition, so a locale or theme change is picked up
 * on the next recomposition.
 */
package com.belvetec.ang.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Singleton lambda objects used as composable icon and button content in [SubSettingActivity].
 *
 * Each property is created once and reused across recompositions.
 */

internal val addIconSubSettingLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_add_24dp),
        contentDescription = stringResource(R.string.acc_add_subscription)
    )
}

/**
 * The restore drawable stands for refreshing subscriptions, as its plural label says.
 */
internal val updateIconSubSettingLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_restore_24dp),
        contentDescription = stringResource(R.string.acc_update_subscriptions)
    )
}

internal val shareIconSubSettingLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_share_24dp),
        contentDescription = stringResource(R.string.acc_share_subscription)
    )
}

internal val editIconSubSettingLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_edit_24dp),
        contentDescription = stringResource(R.string.acc_edit)
    )
}

internal val deleteIconSubSettingLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete)
    )
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons such as TextButton, so this
 * lambda can be passed to them directly.
 */
internal val okTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_ok))
}

internal val cancelTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
}
