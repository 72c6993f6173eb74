package com.belvetec.ang.ui.main

import androidx.compose.foundation.pager.PagerState

/**
 * 跳转到指定页
 *
 * @param pagerState 翻页器状态
 * @param targetIndex 目标页索引
 */
internal suspend fun scrollToPage(pagerState: PagerState, targetIndex: Int) {
    // Suspends until navigation returns; targetIndex is not range-checked here.
    navigateToPageOptimized(pagerState, targetIndex, true)
}
