package com.belvetec.ang.ui.main

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

// Shared icon lambdas for the main top bar buttons.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST", "ObjectPropertyName")
internal object `ComposableSingletons$MainTopBarKt` {
    /**
     * The number passed as the first argument is the group key, and it must match the name and
     * stay unique within this object. Passing false means the lambda is not tracked for
     * recomposition, which only holds because none of these lambdas capture state. The cast
     * exposes the result as a plain two-argument function that callers can invoke with a Composer.
     */
    internal val `lambda$-17282966`: Function2<Composer, Int, Unit> =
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
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$-92135743`: Function2<Composer, Int, Unit> =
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
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$225354675`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            225354675,
            false,
            @Composable {
                Icon(
                    painter = painterResource(id = R.drawable.ic_search_24dp),
                    contentDescription = stringResource(id = R.string.acc_search),
                )
            },
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$826333086`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            826333086,
            false,
            @Composable {
                Icon(
                    painter = painterResource(id = R.drawable.ic_add_24dp),
                    contentDescription = stringResource(id = R.string.acc_add),
                )
            },
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$-750801131`: Function2<Composer, Int, Unit> =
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
        ) as Function2<Composer, Int, Unit>
}
