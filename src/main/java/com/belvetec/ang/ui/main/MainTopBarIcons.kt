package com.belvetec.ang.ui.main

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

// Shared icon lambdas for the main top bar buttons.
internal object MainTopBarIcons {
    /**
     * The number passed as the first argument is the group key, and it must
     * stay unique within this object. Passing false means the lambda is not tracked for
     * recomposition, which only holds because none of these lambdas capture state.
     */
    internal val back =
        composableLambdaInstance(
            -17282966,
            false,
            @Composable {
                // The content description comes from a string resource so screen readers announce
                // the button in the user's language.
                Icon(
                    painter = painterResource(id = R.drawable.ic_arrow_back_24dp),
                    contentDescription = stringResource(id = R.string.acc_back),
                )
            },
        )

    internal val menu =
        composableLambdaInstance(
            -92135743,
            false,
            @Composable {
                // This opens the navigation menu and is the counterpart to the back icon above.
                Icon(
                    painter = painterResource(id = R.drawable.ic_menu_24dp),
                    contentDescription = stringResource(id = R.string.acc_open_menu),
                )
            },
        )

    internal val search =
        composableLambdaInstance(
            225354675,
            false,
            @Composable {
                Icon(
                    painter = painterResource(id = R.drawable.ic_search_24dp),
                    contentDescription = stringResource(id = R.string.acc_search),
                )
            },
        )

    internal val add =
        composableLambdaInstance(
            826333086,
            false,
            @Composable {
                Icon(
                    painter = painterResource(id = R.drawable.ic_add_24dp),
                    contentDescription = stringResource(id = R.string.acc_add),
                )
            },
        )

    internal val more =
        composableLambdaInstance(
            -750801131,
            false,
            @Composable {
                // This shows the overflow menu trigger for secondary actions.
                Icon(
                    painter = painterResource(id = R.drawable.ic_more_vert_24dp),
                    contentDescription = stringResource(id = R.string.acc_more),
                )
            },
        )
}
