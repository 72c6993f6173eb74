/*
 * Fetches a JSON release descriptor on the IO dispatcher and parses it into a private release
 * record. It then compares that record's dotted version with the app's version. Only a strictly
 * newer version produces a positive result, which carries the notes and an APK URL chosen by the
 * device's ABI.
 */
package com.belvetec.ang.handler

import android.os.Build
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateCheckerManager {
    private const val VERSION_URL = "https://vpn-updates.example/app/version.json"

    /**
     * Defaults let partial JSON still parse; apk maps ABI names to download URLs.
     */
    private data class SiteRelease(
        val version: String = "",
        val notes: String? = null,
        val apk: Map<String, String> = emptyMap()
    )

    suspend fun checkForUpdate(includePreRelease: Boolean = false): CheckUpdateResult =
        withContext(Dispatchers.IO) {
            /**
             * A null response throws instead of reporting no update.
             */
            val raw = HttpUtil.getUrlContent(UrlContentRequest(url = VERSION_URL, timeout = 5000))
                ?: throw IllegalStateException("Failed to get response")

            /**
             * Unparseable JSON and a blank version both end up null, meaning no update.
             */
            val release = JsonUtil.fromJsonSafe(raw, SiteRelease::class.java)
                ?.takeIf { it.version.isNotBlank() }

            if (release == null) return@withContext CheckUpdateResult(false)

            val currentVersion = "1.0.13"
            /**
             * An equal or older remote version reports no update.
             */
            if (compareVersions(release.version, currentVersion) <= 0) {
                return@withContext CheckUpdateResult(false)
            }

            LogUtil.i("com.example.vpn", "Found new version: ${release.version} (current: $currentVersion)")

            // Pick the first APK matching the device's supported ABIs, in order of preference
            val downloadUrl = Build.SUPPORTED_ABIS
                .firstNotNullOfOrNull { abi -> release.apk[abi] }
                ?: throw IllegalStateException("No compatible APK found")

            CheckUpdateResult(true, release.version, release.notes, downloadUrl)
        }

    /**
     * Compares numerically part by part, with missing or non-numeric parts counted as 0, so "1.2"
     * equals "1.2.0" and "1.10" is newer than "1.9".
     */
    private fun compareVersions(version1: String, version2: String): Int {
        val parts1 = version1.split(".")
        val parts2 = version2.split(".")

        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            val part1 = parts1.getOrNull(i)?.toIntOrNull() ?: 0
            val part2 = parts2.getOrNull(i)?.toIntOrNull() ?: 0

            if (part1 != part2) {
                // Only the sign matters; "1.0.14" against "1.0.13" returns 1.
                return part1 - part2
            }
        }

        return 0
    }
}
