/*
 * Sets up the application: it initializes `Utils` and MMKV. When a subclass returns true from
 * `shouldWriteLog`, it also records package and `Build` values into `infos` and installs a crash
 * handler. That handler appends each uncaught throwable's stack traces to a per-day log file under
 * external storage. It then passes the crash on to whichever handler was installed before it.
 */
package cn.kt.baselib

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import cn.kt.baselib.utils.format
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter

abstract class BaseApplication : Application() {
    private var mDefaultHandler: Thread.UncaughtExceptionHandler?=null
    private val infos = HashMap<String, String>()

    var sysTime: Long = 0        // 系统时间

    override fun onCreate() {
        super.onCreate()
        Utils.init(this);
        MMKV.initialize(this);
        if (shouldWriteLog()) {
            collectDeviceInfo()
            // The previous handler must be saved before it is replaced, so the new one can still
            // forward the crash afterwards.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
                override fun uncaughtException(thread: Thread, throwable: Throwable) {
                    handleException(throwable)
                    // If there was no previous handler, the crash is only written to the log and
                    // nothing else handles it.
                    mDefaultHandler?.let { it.uncaughtException(thread, throwable) }
                }
            })
        }
    }


    /**
     * Subclasses return true to turn on crash logging; with the default false, the existing
     * default handler stays untouched.
     */
    protected open fun shouldWriteLog(): Boolean {
        return false
    }

    fun handleException(ex: Throwable?) {
        // A null throwable writes nothing.
        ex ?: return
        // The write runs on the calling thread, so a crash is logged before the previous handler
        // ends the process; the empty subscribe ignores both the result and any error.
        Flowable.just(ex).map {
            val sb = StringBuffer()
            val writer = StringWriter()
            val printer = PrintWriter(writer)
            ex.printStackTrace(printer)
            // This loop prints each cause's full trace after the outer one, stopping at the first
            // cause that has no cause of its own.
            var cause = ex.cause
            while (cause != null) {
                cause.printStackTrace(printer)
                cause = cause.cause
            }
            printer.close()
            val result = writer.toString()
            val timestamp = System.currentTimeMillis()
            sb.append(timestamp.format() + " : " + result)
            // Any failure here, such as missing storage access, is swallowed, so writing the log
            // never throws from inside crash handling.
            try {
                // The day pattern gives one file name per calendar day, so every crash on the same
                // day lands in the same file.
                val time = timestamp.format("yyyy-MM-dd")
                val fileName = "log-$time.log"
                if (Environment.getExternalStorageDirectory() != null) {
                    // The directory is the external storage root, then the package name, then
                    // `Log/`; `mkdirs` creates any missing levels.
                    val path = Environment.getExternalStorageDirectory().absolutePath + "/" + packageName + "/Log/"
                    val dir = File(path)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    // Append mode keeps earlier entries in the day's file, and `use` closes the
                    // writer even if a write throws.
                    FileWriter(path + fileName, true).use { fos ->
                        fos.write(sb.toString())
                        fos.write("\r\n")
                    }
                }
            } catch (ignored: Exception) {

            }
        }.subscribe { }
    }

    private fun collectDeviceInfo() {
        try {
            val pm = packageManager
            val pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            if (pi != null) {
                // A null version name is stored as the text "null", so map values stay non-null.
                val versionName = if (pi.versionName == null) "null" else pi.versionName
                val versionCode = pi.versionCode.toString()
                infos["versionName"] = versionName
                infos["versionCode"] = versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Reflection reads every field declared on `Build` with `get(null)`; a field that fails is
        // printed and skipped, and the loop carries on.
        val fields = Build::class.java.declaredFields
        for (field in fields) {
            try {
                field.isAccessible = true
                infos[field.name] = field.get(null).toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
