package com.belvetec.ang.ui.compose

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

@Composable
fun ItemDivider() {
    HorizontalDivider()
}
