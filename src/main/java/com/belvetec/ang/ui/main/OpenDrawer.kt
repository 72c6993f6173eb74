package com.belvetec.ang.ui.main

import androidx.compose.material3.DrawerState

/**
 * 打开抽屉
 *
 * @param drawerState 抽屉状态
 */
internal suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the open animation finishes; cancelling the caller interrupts it.
    drawerState.open()
}
