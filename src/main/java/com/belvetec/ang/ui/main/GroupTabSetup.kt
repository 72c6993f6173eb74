/*
 * Rebuilds the group tabs from the data source's subscriptions when invoked as a suspend function.
 * A forced refresh first empties the shared group cache under cacheMutex. It then prunes per-group
 * flows and mutexes for groups that are gone and publishes the new groups and selection to the UI
 * state. The selected group is loaded before the others, which are loaded later in a background
 * job. initialPageReady is completed on success, failure and cancellation, so anything waiting on
 * it is released.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.GroupMapItem
import kotlinx.coroutines.delay
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine for setting up group tabs.
 * Handles the complex logic of loading groups and server lists.
 */
class GroupTabSetup(
    private val forceRefresh: Boolean,
    private val viewModel: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Clearing under cacheMutex means cached group data is discarded before any group is
            // loaded below.
            if (forceRefresh) {
                viewModel.cacheMutex.withLock {
                    viewModel.groupDataCache.clear()
                }
            }
            val newGroups = viewModel.dataSource.subscriptions
                .map { GroupMapItem(it.guid, it.subscription.remarks) }
            val newSelectedId = viewModel.resolveSelectedGroup(newGroups)

            // Clean up scoped UI flows and mutexes that no longer exist
            val validGroupIds = newGroups.mapTo(HashSet()) { it.id }
            // Each map is keyed by group id, so if the groups go from a, b, c to a, c, only b's
            // entries are removed.
            viewModel.groupUiFlows.keys.removeAll { it !in validGroupIds }
            viewModel.groupServerFlows.keys.removeAll { it !in validGroupIds }
            viewModel.groupLoadMutexes.keys.removeAll { it !in validGroupIds }

            // Update core state
            viewModel._uiState.update { currentState ->
                currentState.copy(
                    groups = newGroups,
                    selectedGroupId = newSelectedId,
                    selectedServerId = viewModel.dataSource.selectServer
                )
            }

            // Pre-initialize scoped flows for all groups
            newGroups.forEach { group ->
                viewModel.mutableServerGroupState(group.id)
            }

            // With no groups there is nothing to load, so the cache is emptied to match the empty
            // tab list.
            if (newGroups.isEmpty()) {
                viewModel.cacheMutex.withLock {
                    viewModel.groupDataCache.clear()
                }
            } else {
                // Load selected group first
                val priorityData = viewModel.loadGroup(newSelectedId, forceRefresh)
                // The selected group is loaded and shown first, so the first page can be marked
                // ready without waiting for the preload.
                viewModel.updateGroupUi(newSelectedId, priorityData)
                if (!viewModel.initialPageReady.isCompleted) viewModel.initialPageReady.complete(Unit)

                // Progressive radial preload sorted by distance from selected group
                val selectedIndex = newGroups.indexOfFirst { it.id == newSelectedId }.coerceAtLeast(0)
                // indexOfFirst gives -1 when newSelectedId is not in the list, and
                // coerceAtLeast(0) then orders the preload around the first group.
                val preloadIds = viewModel.radialPreloadOrder(newGroups, selectedIndex)
                // The job runs in viewModelScope on preloadDispatcher, not in the caller's scope,
                // so it keeps running after this call returns.
                viewModel.preloadJob = viewModel.viewModelScope.launch(viewModel.preloadDispatcher) {
                    for (id in preloadIds) {
                        ensureActive()
                        // ensureActive and the cancellable delay stop the loop soon after
                        // cancellation, and for 10 groups the delays alone add at least 320 ms.
                        delay(32)
                        viewModel.updateGroupUi(id, viewModel.loadGroup(id, forceRefresh))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below cannot swallow it.
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.example.vpn", "Failed to set up group tabs", e)
        } finally {
            // This runs on every exit path, including errors and cancellation.
            if (!viewModel.initialPageReady.isCompleted) viewModel.initialPageReady.complete(Unit)
        }
    }
}
