/*
 * Java-facing entry points. Each @JvmStatic method either forwards to a Kotlin extension, so Java
 * and Kotlin callers share one implementation, or does a one-line view, number, text or intent
 * step. It holds no state.
 */
package cn.kt.baselib.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import cn.kt.baselib.util.screenWidth
import android.util.Log
import android.view.View
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.DecimalFormat

/**
 * 常用工具：线程切换、视图显示、加密
 */
object CommonUtils {
    /**
     * Subscribes on the io scheduler and delivers on the main thread; subscribeOnIo and
     * observeOnMain each do one half.
     */
    @JvmStatic
    fun <T> applySchedulers(flowable: Flowable<T>): Flowable<T> = flowable.applySchedulers()

    @JvmStatic
    fun <T> subscribeOnIo(flowable: Flowable<T>): Flowable<T> = flowable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T> observeOnMain(flowable: Flowable<T>): Flowable<T> = flowable.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T> uiObservable(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /**
     * Only an activity that implements RequestHelper takes the disposable; for any other activity
     * nothing happens.
     */
    @JvmStatic
    fun autoDispose(disposable: Disposable, activity: Activity) = disposable.autoDispose(activity)

    /**
     * Returns the 32-character lowercase hex MD5 of the text.
     */
    @JvmStatic
    fun encrypt(text: String): String = cn.kt.baselib.utils.encrypt(text)

    @JvmStatic
    fun log(tag: Any, msg: Any?) {
        // The tag is the simple class name of the tag object, so a String tag logs as "String"; a
        // null msg logs "null".
        Log.d(tag.javaClass.simpleName, msg.toString())
    }

    /**
     * Keeps up to two decimals and drops trailing zeros: 2.50 gives "2.5", 3.0 gives "3" and null
     * gives "0".
     */
    @JvmStatic
    fun formatNumber(number: Double?): String = DecimalFormat("0.##").format(number ?: 0.0)

    /**
     * 金额保留两位小数
     */
    @JvmStatic
    fun formatMoney(number: Double?): String = DecimalFormat("0.00").format(number ?: 0.0)

    /**
     * True only for 11 digits that start with 1 followed by 3 to 9.
     */
    @JvmStatic
    fun isValidPhone(phone: String): Boolean = phone.isPhone()

    /**
     * 姓名只显示最后一个字
     */
    @JvmStatic
    fun maskName(name: String): CharSequence = "*".repeat(maxOf(name.length - 1, 0)) + name.takeLast(1)

    /**
     * 卡号只显示后四位
     */
    @JvmStatic
    fun maskCardNumber(card: String): CharSequence = "**** **** **** " + card.takeLast(4)

    @JvmStatic
    fun screenWidth(context: Context): Int = context.screenWidth()

    @JvmStatic
    fun showView(view: View?) {
        view?.visible()
    }

    @JvmStatic
    fun hideView(view: View?) {
        view?.gone()
    }

    @JvmStatic
    fun visible(view: View) = view.visible()

    @JvmStatic
    fun gone(view: View) = view.gone()

    @JvmStatic
    fun invisible(view: View) = view.invisible()

    /**
     * 打开拨号界面
     */
    @JvmStatic
    fun callPhone(context: Context, phone: String) {
        // ACTION_DIAL only fills in the dialer and the user still places the call, so no call
        // permission is used.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    @JvmStatic
    fun enable(view: View) {
        view.isEnabled = true
    }

    @JvmStatic
    fun disable(view: View) {
        view.isEnabled = false
    }

    /**
     * 步骤条：选中表示已到达这一步
     */
    @JvmStatic
    fun setStepInactive(view: View) {
        view.isSelected = false
    }

    /**
     * Dot and text steps share the same selected flag, so setStepInactive clears either one.
     */
    @JvmStatic
    fun setStepDotActive(view: View) {
        view.isSelected = true
    }

    @JvmStatic
    fun setStepTextActive(view: View) {
        view.isSelected = true
    }
}
