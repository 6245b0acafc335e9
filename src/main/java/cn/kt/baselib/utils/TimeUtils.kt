/*
 * Date helpers over SimpleDateFormat with Locale.CHINA and the default time zone; 0 stands for
 * empty or unparseable input. parseTime picks the seconds pattern for text longer than 16
 * characters, which is the length of a minute-precision value.
 */
package cn.kt.baselib.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.*

/**
 * 时间解析与格式化
 */
object TimeUtils {
    /**
     * 解析失败返回 0
     */
    @JvmStatic
    fun parseDate(text: String?, pattern: String): Long {
        if (text.isNullOrEmpty()) return 0
        return try {
            // parse reads from the start and ignores trailing text, so a date-only pattern also
            // accepts a full date-time. Other exceptions, such as one from a bad pattern, are not
            // caught.
            SimpleDateFormat(pattern, Locale.CHINA).parse(text)?.time ?: 0
        } catch (e: ParseException) {
            0
        }
    }

    @JvmStatic
    fun formatDate(millis: Long, pattern: String): String = millis.format(pattern)

    @JvmStatic
    fun formatTime(millis: Long, pattern: String): String = millis.format(pattern)

    /**
     * 接口时间 "yyyy-MM-dd HH:mm:ss" 显示到分钟，解析不了的原样显示
     */
    @JvmStatic
    fun formatTime(text: String?): String {
        val millis = parseTime(text)
        // Seconds are dropped, and null comes back as "".
        return if (millis == 0L) text.orEmpty() else millis.format("yyyy-MM-dd HH:mm")
    }

    @JvmStatic
    fun format(millis: Long, pattern: String): String = millis.format(pattern)

    @JvmStatic
    fun toMillis(text: String?, pattern: String): Long = parseDate(text, pattern)

    /**
     * 今天、明天、后天，其他日子为空
     */
    @JvmStatic
    fun dayText(millis: Long): String {
        // Today's midnight, found by formatting the current time as a date and parsing it back.
        val today = parseDate(System.currentTimeMillis().format("yyyy-MM-dd"), "yyyy-MM-dd")
        // floorDiv keeps times before midnight negative: 3 hours before it gives -1 and "", where
        // plain division would give 0 and "今天".
        return when (Math.floorDiv(millis - today, 24 * 60 * 60 * 1000L)) {
            0L -> "今天"
            1L -> "明天"
            2L -> "后天"
            else -> ""
        }
    }

    /**
     * 解析 "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd HH:mm"
     */
    @JvmStatic
    fun parseTime(text: String?): Long =
            parseDate(text, if ((text?.length ?: 0) > 16) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd HH:mm")
}
