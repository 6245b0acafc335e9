/*
 * Extension helpers for the app's shared plumbing: a main-process guard, request-body building
 * with optional Base64 encoding and signing, reading one contact row, Fresco bitmap download,
 * clearing stored login data, an install check, exception forwarding and response subscription.
 * The default MMKV store is the shared state: toRequestBody reads "random_key" from it to sign
 * requests, and clearLoginInfo removes that key along with the other login fields. The two
 * response overloads route a ResponseBody stream through applySchedulers and RespSubscriber,
 * differing only in whether the caller also hears about errors.
 */
package com.lantenex.jxycdriver.callback

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Base64
import cn.kt.baselib.BaseApplication
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.md5
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.net.RespSubscriber
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * 只在主进程处于回调 [next]
 */
inline fun Application.isMainProcess(next: () -> Unit) {
    // The loop finds this process's own entry by pid and runs next only when its name equals the
    // package name, which is the main process's default name. It stops at the first pid match, and
    // a null list means next never runs.
    val pid = Process.myPid()
    //获取正在运行的进程列表
    val processInfoList = (getSystemService(
            Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
    if (processInfoList != null) {
        loop@ for (processInfo in processInfoList) {
            //拿到当前正在运行的进行列表 寻找跟当前进行相同的进程
            if (processInfo.pid == pid) {
                if (TextUtils.equals(processInfo.processName, packageName)) {
                    next()
                }
                break@loop
            }
        }
    }
}

inline fun Application.isCApp(next: (MApplication) -> Unit) {
    // next gets this already cast to MApplication; any other Application type does nothing.
    if (this is MApplication) {
        next(this)
    }
}

/* 确保数据加密的安全性 */
fun Map<String, String>?.toRequestBody(): RequestBody {
    // When encoding is off, the body is the map as plain JSON, and a null map gives an empty JSON
    // object.
    if (MApplication.isEncryptionEnabled().not())
        return RequestBody.create(MediaType.parse(
                "application/json; charset=utf-8"), JSONObject(this ?: mapOf<String, String>()).toString())

    val encryptionMap = mutableMapOf<String, String>()
    val other = this ?: mutableMapOf()
    // The map's JSON text is turned into bytes and then into a single-line Base64 string, with
    // NO_WRAP adding no line breaks.
    val paramObj = JSONObject(other).toString().toByteArray().run {
        Base64.encodeToString(this, Base64.NO_WRAP)
    }
    encryptionMap["object"] = paramObj
    // The sign is the md5 of the Base64 string with the stored random_key appended, so it changes
    // if that key changes or is cleared. The final body holds only the "object" and "sign" fields.
    encryptionMap["sign"] = "$paramObj${MMKV.defaultMMKV().decodeString("random_key")}".md5
    return RequestBody.create(MediaType.parse(
            "application/json; charset=utf-8"), JSONObject(encryptionMap).toString())
}


/**
 * 获得手机联系人 [uri]  Array<姓名,号码>
 */
fun Context?.getPhoneContacts(uri: Uri?): Array<String>? {
    // A null context or a null uri gives null without a query.
    if (this == null || uri == null) return null
    val contact = arrayOf("", "")
    //将自动获得ContentResolver的对象
    val resolver = contentResolver
    val phoneCursor = resolver.query(uri, null, null, null, null)
    // Only the first row is read; a null or empty cursor gives null. The result holds the name
    // first, then the number. The cursor is closed on every way out.
    phoneCursor.use {
        if (phoneCursor != null && phoneCursor.moveToFirst()) {
            val columnName = ContactsContract.Contacts.DISPLAY_NAME
            contact[0] = phoneCursor.getString(phoneCursor.getColumnIndex(columnName))
                    ?: ""
            val columnPhone = ContactsContract.CommonDataKinds.Phone.NUMBER
            contact[1] = phoneCursor.getString(phoneCursor.getColumnIndex(columnPhone))
                    ?: ""
            return contact
        } else {
            return null
        }
    }
}

/**
 * 下载图片[this] 为网络图片
 * @param onFinish 回调
 */
inline fun String?.downLoadByFresco(crossinline onFinish: (bitmap: Bitmap?) -> Unit) {
    // A null url calls onFinish(null) at once, on the caller's thread.
    if (this == null) onFinish(null)
    else {
        val imagePipeline = Fresco.getImagePipeline()
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(this)).build()
        val dataSource = imagePipeline.fetchDecodedImage(imageRequest, null)
        // CallerThreadExecutor runs these callbacks on whichever thread delivers the result, so
        // onFinish may not be on the main thread. Fresco only guarantees the bitmap inside
        // onNewResultImpl.
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                onFinish(bitmap)
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                // A failed fetch also reports null, so callers cannot tell it apart from a null
                // url.
                onFinish(null)
            }
        }, CallerThreadExecutor.getInstance())
    }
}

