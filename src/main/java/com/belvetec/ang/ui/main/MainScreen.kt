/*
 * Builds the main screen from four parts: a navigation drawer to the other screens, a top bar with
 * search, import and create actions, a pager with one tab per server group, and a bottom bar that
 * shows connection status and starts or stops the service. State flows from MainViewModel's
 * uiState, searchQuery and per-group row flows into the composables. Clicks go back either to the
 * view model or to MainActivity when an activity is needed. Pager and selected group are kept in
 * step both ways: a settled page is reported to the view model, and a changed selection scrolls
 * the pager.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.checkupdate.CheckUpdateActivity
import com.belvetec.ang.ui.logcat.LogcatActivity
import com.belvetec.ang.ui.settings.SettingsActivity
import com.belvetec.ang.ui.subscription.SubSettingActivity
import kotlin.math.abs
import kotlinx.coroutines.launch

/** A far page (more than three away) is jumped to; a near one is scrolled to with animation. */
internal suspend fun navigateToPageOptimized(pagerState: PagerState, index: Int, animate: Boolean) {
    // Example: from page 2, going to page 5 animates (distance 3), while going to page 6 jumps
    // without animating through the pages between; with animate false it always jumps.
    if (animate && abs(index - pagerState.currentPage) <= 3) {
        pagerState.animateScrollToPage(index)
    } else {
        pagerState.scrollToPage(index)
    }
}

@Composable
internal fun MainScreen(activity: MainActivity, viewModel: MainViewModel) {
    // Collected with lifecycle awareness, so updates pause while the activity is below started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Each drawer entry launches closeDrawer and, without waiting for it, opens its screen through
    // MainActivity.open, which also marks the group tabs for a rebuild on return.
    @Composable
    fun DrawerItem(label: Int, screen: Class<*>) {
        NavigationDrawerItem(
            label = { Text(stringResource(label)) },
            selected = false,
            onClick = {
                scope.launch { closeDrawer(drawerState) }
                activity.open(screen)
            },
        )
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                DrawerItem(R.string.sub_title, SubSettingActivity::class.java)
                DrawerItem(R.string.title_settings, SettingsActivity::class.java)
                DrawerItem(R.string.title_check_update, CheckUpdateActivity::class.java)
                DrawerItem(R.string.title_logcat, LogcatActivity::class.java)
            }
        },
    ) {
        Scaffold(
            topBar = { MainTopBar(activity, viewModel) { scope.launch { openDrawer(drawerState) } } },
            bottomBar = { MainBottomBar(activity, viewModel, state) },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                // With no groups the pager is left out, since the tab row clamps to groups.indices
                // and coerceIn would throw on the empty range 0..-1.
                if (state.groups.isNotEmpty()) GroupPager(activity, viewModel, state)
            }
        }
    }
}

/** Calls one of the [MainTopBarIcons] lambdas. */
@Composable
private fun TopBarIcon(icon: ComposableLambda) {
    icon(currentComposer, 0)
}

@Composable
private fun ActionMenu(icon: ComposableLambda, vararg items: Pair<Int, () -> Unit>) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) { TopBarIcon(icon) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            items.forEach { (label, onClick) ->
                DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                    expanded = false
                    onClick()
                })
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainTopBar(activity: MainActivity, viewModel: MainViewModel, onMenu: () -> Unit) {
    val query by viewModel.searchQuery.collectAsStateWithLifecycle()
    // Search mode is local, so it resets when this bar leaves composition, while the query itself
    // lives in the view model.
    var searching by remember { mutableStateOf(false) }

    TopAppBar(
        title = {
            if (searching) {
                TextField(
                    value = query,
                    onValueChange = { viewModel.searchQuery.value = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("search"),
                )
            } else {
                Text(stringResource(R.string.main_title))
            }
        },
        navigationIcon = {
            if (searching) {
                // Leaving search also clears the query, so no query remains once the field is
                // gone.
                IconButton(onClick = {
                    searching = false
                    viewModel.searchQuery.value = ""
                }) { TopBarIcon(MainTopBarIcons.back) }
            } else {
                IconButton(onClick = onMenu) { TopBarIcon(MainTopBarIcons.menu) }
            }
        },
        actions = {
            if (!searching) {
                IconButton(onClick = { searching = true }) { TopBarIcon(MainTopBarIcons.search) }
            }
            ActionMenu(
                MainTopBarIcons.add,
                R.string.main_import_clipboard to activity::importFromClipboard,
                R.string.main_import_qrcode to activity::importFromQrCode,
                R.string.main_new_server to { activity.open(editorOf(EConfigType.VLESS)) },
                R.string.main_new_custom to { activity.open(editorOf(EConfigType.CUSTOM)) },
                R.string.main_new_group to { activity.open(editorOf(EConfigType.POLICYGROUP)) },
                R.string.main_new_chain to { activity.open(editorOf(EConfigType.PROXYCHAIN)) },
            )
            ActionMenu(
                MainTopBarIcons.more,
                R.string.main_test_delays to viewModel::testGroupDelays,
                R.string.main_sort_by_test to viewModel::sortByTestResults,
                R.string.acc_update_subscriptions to viewModel::updateSubscriptions,
            )
        },
    )
}

@Composable
private fun GroupPager(activity: MainActivity, viewModel: MainViewModel, state: MainUiState) {
    val groups = state.groups
    // coerceAtLeast(0) maps a selected id missing from the list (index -1) to the first page.
    val selectedIndex = groups.indexOfFirst { it.id == state.selectedGroupId }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = selectedIndex) { groups.size }
    // Passing this State rather than the list lets the long-lived collector below read the current
    // groups without the effect restarting.
    val latestGroups = rememberUpdatedState(groups)
    val scope = rememberCoroutineScope()

    // A swipe or a tab tap reaches the view model once the pager settles.
    LaunchedEffect(pagerState) {
        // settledPage changes only when a swipe or scroll comes to rest, so pages passed during a
        // fling are not reported.
        snapshotFlow { pagerState.settledPage }.collect(GroupSelectCollector(viewModel::onAction, latestGroups))
    }
    // A rebuild may place the selected group on another page.
    LaunchedEffect(selectedIndex, groups.size) {
        // Runs when the selected index or the group count changes; the check skips scrolling when
        // the pager already rests on that page.
        if (pagerState.settledPage != selectedIndex) pagerState.scrollToPage(selectedIndex)
    }

    // Clamped so the tab row never gets an index outside the current group list.
    ScrollableTabRow(selectedTabIndex = pagerState.currentPage.coerceIn(groups.indices)) {
        groups.forEachIndexed { index, group ->
            Tab(
                selected = index == pagerState.currentPage,
                onClick = { scope.launch { scrollToPage(pagerState, index) } },
                text = { Text(group.remarks, maxLines = 1) },
            )
        }
    }
    // getOrNull skips a page whose index lies past the current list.
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize().testTag("pager")) { page ->
        groups.getOrNull(page)?.let { ServerList(activity, viewModel, it.id, state) }
    }
}

