package com.belvetec.ang.ui.server

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Density

/**
 * Scrolls the editor's vertical and horizontal scroll containers so that
 * the caret position described by the incoming triple is visible, using edge padding
 * defined by [EditorConstants.SCROLL_PADDING].
 *
 * The first element of the triple is the current selection; only its start is used.
 *
 * @param verticalScroll   The outer vertical scroll container
 * @param density  Layout density for dp → px conversion
 * @param horizontalScroll  The inner horizontal scroll container
 * @param textLayoutResult  Holder of the current TextLayoutResult from the editor
 */
internal class CaretScroller(
    private val verticalScroll: ScrollState,
    private val density: Density,
    private val horizontalScroll: ScrollState,
    private val textLayoutResult: MutableState<TextLayoutResult?>
) : suspend (Triple<TextRange, Int, Int>) -> Unit {

    override suspend fun invoke(cursor: Triple<TextRange, Int, Int>) {
        val cursorOffset = cursor.first.start

        val result = textLayoutResult.value ?: return
        val docLength = result.layoutInput.text.length

        // An empty document returns early, and an offset equal to the length is allowed because
        // the caret may sit after the last character.
        if (docLength == 0 || cursorOffset < 0 || cursorOffset > docLength) return

        val cursorLine = result.getLineForOffset(cursorOffset)

        // ── Vertical: ensure the caret line is within the visible viewport ──
        val lineTop = result.getLineTop(cursorLine)
        val lineBottom = result.getLineBottom(cursorLine)
        val viewportHeight = verticalScroll.viewportSize.toFloat()
        // A viewport size of 0 means the container has not been measured yet, so vertical
        // scrolling is skipped.
        if (viewportHeight > 0f) {
            val scrollY = verticalScroll.value.toFloat()
            val padding = with(density) { EditorConstants.SCROLL_PADDING.toPx() }
            val targetScrollY: Int? = when {
                // The below-viewport case is tested first, so a line taller than the viewport ends
                // up aligned to its bottom. Example: lineBottom 900, viewport 600, padding 32
                // gives a target of 332.
                lineBottom > scrollY + viewportHeight - padding -> {
                    // Cursor below visible area – scroll down
                    (lineBottom - viewportHeight + padding).toInt()
                }
                lineTop < scrollY + padding -> {
                    // Cursor above visible area – scroll up (with top padding)
                    (lineTop - padding).toInt()
                }
                else -> null
            }

            if (targetScrollY != null) {
                // The top branch gives a negative target for the first line, so the value is
                // clamped to 0..maxValue here.
                verticalScroll.animateScrollTo(targetScrollY.coerceIn(0, verticalScroll.maxValue))
            }
        }

        // ── Horizontal: ensure the caret X position is within the text viewport ──
        val cursorX = result.getHorizontalPosition(cursorOffset, true)
        val textViewportWidth = horizontalScroll.viewportSize.toFloat()
        if (textViewportWidth > 0f) {
            val scrollX = horizontalScroll.value.toFloat()
            // The padding is the same dp value converted again, so both axes keep identical edge
            // margins.
            val padding = with(density) { EditorConstants.SCROLL_PADDING.toPx() }
            val targetScrollX: Int? = when {
                cursorX < (scrollX + padding) -> {
                    // Cursor to the left of visible area
                    (cursorX - padding).toInt().coerceAtLeast(0)
                }
                cursorX > (scrollX + textViewportWidth - padding) -> {
                    // Cursor to the right of visible area
                    (cursorX - textViewportWidth + padding).toInt().coerceAtMost(horizontalScroll.maxValue)
                }
                else -> null
            }

            if (targetScrollX != null) {
                horizontalScroll.animateScrollTo(targetScrollX)
            }
        }
    }
}
