/*
 * Holds one immutable snapshot of the screen's state; every field has a default, so a bare
 * constructor call yields VpnState.OFF, no subscription, nothing pending and zero traffic.
 */
package com.belvetec.ang.onebuck

data class OneBuckUiState(
    val vpn: VpnState = VpnState.OFF,
    val connectedSince: Long? = null,
    val hasSubscription: Boolean = false,
    val expireAt: Long? = null,
    val noExpiry: Boolean = false,
    val pendingImport: String? = null,
    val reportSending: Boolean = false,
    val busy: Boolean = false,
    val downloadSpeed: Long = 0,
    val uploadSpeed: Long = 0,
    val downloadTotal: Long = 0,
    val uploadTotal: Long = 0,
    val updateVersion: String? = null,
    val updateProgress: Int? = null,
    val batteryUnrestricted: Boolean = true,
    val showBackgroundPrompt: Boolean = false,
)
