/*
 * Outcome of an update check, with optional version, notes and download url.
 */
package com.belvetec.ang.dto

data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val latestVersion: String? = null,
    val releaseNotes: String? = null,
    val downloadUrl: String? = null,
)
