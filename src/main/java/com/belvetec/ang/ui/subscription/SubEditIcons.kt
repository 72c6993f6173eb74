/*
 * Defines two composable lambdas that capture nothing and draw the delete and save icons. Their
 * painter and label are resolved during composition, so they follow the current resources and
 * locale.
 */
package com.belvetec.ang.ui.subscription

import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.Composable

import com.belvetec.ang.R

/**
 * Singleton lambda objects used as composable icon content in [SubEditActivity].
 */

internal val deleteIconSubEditLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete)
    )
}

/**
 * Pairs the check-mark drawable with the save label, so screen readers announce saving.
 */
internal val saveIconSubEditLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_fab_check),
        contentDescription = stringResource(R.string.acc_save)
    )
}
