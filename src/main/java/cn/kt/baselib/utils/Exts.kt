/*
 * Extensions that CommonUtils and TimeUtils forward to. They keep no state, and the formatting
 * ones build a new formatter on each call.
 */
package cn.kt.baselib.utils

import android.app.Activity
import android.view.View
import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.*

/**
 * 在 io 线程执行，在主线程回调
 */
fun <T> Flowable<T>.applySchedulers(): Flowable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Another name for applySchedulers.
 */
fun <T> Flowable<T>.defaultScheduler(): Flowable<T> = applySchedulers()

/**
 * 随页面销毁而取消
 */
fun Disposable.autoDispose(activity: Activity) {
    (activity as? RequestHelper)?.onBindHelper(this)
}

/**
 * Only moves the subscription to io; without observeOn, downstream callbacks are not moved to the
 * main thread.
 */
fun <T> Flowable<T>.ioScheduler(): Flowable<T> = subscribeOn(Schedulers.io())

fun Double?.formatNumber(): String = CommonUtils.formatNumber(this)

fun Double?.formatMoney(): String = CommonUtils.formatMoney(this)

/**
 * 手机号中间四位显示为 *
 */
fun String?.hidePhone(): String = if (this == null || length < 11) this ?: "" else replaceRange(3, 7, "****")

/**
 * A fresh SimpleDateFormat per call avoids sharing one formatter across threads; the device's
 * default time zone applies.
 */
fun Long.format(pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
        SimpleDateFormat(pattern, Locale.CHINA).format(Date(this))

/**
 * Works on the UTF-8 bytes. Masking with 0xff turns the byte -1 into 255, so it prints "ff" rather
 * than "ffffffff"; each byte gives two digits, 32 in all.
 */
val String.md5: String
    get() = MessageDigest.getInstance("MD5").digest(toByteArray())
            .joinToString("") { String.format("%02x", it.toInt() and 0xff) }

/**
 * 密码加密后上传
 */
fun encrypt(text: String): String = text.md5

/**
 * matches needs the whole string to fit, so surrounding spaces or a country prefix fail.
 */
fun String.isPhone(): Boolean = matches(Regex("^1[3-9]\\d{9}$"))

/**
 * A missing key and a JSON null both give false.
 */
fun JsonObject.getBoolean(key: String): Boolean =
        has(key) && !get(key).isJsonNull && get(key).asBoolean

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.show() = visible()

fun View.hide() = gone()
