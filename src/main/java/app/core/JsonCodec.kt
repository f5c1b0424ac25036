package app.core

import com.google.gson.Gson

/** Gson round-trip for values kept as JSON strings. */
object JsonCodec {
    private val gson = Gson()
    @JvmStatic fun toJson(value: Any?): String = gson.toJson(value)
    @JvmStatic fun <T> fromJson(json: String?, type: Class<T>): T? = if (json.isNullOrEmpty()) null else gson.fromJson(json, type)
}
