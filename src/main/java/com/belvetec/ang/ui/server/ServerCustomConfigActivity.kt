/*
 * Shows an editor for a custom-type profile: a remarks field and the whole config text in a
 * monospace BasicTextField that scrolls in both directions. A LaunchedEffect watches the caret
 * selection together with the latest text layout and passes each snapshot to a CaretScroller built
 * over the two scroll states. collectLatest drops a pending follow whenever a newer snapshot
 * arrives. Saving copies the field's text into the profile and calls saveProfile along with
 * customConfigError's result, which is null only when the text parses as a JSON object.
 */
package com.belvetec.ang.ui.server

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.google.gson.JsonParser
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/** The custom config editor: remarks and a whole core config as JSON. */
class ServerCustomConfigActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // The profile starts from a CUSTOM ProfileItem passed to rememberProfile. Each edit
        // replaces p with a copy rather than changing it in place.
        var p by rememberProfile(ProfileItem(configType = EConfigType.CUSTOM))
        // Seeded once from the profile's customConfig. After that, edits live only in this state,
        // and p.customConfig keeps its first value until onSave copies the text back.
        val text = rememberTextFieldState(p.customConfig)
        val vertical = rememberScrollState()
        val horizontal = rememberScrollState()
        // Holds the field's latest layout, written by onTextLayout, so that the caret follower can
        // read it outside composition. It is null until the first layout.
        val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
        val density = LocalDensity.current

        // Follow the caret; the layout's text length re-triggers once the layout has caught up with an edit.
        LaunchedEffect(text) {
            // One follower serves the whole life of the effect, which restarts only if the text
            // state object itself changes.
            val follow = CaretScroller(vertical, density, horizontal, layout)
            snapshotFlow {
                // Before any layout exists, the triple reads -1 and 0. snapshotFlow emits only
                // when the triple differs from the previous one, so an identical caret and layout
                // does not scroll again.
                Triple(text.selection, layout.value?.layoutInput?.text?.length ?: -1, layout.value?.lineCount ?: 0)
            }.collectLatest { caret ->
                // The field's own bring-into-view (without the margin) can interrupt this scroll: then
                // follow once more after it has stopped. A cancelled collector rethrows in ensureActive.
                try {
                    follow(caret)
                } catch (e: CancellationException) {
                    currentCoroutineContext().ensureActive()
                    // Suspends until neither scroll state reports a scroll in progress. It returns
                    // at once if both are already idle.
                    snapshotFlow { vertical.isScrollInProgress || horizontal.isScrollInProgress }.first { !it }
                    follow(caret)
                }
            }
        }

        // The text is read at the moment of saving, not from p. scroll is false here because the
        // field below takes the remaining height and scrolls on its own.
        EditorScaffold(
            title = R.string.server_title_custom,
            saveIcon = EditorIcons.saveIcon,
            deleteIcon = EditorIcons.deleteIcon,
            onSave = { text.text.toString().let { saveProfile(p.copy(customConfig = it), customConfigError(it)) } },
            scroll = false,
        ) {
            // Only the remarks go into p while editing. The config text stays in the field state.
            EditorField(R.string.server_remarks, p.remarks) { p = p.copy(remarks = it) }
            // maxWidth and maxHeight of this box become the field's minimum size, so a short or
            // empty config still fills the space.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                // The field scrolls vertically and horizontally through the two remembered states
                // that the caret follower also drives. The "config" tag identifies the field in UI
                // tests.
                BasicTextField(
                    state = text,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("config")
                        .verticalScroll(vertical)
                        .horizontalScroll(horizontal)
                        .sizeIn(minWidth = maxWidth, minHeight = maxHeight),
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = EditorConstants.FONT_SIZE,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = EditorConstants.LINE_HEIGHT,
                    ),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    onTextLayout = { layout.value = it() },
                    decorator = PlaceholderDecorator(text),
                )
            }
        }
    }
}

/** Why [text] cannot be saved as a custom config (a string id), or null when it is a JSON object. */
internal fun customConfigError(text: String): Int? =
    if (runCatching { JsonParser.parseString(text).isJsonObject }.getOrDefault(false)) null else R.string.server_error_json
