/*
 * The name doubles as the index field: setFieldIndexBy overwrites it, the pinyin value is
 * discarded, and a null name indexes as empty.
 */
package com.lantenex.jxycdriver.models

import me.yokeyword.indexablerv.IndexableEntity

/**
 * 国家或地区及其电话区号，按名称索引
 */
data class CountryCode(val code: String? = "", var name: String? = "") : IndexableEntity {
    override fun getFieldIndexBy(): String = name ?: ""

    override fun setFieldIndexBy(indexField: String) {
        name = indexField
    }

    override fun setFieldPinyinIndexBy(pinyin: String) {}
}
