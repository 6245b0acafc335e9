package com.lantenex.jxycdriver.ui.taxi.trip

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.getString
import cn.map.amaplib.GPSNaviActivity

import com.amap.api.maps.model.LatLng
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.callback.getCarIcon
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.taxi.TCOrderDetailActivity
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.startActivity

/** Callback that ignores the error code and message. */
object ErrorHandler : (Int, String?) -> Unit {
    override fun invoke(p: Int, s: String?) {
    }
}

/** Supplies the stored user module. */
object UserModuleProvider : () -> String? {
    fun getUserModule(): String? = MMKV.defaultMMKV().decodeString("userModule")
    override fun invoke(): String? = getUserModule()
}

class ReceiveCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    requestHelper1: RequestHelper,
    private val fragment: TCTripFragment
) : RespSubscriber<JsonObject>(requestHelper1) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // callRefreshUI runs after the state change so it renders the new state.
        fragment.peekOrder().state = 4
        fragment.callRefreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.handleCancelOf(msg)
    }

    override fun showToast() = showError
}

class NavigateCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    requestHelper1: RequestHelper,
    private val fragment: TCTripFragment
) :
    RespSubscriber<JsonObject>(requestHelper1) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val order = fragment.peekOrder()
        // The state is changed before the host activity and the UI are refreshed.
        order.state = 7
        val activity = fragment.activity
        // Only a TCOrderDetailActivity host gets advanceOrderStates; any other host only has the
        // fragment refreshed.
        if (activity is TCOrderDetailActivity) {
            activity.advanceOrderStates()
        }

        fragment.callRefreshUI()
        // Navigation starts only when both destination coordinates are non-zero; the start point
        // is the application's last known position.
        if (order.destLat != 0.0 && order.destLon != 0.0) {
            val start = LatLng(
                MApplication.latitude,
                MApplication.longitude
            )
            val laL = LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0)
            fragment.requireActivity()
                .startActivity<GPSNaviActivity>(
                    "start" to start,
                    "end" to laL,
                    "icon" to getCarIcon()
                )
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.handleCancelOf(msg)
    }

    override fun showToast() = showError
}

class ArriveCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    requestHelper1: RequestHelper,
    private val fragment: TCTripFragment
) :
    RespSubscriber<JsonObject>(requestHelper1) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // The wait start is the device time at which the success response is handled, not when the
        // request was sent.
        val startTime = System.currentTimeMillis()
        fragment.setWaitStart(startTime)
        fragment.peekOrder().state = 5
        fragment.callRefreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.handleCancelOf(msg)
    }

    override fun showToast() = showError
}

class StartServiceCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    requestHelper1: RequestHelper,
    private val fragment: TCTripFragment
) :
    RespSubscriber<JsonObject>(requestHelper1) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        fragment.peekOrder().state = 6
        fragment.callRefreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.handleCancelOf(msg)
    }

    override fun showToast() = showError
}

class TrackCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    requestHelper1: RequestHelper,
    private val fragment: TCTripFragment, private val sid: String
) : RespSubscriber<JsonObject>(requestHelper1) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        if (resp != null) {
            // This local sid shadows the constructor property; the stored string reaches that
            // property through this.sid.
            val sid =
                resp.getString("sid", "0")
            val tid =
                resp.getString("tid", "0")
            val trid =
                resp.getString("trid", "0")
            // Stored as "<constructor sid>;<sid>;<tid>;<trid>", with a missing key becoming "0":
            // constructor sid "s1", response sid "s2", tid "t1" and no trid give "s1;s2;t1;0".
            val concat = this.sid + ";" + sid + ";" + tid + ";" + trid

            MMKV.defaultMMKV().encode("aMapTrack", concat)
            fragment.initTrackInfoOf(sid, tid, trid)
        }
    }

    /**
     * Unlike the other callbacks, a failure here does not call handleCancelOf.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast() = showError
}
