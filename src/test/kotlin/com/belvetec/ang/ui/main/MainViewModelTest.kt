/*
 * Checks three MainViewModel helpers under Robolectric: the order in which groups are preloaded
 * around a selected index, which group is chosen from the remembered setting, and how stored
 * servers are sorted by their stored delay results. JUnit builds a new instance for each test, so
 * vm and groups start fresh each time.
 */
package com.belvetec.ang.ui.main

import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val vm = MainViewModel(ApplicationProvider.getApplicationContext())
    /**
     * Five groups, a to e, each built from its own letter for both arguments.
     */
    private val groups = "abcde".map { GroupMapItem("$it", "$it") }

    @Test
    fun radialPreloadGoesOutwardsRightFirst() {
        // Starting at index 2 ("c"), the steps alternate right then left at growing distance: d
        // (+1), b (-1), e (+2), a (-2). The start group itself is left out.
        assertEquals(listOf("d", "b", "e", "a"), vm.radialPreloadOrder(groups, 2))
    }

    @Test
    fun theRememberedGroupIsKeptWhileItExists() {
        MmkvManager.encodeSettings("main_selected_group", "c")
        assertEquals("c", vm.resolveSelectedGroup(groups))
        // Once "c" is removed, the remembered value no longer matches and the first group wins.
        // With no groups, the result is empty.
        assertEquals("a", vm.resolveSelectedGroup(groups - groups[2]))
        assertEquals("", vm.resolveSelectedGroup(emptyList()))
    }

    @Test
    fun sortPutsTestedAscendingThenUntestedAndFailedInTheirOrder() {
        // Expected order: c (50) and a (300) ascending, then b (0), then d (-1). Only positive
        // delays count as tested.
        val delays = mapOf("a" to 300L, "b" to 0L, "c" to 50L, "d" to -1L)
        delays.forEach { (guid, delay) ->
            MmkvManager.encodeServerConfig(guid, ProfileItem(remarks = guid))
            MmkvManager.encodeServerDelay(guid, delay)
        }
        runBlocking { vm.sortByTestResultsInternal() }
        assertEquals(listOf("c", "a", "b", "d"), MmkvManager.decodeServerList(""))
    }
}
