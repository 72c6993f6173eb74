/*
 * Lists subscriptions in a reorderable LazyColumn backed by SubscriptionsViewModel. The top bar
 * has buttons to add a subscription (SubEditActivity without an id) and to update all of them.
 * Each row comes from SubscriptionListItem and shares two state holders with this screen,
 * shareTarget and removeTarget, whose values open the share and remove dialogs. The share dialog
 * offers each SubscriptionShareAction: showing a QR dialog through qrUrl, or copying the URL to
 * the clipboard. onResume reloads the view model, so changes stored by the editor appear when the
 * user returns.
 */
package com.belvetec.ang.ui.subscription

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.extension.toastSuccess
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import sh.calvin.reorderable.rememberReorderableLazyListState

class SubSettingActivity : BaseComponentActivity() {
    /**
     * viewModels() gives each activity its own instance. That is why edits made in SubEditActivity
     * reach this list only through the reload in onResume.
     */
    private val viewModel: SubscriptionsViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // Picks up what SubEditActivity stored.
        viewModel.reload()
    }

    @Composable
    override fun ScreenContent() {
        SubSettingScreen(viewModel)
    }
}

@Composable
private fun SubSettingActivity.SubSettingScreen(viewModel: SubscriptionsViewModel) {
    val context = this
    // Passes the guid as "subId" so the editor opens the existing subscription, while the add
    // button leaves it out to create a new one.
    val onEditSub = { guid: String -> startActivity(Intent(this, SubEditActivity::class.java).putExtra("subId", guid)) }
    val items by viewModel.subscriptions.collectAsStateWithLifecycle()
    // Read once when the screen enters composition, so a change to the preference takes effect the
    // next time the screen is composed.
    val confirmRemove = remember { MmkvManager.decodeSettingsBool("pref_confirm_remove", false) }
    val shareTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val removeTarget = remember { mutableStateOf<SubscriptionDeleteTarget?>(null) }
    var qrUrl by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // from.index and to.index are LazyColumn positions. They equal indices into items because the
    // list holds only these rows.
    val reorderableState = rememberReorderableLazyListState(listState) { from, to ->
        viewModel.move(from.index, to.index)
    }

    Scaffold(
        topBar = {
            AppTopBar(stringResource(R.string.sub_title), onBackClick = ::finish) {
                IconButton(onClick = { startActivity(Intent(context, SubEditActivity::class.java)) }, content = addIconSubSettingLambda)
                // The callback receives a count, which is shown through the sub_updated string.
                IconButton(onClick = {
                    viewModel.updateAll { count ->
                        Toast.makeText(context, context.getString(R.string.sub_updated, count), Toast.LENGTH_SHORT).show()
                    }
                }, content = updateIconSubSettingLambda)
            }
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), state = listState) {
            // One row builder per recomposition, invoked for each index with the item scope.
            val row = SubscriptionListItem(
                items, reorderableState, viewModel, onEditSub, confirmRemove, viewModel::remove, shareTarget, removeTarget
            )
            // Keying rows by guid keeps each row's state with its subscription while dragging
            // reorders the list.
            items(
                items.size,
                key = SubscriptionKey({ _, item -> item.guid }, items),
                contentType = SubscriptionContentType(items),
            ) { i -> row(this, i) }
        }
    }

    // Shown while shareTarget holds remarks and URL. Picking an action clears it first, so only
    // the QR dialog or the toast follows.
    shareTarget.value?.let { (remarks, url) ->
        AlertDialog(
            onDismissRequest = { shareTarget.value = null },
            title = { Text(remarks) },
            text = {
                Column {
                    SubscriptionShareAction.entries.forEach { action ->
                        TextButton(onClick = {
                            shareTarget.value = null
                            when (action) {
                                // Setting qrUrl opens the QR dialog below.
                                SubscriptionShareAction.QRCode -> qrUrl = url
                                SubscriptionShareAction.Clipboard -> {
                                // The clip is labelled with the remarks and carries the URL as
                                // plain text.
                                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(remarks, url))
                                toastSuccess(R.string.sub_copied)
                            }
                            }
                        }) { Text(stringResource(action.labelRes)) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { shareTarget.value = null }, content = cancelTextButtonLambda) },
        )
    }

    // The bitmap is remembered per URL, so recomposition does not encode the QR code again.
    qrUrl?.let { url ->
        val bitmap = remember(url) { qrCodeBitmap(url).asImageBitmap() }
        AlertDialog(
            onDismissRequest = { qrUrl = null },
            text = { Image(bitmap, stringResource(R.string.sub_qr_code), Modifier.size(260.dp)) },
            confirmButton = { TextButton(onClick = { qrUrl = null }, content = okTextButtonLambda) },
        )
    }

    // The subscription is removed only on confirm. Dismissing or cancelling just clears the
    // target.
    removeTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { removeTarget.value = null },
            text = { Text(stringResource(R.string.sub_remove_confirm, target.name)) },
            confirmButton = {
                TextButton(onClick = {
                    removeTarget.value = null
                    viewModel.remove(target.guid)
                }, content = okTextButtonLambda)
            },
            dismissButton = { TextButton(onClick = { removeTarget.value = null }, content = cancelTextButtonLambda) },
        )
    }
}

/** [text] as a black-on-white QR code. */
internal fun qrCodeBitmap(text: String): Bitmap {
    // Requests a 512 by 512 code with a one-module margin. The pixel loop then reads width and
    // height from the matrix rather than assuming them.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 1))
    // Filled row by row: pixel i is column i % width and row i / width. With width 512, for
    // example, i = 1030 is column 6, row 2.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
    }
    // ARGB_8888 holds the opaque black and white values as they were written.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
