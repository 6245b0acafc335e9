/*
 * Takes the reply to a track request and pulls its sid, tid and trid fields. It saves them with
 * the prefix into default MMKV, then starts tracking in the TripFragment with those ids. A null
 * reply does nothing, and a failure only runs the base class handling.
 */
package com.lantenex.jxycdriver.ui.special_car.order

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.JsonUtils
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.tencent.mmkv.MMKV

class TrackSubscriber(private val showError: Boolean,
                      val finalReqHelper: RequestHelper,
                      reqHelper: RequestHelper,
                      private val fragment: TripFragment,
                      val trackPrefix: String)
    : ResponseSubscriber<JsonObject>(reqHelper) {
    override fun onSuccess(response: JsonObject?, msg: String?) {
        if (response != null) {
            // Each missing field becomes "0", so a reply with none of them stores prefix;0;0;0.
            val sid = JsonUtils.optString(response, "sid", "0")
            val tid = JsonUtils.optString(response, "tid", "0")
            val trid = JsonUtils.optString(response, "trid", "0")
            MMKV.defaultMMKV().encode("aMapTrack", "$trackPrefix;$sid;$tid;$trid")
            fragment.startTrack(sid, tid, trid)
        }
    }

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
    }
}
