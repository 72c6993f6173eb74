/*
 * Draws one subscription as a row: a drag handle, the remarks, the URL, the last-update text and
 * three action buttons. The row keeps no state of its own. Edit calls onEditSub with the guid, and
 * share sets shareTarget to the remarks and URL. Delete either sets removeTarget for a
 * confirmation dialog or calls onRemoveSub at once, depending on confirmRemove. The owner of the
 * two state holders reads them to show its dialogs.
 */
package com.belvetec.ang.ui.subscription

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionCache
import java.text.DateFormat
import java.util.Date
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * One subscription row: a drag handle ([dragScope] is the row's ReorderableItem scope), remarks, url
 * and last update, then edit, share and delete. Call it directly: as a `@Composable () -> Unit`
 * class it would fail at run time with AbstractMethodError.
 */
internal class SubscriptionRow(
    private val subCache: SubscriptionCache,
    @Suppress("unused") private val viewModel: SubscriptionsViewModel,
    private val onEditSub: (String) -> Unit,
    private val confirmRemove: Boolean,
    private val onRemoveSub: (String) -> Unit,
    private val shareTarget: MutableState<Pair<String, String>?>,
    private val removeTarget: MutableState<SubscriptionDeleteTarget?>,
    private val dragScope: ReorderableCollectionItemScope,
) {

    @Composable
    operator fun invoke() {
        val guid = subCache.guid
        val sub = subCache.subscription
        Row(Modifier.fillMaxWidth().padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The handle modifier comes from dragScope, so only this icon starts a drag. Because
            // the padding is added after it, the padded area belongs to the handle too.
            Icon(
                painterResource(R.drawable.ic_menu_24dp),
                stringResource(R.string.sub_drag),
                with(dragScope) { Modifier.draggableHandle() }.padding(16.dp),
            )
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                // Long remarks and URLs are cut to one line ending in an ellipsis.
                Text(sub.remarks, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(sub.url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A lastUpdated of 0 or less counts as never updated. Otherwise it is used as
                // epoch milliseconds for Date and formatted as a short date and time in the
                // default locale.
                Text(
                    if (sub.lastUpdated > 0) {
                        val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(sub.lastUpdated))
                        stringResource(R.string.sub_last_updated, date)
                    } else {
                        stringResource(R.string.sub_never_updated)
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Passes only the guid, so the editor loads the rest of the subscription itself.
            IconButton(onClick = { onEditSub(guid) }, content = editIconSubSettingLambda)
            IconButton(onClick = { shareTarget.value = sub.remarks to sub.url }, content = shareIconSubSettingLambda)
            // With confirmRemove set, deletion waits for the owner's dialog; without it, the
            // subscription is removed at once.
            IconButton(
                onClick = {
                    if (confirmRemove) removeTarget.value = SubscriptionDeleteTarget(guid, sub.remarks) else onRemoveSub(guid)
                },
                content = deleteIconSubSettingLambda,
            )
        }
    }
}
