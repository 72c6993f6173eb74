/*
 * Renders one selectable app entry for a lazy list. The entry is looked up by position in items
 * and drawn as an icon, then the label above the package name, then a checkbox. A tap on the row
 * flips the entry's checked flag, and a checkbox change sets it. Either way the flag is changed in
 * place, then apps is passed to save, then onChanged runs, in that order. The index addresses
 * items only; apps is just what is handed to save.
 */
package com.belvetec.ang.onebuck

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class AppsItemContent(
    private val items: List<AppRow>,
    private val onChanged: () -> Unit,
    private val apps: SnapshotStateList<AppRow>,
) {
    // Draws the row at [index]; tapping the row or the checkbox saves the selection.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size or this throws IndexOutOfBoundsException; row is
        // mutated directly, so every holder of the same AppRow sees the new checked value.
        val row = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    row.checked = !row.checked
                    save(apps)
                    onChanged()
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 36dp spacer fills the icon slot when there is no bitmap, so text lines up across
            // rows.
            if (row.icon != null) {
                Image(
                    bitmap = row.icon,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                )
            } else {
                Spacer(modifier = Modifier.size(36.dp))
            }
            Spacer(modifier = Modifier.width(14.dp))
            // weight(1f) gives the text column the width left after icon, gap and checkbox,
            // keeping the checkbox at the end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = row.label,
                    style = Ob.CardTitle.copy(
                        fontSize = Ob.Body.fontSize,
                    ),
                )
                Text(
                    text = row.pkg,
                    style = Ob.Small,
                )
            }
            Checkbox(
                checked = row.checked,
                onCheckedChange = {
                    row.checked = it
                    save(apps)
                    onChanged()
                },
                colors = CheckboxDefaults.colors(
                    checkedColor = Ob.Mint,
                    uncheckedColor = Ob.Soft,
                    checkmarkColor = Ob.Bg,
                ),
            )
        }
    }
}
