package com.belvetec.ang.ui.main

import androidx.compose.material3.DrawerState

/**
 * 关闭抽屉
 *
 * @param drawerState 抽屉状态
 */
internal suspend fun closeDrawer(drawerState: DrawerState) {
    // Suspends until the close animation finishes; cancelling the caller interrupts it.
    drawerState.close()
}
