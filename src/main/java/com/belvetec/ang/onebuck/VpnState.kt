package com.belvetec.ang.onebuck

/** What the One Buck toggle shows: the tunnel's state as the screen knows it. */
enum class VpnState { ON, CONNECTING, OFF, FAILED }
