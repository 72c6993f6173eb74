package com.belvetec.ang.ui.checkupdate

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

sealed interface UpdateState {
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val result: CheckUpdateResult) : UpdateState
    data class Failed(val message: String) : UpdateState
}

class CheckUpdateViewModel : ViewModel() {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Checking)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    fun checkForUpdates() {
        _state.value = UpdateState.Checking
        viewModelScope.launch {
            _state.value = try {
                val result = UpdateCheckerManager.checkForUpdate()
                if (result.hasUpdate) UpdateState.Available(result) else UpdateState.UpToDate
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogUtil.e("com.example.vpn", "Update check failed", e)
                UpdateState.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }
}
