/*
 * Gives subclasses a pinyin-based order through their sortable text.
 */
package com.lantenex.jxycdriver.models

import net.sourceforge.pinyin4j.PinyinHelper

/**
 * 按拼音排序：initial 为排序文字的首字母（汉字取拼音首字母，其他为 #），先按首字母再按文字排序
 */
abstract class BopomofoSortable : Comparable<BopomofoSortable> {
    abstract fun getSortableString(): String

    val initial: String
        get() {
            val first = getSortableString().firstOrNull() ?: return "#"
            // A Chinese character yields its first pinyin reading, e.g. "zhang1" gives 'z'. Other
            // characters give null and stand for themselves, so 'b' becomes "B" and '3' becomes
            // "#".
            val letter = PinyinHelper.toHanyuPinyinStringArray(first)?.firstOrNull()?.firstOrNull() ?: first
            return if (letter.toUpperCase() in 'A'..'Z') letter.toUpperCase().toString() else "#"
        }

    override fun compareTo(other: BopomofoSortable): Int {
        // '#' sorts before 'A', so entries without a letter come first.
        val byInitial = initial.compareTo(other.initial)
        return if (byInitial != 0) byInitial else getSortableString().compareTo(other.getSortableString())
    }
}
