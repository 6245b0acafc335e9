/*
 * On a successful reply it reads sid, tid and trid from the JSON and saves them with the
 * constructor's prefix in MMKV under aMapTrack. It then starts tracking on the fragment with the
 * same three values. A null body does nothing, and failures get only the base handling.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.JsonUtils
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.tencent.mmkv.MMKV

class TrackInfoSubscriber(
    private val showError: Boolean,
    requestHelper: RequestHelper,
    helper: RequestHelper,
    private val fragment: TripFragment,
    private val prefix: String
) : ResponseSubscriber<JsonObject>(helper) {

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onSuccess(data: JsonObject?, message: String?) {
        data?.let {
            val sid = JsonUtils.getString(it, "sid", "0")
            val tid = JsonUtils.getString(it, "tid", "0")
            val trid = JsonUtils.getString(it, "trid", "0")
            // The values are joined with semicolons: prefix p with sid 1, tid 2 and trid 3 gives
            // p;1;2;3, and a missing key puts 0 in its place.
            val encode = "$prefix;$sid;$tid;$trid"
            MMKV.defaultMMKV().encode("aMapTrack", encode)
            fragment.startTrack(sid, tid, trid)
        }
    }

    override fun onFailure(code: Int, message: String) {
        super.onFailure(code, message)
    }
}
