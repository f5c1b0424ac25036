package com.dalrinia.vpn.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** Gson in one place: parse (null on bad input), compact and pretty output. */
object JsonUtil {
    private val gson = Gson()

    fun <T> fromJson(json: String, cls: Class<T>): T? = try { gson.fromJson(json, cls) } catch (e: Exception) { null }

    fun toJson(obj: Any?): String = gson.toJson(obj)

    fun toJsonPretty(obj: Any?): String = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(obj)
}
