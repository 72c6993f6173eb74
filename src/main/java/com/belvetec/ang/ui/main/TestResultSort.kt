/*
 * Sorts by test results and empties the shared group cache under cacheMutex. It then rebuilds the
 * tabs with a forced refresh, so the groups are reloaded from the sorted data.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine for sorting by test results.
 * Sorts, clears the group cache and rebuilds the group tabs.
 */
class TestResultSort(
    private val viewModel: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            viewModel.sortByTestResultsInternal()
            viewModel.cacheMutex.withLock {
                viewModel.groupDataCache.clear()
            }
            viewModel.setupGroupTab(forceRefresh = true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, and other failures are logged and shown as a failure
            // toast.
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.example.vpn", "Sort by test results failed", e)
            viewModel.toastError(R.string.toast_failure)
        }
    }
}
