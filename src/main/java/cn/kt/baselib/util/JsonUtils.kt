/*
 * Gson JsonObject field readers that never throw: each returns the caller's default when the key
 * is missing or its value can't be converted, printing the exception's stack trace instead.
 */
package cn.kt.baselib.util

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun JsonObject.optString(key: String, defValue: String = ""): String {
    // has() is also true for a key stored as JSON null, so that key gets past this check, its
    // conversion throws, and defValue is returned.
    if (!this.has(key)) return defValue
    try {
        return this[key].asString

    } catch (e: Exception) {
        e.printStackTrace()
    }
    return defValue

}

fun JsonObject.optInt(key: String, defValue: Int = 0): Int {
    if (!this.has(key)) return defValue
    var value = defValue
    try {
        // String primitives are parsed as well: {"n":"12"} gives 12, while {"n":"abc"} throws
        // NumberFormatException and leaves defValue.
        value = this[key].asInt
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return value
}

fun JsonObject.optFloat(key: String, defValue: Float = 0f): Float {
    if (!this.has(key)) return defValue
    var value = defValue
    try {
        value = this[key].asFloat
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return value
}

fun JsonObject.optLong(key: String, defValue: Long = 0L): Long {
    if (!this.has(key)) return defValue
    var value = defValue
    try {
        value = this[key].asLong
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return value
}

fun JsonObject.optBoolean(key: String, defValue: Boolean = false): Boolean {
    if (!this.has(key)) return defValue
    var value = defValue
    try {
        // A non-boolean primitive is not rejected: its text goes through Boolean.parseBoolean, so
        // {"b":1} returns false, not defValue.
        value = this[key].asBoolean

    } catch (e: Exception) {
        e.printStackTrace()
    }

    return value
}

fun JsonObject.optDouble(key: String, defValue: Double = 0.0): Double {
    if (!this.has(key)) return defValue
    var value = defValue
    try {
        value = this[key].asDouble
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return value
}

/**
 * A new empty default is built for each call, so adding members to it never changes this object.
 */
fun JsonObject.optJsonObj(key: String, defValue: JsonObject = JsonObject()): JsonObject {
    if (!this.has(key)) return defValue
    var value = defValue
    try {
        value = this[key].asJsonObject
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return value
}

fun JsonObject.optJsonArray(key: String, defValue: JsonArray = JsonArray()): JsonArray {

    if (!this.has(key)) return defValue
    var value = defValue
    try {
        value = this[key].asJsonArray
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return value
}
