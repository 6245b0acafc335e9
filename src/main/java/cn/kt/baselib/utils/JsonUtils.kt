/*
 * Java-callable wrappers over JsonObject extensions from cn.kt.baselib.util. optString is renamed
 * on import so it stays apart from this object's own optString.
 */
package cn.kt.baselib.utils

import cn.kt.baselib.util.optDouble
import cn.kt.baselib.util.optInt
import cn.kt.baselib.util.optJsonArray
import cn.kt.baselib.util.optString as optStringOf
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * JsonObject 取值（缺少或出错时返回默认值），与 cn.kt.baselib.util 的扩展函数相同
 */
object JsonUtils {
    /**
     * defValue defaults to the empty string.
     */
    @JvmStatic
    fun getString(json: JsonObject, key: String, defValue: String = ""): String = json.optStringOf(key, defValue)

    /**
     * Same as getString; both names make the same call.
     */
    @JvmStatic
    fun optString(json: JsonObject, key: String, defValue: String = ""): String = getString(json, key, defValue)

    @JvmStatic
    fun getDouble(json: JsonObject, key: String): Double = json.optDouble(key)

    @JvmStatic
    fun getInt(json: JsonObject, key: String): Int = json.optInt(key)

    @JvmStatic
    fun getJsonArray(json: JsonObject, key: String): JsonArray = json.optJsonArray(key)
}