@Composable
private fun ServerList(activity: MainActivity, viewModel: MainViewModel, groupId: String, state: MainUiState) {
    // Each page collects only its own group's row flow from the view model.
    val rows by viewModel.serverGroupState(groupId).collectAsStateWithLifecycle()
    // Holds the guid awaiting delete confirmation; null means no dialog is shown.
    var toRemove by remember { mutableStateOf<String?>(null) }

    LazyVerticalGrid(
        columns = GridCells.Fixed(if (state.doubleColumn) 2 else 1),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Rows are keyed by guid, so each guid may appear only once in a group's list.
        items(rows, key = { it.guid }) { row ->
            Card(onClick = { viewModel.selectServer(row.guid) }, modifier = Modifier.padding(4.dp).fillMaxWidth()) {
                Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(24.dp)) {
                        // The fixed 24 dp box keeps the text aligned whether or not the check mark
                        // for the selected server is drawn.
                        if (row.guid == state.selectedServerId) Icon(painterResource(R.drawable.ic_fab_check), null)
                    }
                    Column(Modifier.weight(1f).padding(8.dp)) {
                        Text(row.remarks, maxLines = 1)
                        Text("${row.type.name}  ${row.address}", maxLines = 1)
                        delayLabel(row.delay)?.let { Text(it) }
                    }
                    IconButton(onClick = { activity.open(editorOf(row.type), row.guid) }) { Icon(painterResource(R.drawable.ic_edit_24dp), stringResource(R.string.acc_edit)) }
                    IconButton(onClick = { activity.share(row.guid) }) { Icon(painterResource(R.drawable.ic_share_24dp), stringResource(R.string.main_share)) }
                    // With pref_confirm_remove on, the guid is parked in toRemove and the dialog
                    // below asks first; otherwise the server is removed at once.
                    IconButton(onClick = {
                        if (MmkvManager.decodeSettingsBool("pref_confirm_remove", false)) toRemove = row.guid
                        else viewModel.removeServer(row.guid)
                    }) { Icon(painterResource(R.drawable.ic_delete_24dp), stringResource(R.string.acc_delete)) }
                }
            }
        }
    }

    // Every path out of the dialog resets toRemove first, which closes it; only OK removes the
    // saved guid.
    toRemove?.let { guid ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            text = { Text(stringResource(R.string.main_remove_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    toRemove = null
                    viewModel.removeServer(guid)
                }) { Text(stringResource(R.string.action_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { toRemove = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

@Composable
private fun delayLabel(delay: Long): String? = when {
    delay > 0 -> stringResource(R.string.main_delay, delay)
    delay < 0 -> stringResource(R.string.main_delay_failed)
    else -> null
}

@Composable
private fun MainBottomBar(activity: MainActivity, viewModel: MainViewModel, state: MainUiState) {
    val rotation = remember { Animatable(0f) }
    val start = remember(activity) { requestServiceStartReference(activity) }
    // A change of testingCurrent cancels the running loop and the new effect snaps the icon back
    // to 0. The loop condition reads the state captured for that effect, so the loop ends only
    // through that cancellation, calling animateRotation once per turn.
    LaunchedEffect(state.testingCurrent) {
        rotation.snapTo(0f)
        while (state.testingCurrent) {
            animateRotation(rotation)
            rotation.snapTo(0f)
        }
    }
    // Order of precedence: not running, then testing, then the last delay, else plain running; a
    // currentDelay of 0 makes delayLabel return null and so falls back to the running text.
    val status = when {
        !state.isRunning -> stringResource(R.string.main_not_running)
        state.testingCurrent -> stringResource(R.string.main_testing)
        else -> state.currentDelay?.let { delayLabel(it) } ?: stringResource(R.string.main_running)
    }
    BottomAppBar(
        actions = {
            Row(
                Modifier.weight(1f).clickable(enabled = state.isRunning) { viewModel.testCurrentServer() }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(painterResource(R.drawable.ic_restore_24dp), null, Modifier.rotate(rotation.value))
                Text(status, Modifier.padding(start = 12.dp), maxLines = 1)
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { if (state.isRunning) LauncherManager.stopService(activity) else start() }) {
                Text(stringResource(if (state.isRunning) R.string.main_stop else R.string.main_start))
            }
        },
    )
}
