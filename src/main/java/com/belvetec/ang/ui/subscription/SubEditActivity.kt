/*
 * Edits one subscription's remarks, URL, enabled flag and auto-update flag, then saves or removes
 * it through SubscriptionsViewModel. The id comes from the "subId" extra or, if that is absent,
 * from a fresh Utils.getUuid. stored is the existing entry from MmkvManager, if there is one.
 * Saving copies the four fields onto the stored item, or onto a default SubscriptionItem, so that
 * its other fields are kept. The screen closes only when save returns no error; otherwise the
 * error is shown as a toast.
 */
package com.belvetec.ang.ui.subscription

import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.server.EditorField
import com.belvetec.ang.util.Utils

/** Edits the subscription of the extra "subId"; without it, a new one. */
class SubEditActivity : BaseComponentActivity() {
    private val viewModel: SubscriptionsViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        // rememberSaveable keeps a generated id across recreation, so saving after a rotation
        // still uses the same id.
        val subId = rememberSaveable { intent.getStringExtra("subId") ?: Utils.getUuid() }
        // Null for a new id. That hides the delete button and makes save start from
        // SubscriptionItem().
        val stored = remember(subId) { MmkvManager.decodeSubscription(subId) }
        // A new subscription starts with empty text, enabled set to true and auto-update set to
        // false. rememberSaveable keeps unsaved edits across recreation.
        var remarks by rememberSaveable { mutableStateOf(stored?.remarks.orEmpty()) }
        var url by rememberSaveable { mutableStateOf(stored?.url.orEmpty()) }
        var enabled by rememberSaveable { mutableStateOf(stored?.enabled ?: true) }
        var autoUpdate by rememberSaveable { mutableStateOf(stored?.autoUpdate ?: false) }

        Scaffold(
            topBar = {
                AppTopBar(stringResource(R.string.sub_edit_title), onBackClick = ::finish) {
                    // Delete appears only for a subscription that is already stored. It removes
                    // the subscription and closes the screen without asking.
                    if (stored != null) {
                        IconButton(onClick = {
                            viewModel.remove(subId)
                            finish()
                        }, content = deleteIconSubEditLambda)
                    }
                    // viewModel.save returns an error id or null, and only null closes the editor.
                    IconButton(onClick = {
                        val item = (stored ?: SubscriptionItem()).copy(
                            remarks = remarks, url = url, enabled = enabled, autoUpdate = autoUpdate
                        )
                        val error = viewModel.save(subId, item)
                        if (error != null) toastError(error) else finish()
                    }, content = saveIconSubEditLambda)
                }
            }
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                // Each field writes straight into its own saveable variable. Nothing is stored
                // until save is pressed.
                EditorField(R.string.sub_remarks, remarks) { remarks = it }
                EditorField(R.string.sub_url, url) { url = it }
                SettingsSwitchItem(stringResource(R.string.sub_enabled), enabled, { enabled = it })
                SettingsSwitchItem(stringResource(R.string.sub_auto_update), autoUpdate, { autoUpdate = it })
            }
        }
    }
}
