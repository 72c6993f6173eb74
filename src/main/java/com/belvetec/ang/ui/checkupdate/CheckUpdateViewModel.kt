package com.belvetec.ang.ui.checkupdate

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.util.LogUtil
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
            _state.value = runCatching { UpdateCheckerManager.checkForUpdate() }.fold(
                { if (it.hasUpdate) UpdateState.Available(it) else UpdateState.UpToDate },
                {
                    LogUtil.e("com.example.vpn", "Update check failed", it)
                    UpdateState.Failed(it.message ?: it.javaClass.simpleName)
                },
            )
        }
    }
}
