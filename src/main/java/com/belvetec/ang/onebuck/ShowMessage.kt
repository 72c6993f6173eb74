/*
 * A Compose effect body that, when the observed message resource id is non-null, tells the
 * activity's vm to consume it and shows the matching string in a snackbar.
 */
package com.belvetec.ang.onebuck

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Эффект экранов: забирает ожидающее сообщение из vm и показывает его в снекбаре.
internal class ShowMessage(
    private val messageState: State<Int?>,
    private val activity: OneBuckActivity,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
        messageState.value?.let {
            activity.vm.consumeMessage()
            // Launching in scope instead of effectScope ties the snackbar's lifetime to that outer
            // scope rather than to this single run of the effect.
            scope.launch { snackbar.showSnackbar(context.getString(it)) }
        }
    }
}