fun Any.clearLoginInfo() {
    // Removes ten login and bank keys, including random_key, so signing afterwards uses no stored
    // key. The receiver is unused, so this can be called from any object.
    MMKV.defaultMMKV().removeValueForKey("userId")
    MMKV.defaultMMKV().removeValueForKey("random_key")
    MMKV.defaultMMKV().removeValueForKey("user_token")
    MMKV.defaultMMKV().removeValueForKey("userPhone")
    MMKV.defaultMMKV().removeValueForKey("userPhoneCode")
    MMKV.defaultMMKV().removeValueForKey("bankName")
    MMKV.defaultMMKV().removeValueForKey("bankCard")
    MMKV.defaultMMKV().removeValueForKey("bankCardUserName")
    MMKV.defaultMMKV().removeValueForKey("userFaceUrl")
    MMKV.defaultMMKV().removeValueForKey("userType")
}

/**
 * 检测是否安装
 */
fun Context.checkInstallState(packageName: String): Boolean {
    var packageInfo: PackageInfo?
    try {
        // A package that is not found prints its stack trace and gives false.
        packageInfo = packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        return false
    }
    val resolvedIntent = Intent(Intent.ACTION_MAIN, null)
    resolvedIntent.setPackage(packageInfo!!.packageName)
    // Gives true only if the package has at least one ACTION_MAIN activity, so an installed
    // package without one still gives false.
    val resolveInfoList = packageManager.queryIntentActivities(resolvedIntent, 0)
    val resolveInfo = resolveInfoList.iterator().run {
        if (hasNext()) next()
        else null
    }

    return (resolveInfo != null)
}

fun Context?.writeException(e: Throwable?) {
    if (this == null) return
    if (e == null) return
    // Only an Activity whose application is a BaseApplication forwards e; any other context
    // ignores it.
    if (this is Activity) {
        this.application.run {
            if (this is BaseApplication)
                this.handleException(e)
        }
    }
}

/**
 * 订阅请求结果，成功时回调 [success]，[errorToast] 控制失败时是否提示
 */
inline fun <reified T> Flowable<ResponseBody>.response(
        helper: RequestHelper,
        errorToast: Boolean = true, crossinline success: (msg: String?, data: T?) -> Unit) {
    applySchedulers().subscribe(object : RespSubscriber<T>(helper) {

        override fun onSuccess(resp: T?, msg: String?) {
            success(msg, resp)
        }

        // errorToast decides whether RespSubscriber shows its own failure toast. The onError
        // override adds nothing beyond calling super.
        override fun showToast(): Boolean = errorToast

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    })
}

/**
 * 订阅请求结果，失败时另外回调 [error]
 */
inline fun <reified T> Flowable<ResponseBody>.response(
        helper: RequestHelper,
        errorToast: Boolean = true,
        crossinline success: (msg: String?, data: T?) -> Unit,
        crossinline error: (code: Int, msg: String) -> Unit) {
    applySchedulers().subscribe(object : RespSubscriber<T>(helper) {

        override fun onSuccess(resp: T?, msg: String?) {
            success(msg, resp)
        }

        override fun showToast(): Boolean = errorToast

        override fun onError(code: Int, msg: String) {
            // super.onError runs first, so the default error handling comes before the caller's
            // error callback.
            super.onError(code, msg)
            error(code, msg)
        }
    })
}
