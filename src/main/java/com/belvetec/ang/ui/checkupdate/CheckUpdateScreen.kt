package com.belvetec.ang.ui.checkupdate

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar

@Composable
fun CheckUpdateScreen(viewModel: CheckUpdateViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    Scaffold(
        topBar = { AppTopBar(stringResource(R.string.title_check_update), onBackClick = onBack) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when (val s = state) {
                UpdateState.Checking -> Text(stringResource(R.string.update_checking))
                UpdateState.UpToDate -> Text(stringResource(R.string.update_up_to_date), style = MaterialTheme.typography.titleMedium)
                is UpdateState.Available -> {
                    Text(
                        stringResource(R.string.update_new_version, s.result.latestVersion.orEmpty()),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    s.result.releaseNotes?.takeIf { it.isNotBlank() }?.let { Text(it) }
                    Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.result.downloadUrl))) }) {
                        Text(stringResource(R.string.update_download))
                    }
                }
                is UpdateState.Failed -> {
                    Text(stringResource(R.string.update_failed, s.message), color = MaterialTheme.colorScheme.error)
                    Button(onClick = viewModel::checkForUpdates) { Text(stringResource(R.string.update_retry)) }
                }
            }
        }
    }
}
