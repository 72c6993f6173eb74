/*
 * Builds a plain-text diagnostics report from the logcat tail, dropping lines that name a config
 * secret key and masking subscription URLs and UUID-shaped ids. Header lines cover the app,
 * device, state, expiry and battery-optimization status.
 */
package com.belvetec.ang.onebuck

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.belvetec.ang.handler.MmkvManager
import java.util.Date

// -- Diagnostics report: device info plus the redacted logcat tail ----------
suspend fun buildReport(
    state: String, context: Context, lines: Int,
): String {
    // Any failure to run or read logcat yields an empty list, so the report still carries its
    // header.
    val logcat = runCatching {
        val process = Runtime.getRuntime()
            .exec(arrayOf("logcat", "-d", "-v", "time", "-t", "400"))
        // destroy runs in finally so the process is released even if reading throws.
        try { process.inputStream.bufferedReader().use { it.readLines() } } finally { process.destroy() }
    }.getOrDefault(emptyList())
    val token = MmkvManager.decodeSubscription(OneBuckManager.subscriptionId() ?: "")?.url
    val secretKeys = listOf("\"id\"", "publicKey", "shortId", "password",
        "privateKey", "spiderX")
    val idRegex = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
        "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    val urlRegex = Regex("https?://${Regex.escape(OneBuckManager.MAIN_SUB_HOST)}/\\S+")
    val redacted = logcat
        .filter { line -> secretKeys.none { line.contains(it) } }
        .map { line ->
            var l = line
            // The exact stored URL is masked first; urlRegex then catches other main-host URLs.
            if (!token.isNullOrEmpty()) l = l.replace(token, "[subscription]")
            l = urlRegex.replace(l, "[subscription]")
            idRegex.replace(l, "[id]")
        }
    return buildString {
        append("One Buck VPN 1.0.13 (4000013)\n")
        append("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" +
            ", ${Build.MANUFACTURER} ${Build.MODEL}\n")
        append("State: $state, expires: " +
            (OneBuckManager.expireAt()?.let { Date(it) } ?: "unknown") + "\n")
        val pm = context.getSystemService(PowerManager::class.java)
        append("Battery unrestricted: " +
            "${pm?.isIgnoringBatteryOptimizations(context.packageName)}\n")
        append("----\n")
        // With lines at 50 and 400 redacted lines, only the final 50 are kept; a shorter list is
        // appended whole.
        redacted.takeLast(lines).forEach { append(it).append('\n') }
    }
}
