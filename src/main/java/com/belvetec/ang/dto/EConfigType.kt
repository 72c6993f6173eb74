package com.belvetec.ang.dto

/** The kinds of server a profile can be. */
enum class EConfigType { VLESS, CUSTOM, POLICYGROUP, PROXYCHAIN }
