/*
 * Shows the app's log as a scrolling list of monospace lines, with refresh and clear actions in
 * the top bar. Entries come from LogcatViewModel's StateFlow, which is collected only while the
 * screen is at least started. Each button hands its click straight to the view model. The view
 * model reads the log off the main thread and replaces the list when it finishes, so the screen
 * just recomposes with the new entries.
 */
package com.belvetec.ang.ui.logcat

import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar

/** The app's log; opened from the main screen's drawer. */
class LogcatActivity : BaseComponentActivity() {

    /**
     * Scoped to this activity, so a loaded log survives rotation and the view model's initial
     * refresh runs only when the view model is first created.
     */
    private val viewModel: LogcatViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        val entries by viewModel.entries.collectAsStateWithLifecycle()
        Scaffold(
            topBar = {
                AppTopBar(stringResource(R.string.title_logcat), onBackClick = { finish() }) {
                    IconButton(onClick = viewModel::refresh) {
                        Icon(Icons.Filled.Refresh, stringResource(R.string.logcat_refresh))
                    }
                    IconButton(onClick = viewModel::clear) {
                        Icon(painterResource(R.drawable.ic_delete_24dp), stringResource(R.string.logcat_clear))
                    }
                }
            },
        ) { padding ->
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Keys come from LogcatEntry.key rather than the line text, because the same line
                // can appear more than once and lazy list keys must be unique.
                items(entries, key = { it.key }) { entry ->
                    Text(
                        entry.line,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
