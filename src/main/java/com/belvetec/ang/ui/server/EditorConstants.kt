package com.belvetec.ang.ui.server

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Metrics of the custom config's text editor. */
object EditorConstants {
    val SCROLL_PADDING: Dp = 32.dp
    val FONT_SIZE: TextUnit = 14.sp
    val LINE_HEIGHT: TextUnit = 20.sp
}
