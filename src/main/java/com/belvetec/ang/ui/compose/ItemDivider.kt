package com.belvetec.ang.ui.compose

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

/** A thin line between the rows of a list. */
@Composable
fun ItemDivider() {
    HorizontalDivider()
}
