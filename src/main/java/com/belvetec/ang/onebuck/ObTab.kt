package com.belvetec.ang.onebuck

/** Navigation tabs. */
enum class ObTab { VPN, SUB, SETTINGS }
