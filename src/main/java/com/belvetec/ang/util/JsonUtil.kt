package com.belvetec.ang.util

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    /** Null when [json] is null or not valid JSON for [type]. */
    fun <T> fromJsonSafe(json: String?, type: Class<T>): T? =
        runCatching { gson.fromJson(json, type) }.getOrNull()
}
