/*
 * Draws the subscription at a given list index as a draggable row. It looks up the cached
 * subscription, wraps it in a reorderable item keyed by its guid, and builds a SubscriptionRow
 * inside a ReorderableListItem that is told whether the row is being dragged. The view model,
 * callbacks, removal-confirmation flag and both shared share/remove target states pass unchanged
 * to the row, together with the reorderable item scope.
 */
package com.belvetec.ang.ui.subscription

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.ui.compose.ItemDivider
import com.belvetec.ang.ui.compose.ReorderableListItem
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

internal class SubscriptionListItem(
    private val items: List<SubscriptionCache>,
    private val reorderableState: ReorderableLazyListState,
    private val viewModel: SubscriptionsViewModel,
    private val onEditSub: (String) -> Unit,
    private val confirmRemove: Boolean,
    private val onRemoveSub: (String) -> Unit,
    private val shareTarget: MutableState<Pair<String, String>?>,
    private val removeTarget: MutableState<SubscriptionDeleteTarget?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) = with(scope) {
        val subCache = items[index]
        ReorderableItem(reorderableState, key = subCache.guid) { isDragging ->
            ReorderableListItem(
                isDragging,
                { SubscriptionRow(
                    subCache,
                    viewModel,
                    onEditSub,
                    confirmRemove,
                    onRemoveSub,
                    shareTarget,
                    removeTarget,
                    this
                )() }
            )
            // Placed inside the ReorderableItem, so the divider moves with its row while dragging.
            ItemDivider()
        }
    }
}
