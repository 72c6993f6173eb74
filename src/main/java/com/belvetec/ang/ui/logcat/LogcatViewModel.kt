/*
 * Runs the logcat command on the IO dispatcher and publishes the result as a list of entries.
 * Refresh dumps the current log, and clear empties the log buffer and the list. Both go through
 * one helper that reads the non-blank output lines, waits for the process to end and then runs the
 * callback back in viewModelScope.
 */
package com.belvetec.ang.ui.logcat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One log line; [key] tells repeated lines apart (see createLogcatEntries). */
data class LogcatEntry(val key: String, val line: String)

class LogcatViewModel : ViewModel() {
    private val _entries = MutableStateFlow<List<LogcatEntry>>(emptyList())
    val entries: StateFlow<List<LogcatEntry>> = _entries.asStateFlow()

    init {
        refresh()
    }

    /**
     * The -d flag dumps the log and exits, so readLines reaches the end of the output instead of
     * blocking.
     */
    fun refresh() = logcat("-d", "-v", "time") { lines -> _entries.value = createLogcatEntries(lines) }

    fun clear() = logcat("-c") { _entries.value = emptyList() }

    private fun logcat(vararg args: String, then: (List<String>) -> Unit) {
        viewModelScope.launch {
            val lines = withContext(Dispatchers.IO) {
                val process = Runtime.getRuntime().exec(arrayOf("logcat", *args))
                process.inputStream.bufferedReader().use { reader ->
                    reader.readLines().filter { it.isNotBlank() }
                }.also { process.waitFor() }
            }
            then(lines)
        }
    }
}
