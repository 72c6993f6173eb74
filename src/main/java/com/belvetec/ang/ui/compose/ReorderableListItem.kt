package com.belvetec.ang.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The surface of one row of a reorderable list; it lifts and takes a tint while it is dragged. */
@Composable
fun ReorderableListItem(isDragging: Boolean, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = if (isDragging) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
        tonalElevation = if (isDragging) 4.dp else 0.dp,
        shadowElevation = if (isDragging) 8.dp else 0.dp,
        content = content,
    )
}
