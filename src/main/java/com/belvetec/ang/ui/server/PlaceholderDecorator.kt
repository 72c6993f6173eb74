package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * Decorator which renders a translucent "{ }" placeholder when the text editor
 * is completely empty. The placeholder sits behind the real text so it
 * disappears once the user types.
 */
internal class PlaceholderDecorator(
    private val textFieldState: TextFieldState,
) : TextFieldDecorator {

    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Draw "{ }" behind the cursor when empty.
            if (textFieldState.text.isEmpty()) {
                // Box stacks later children on top, so the hint drawn first sits under the real
                // field. It shares the editor's font and line height so it lines up with the
                // caret.
                Text(
                    text = "{ }",
                    style = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                        fontSize = EditorConstants.FONT_SIZE,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = EditorConstants.LINE_HEIGHT
                    )
                )
            }

            innerTextField()
        }
    }
}
