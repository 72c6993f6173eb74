package com.belvetec.ang.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ReorderableListItem(isDragging: Boolean, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shadowElevation = if (isDragging) 8.dp else 0.dp, content = content)
}
