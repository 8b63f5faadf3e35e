package io.trtc.tuikit.chat.uikit.components.common

import com.google.gson.Gson

/**
 * 将 JSON 字符串转换为 Map<String, String>
 * 通过 Gson 解析，非 String 类型的值会被保留为其 toString()
 */
fun jsonData2Dictionary(json: String?): Map<String, String>? {
    if (json.isNullOrBlank()) return null
    // Malformed JSON or a non-object value such as an array gives null instead of throwing.
    val raw = json.runCatching {
        Gson().fromJson(this, Map::class.java)
    }.getOrNull() ?: return null
    val result = mutableMapOf<String, String>()
    raw.forEach { (key, value) ->
        val k = key as? String ?: return@forEach
        // Gson reads numbers as Double, so 1 becomes "1.0"; a JSON null becomes "null".
        result[k] = value.toString()
    }
    return result
}
