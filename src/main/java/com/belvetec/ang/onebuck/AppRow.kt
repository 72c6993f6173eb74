/*
 * Holds one app's package, label, optional icon and checked flag; the flag lives in Compose state,
 * so changing it recomposes its readers.
 */
package com.belvetec.ang.onebuck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

/** One app row with a checkable state. */
class AppRow(
    val pkg: String,
    val label: String,
    val icon: ImageBitmap?,
    checked: Boolean,
) {
    var checked by mutableStateOf(checked)
}
