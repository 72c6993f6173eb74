package com.belvetec.ang.onebuck

/** Which sheet is open. */
enum class ObSheet { NONE, SUPPORT, RENEW, HAVE_SUB, REPORT }
