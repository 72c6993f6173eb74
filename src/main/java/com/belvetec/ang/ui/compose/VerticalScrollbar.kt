package com.belvetec.ang.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws a thumb at the right edge showing where [scrollState] stands. Put it before
 * `verticalScroll(scrollState)` so it is drawn in the viewport, not in the scrolled content.
 */
fun Modifier.verticalScrollbar(scrollState: ScrollState): Modifier = drawWithContent {
    drawContent()
    val max = scrollState.maxValue
    if (max <= 0) return@drawWithContent
    val viewport = size.height
    val thumbHeight = (viewport * viewport / (viewport + max)).coerceAtLeast(24.dp.toPx())
    val thumbTop = (viewport - thumbHeight) * scrollState.value / max
    val thumbWidth = 4.dp.toPx()
    drawRoundRect(
        color = Color.Gray.copy(alpha = 0.5f),
        topLeft = Offset(size.width - thumbWidth, thumbTop),
        size = Size(thumbWidth, thumbHeight),
        cornerRadius = CornerRadius(thumbWidth / 2),
    )
}
