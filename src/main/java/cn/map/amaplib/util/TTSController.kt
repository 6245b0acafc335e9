/*
 * Process-wide speech helper. getInstance hands out one controller, init starts the system engine,
 * and onInit marks it ready and speaks whatever was asked for in the meantime.
 */
package cn.map.amaplib.util

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * 语音播报（系统 TextToSpeech）：init 后 speak 播报文字，未就绪时先记下，就绪后播报
 */
class TTSController private constructor(context: Context) : TextToSpeech.OnInitListener {
    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    fun init() {
        if (tts == null) tts = TextToSpeech(appContext, this)
    }

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            tts?.language = Locale.CHINA
            pending?.let { speak(it) }
            pending = null
        }
    }

    fun speak(text: String) {
        if (!ready) {
            // Only the latest text is kept, and it waits until init succeeds.
            pending = text
            return
        }
        // QUEUE_FLUSH cuts off whatever is being spoken.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString())
    }

    companion object {
        private var instance: TTSController? = null

        /**
         * The first caller's context decides which application context is kept; later contexts are
         * ignored.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TTSController =
                instance ?: TTSController(context).also { instance = it }
    }
}
