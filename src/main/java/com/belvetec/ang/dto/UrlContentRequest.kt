package com.belvetec.ang.dto

/** A GET of [url] with [timeout] milliseconds for connecting and for reading. */
data class UrlContentRequest(val url: String, val timeout: Int = 15000)
