/*
 * Wraps the chat library's message list binding so that an exception thrown while binding one row
 * is caught and logged instead of propagating. When the failing row holds a location message, its
 * poi and base64 fields are logged as well.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

import android.content.Context
import android.util.Log
import android.view.View
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.adapter.MessageListAdapter
import io.rong.message.LocationMessage

class LocationMessageAdapter : MessageListAdapter {
    constructor(ctx: Context) : super(ctx)

    override fun bindView(v: View?, position: Int, data: UIMessage?) {
        try {
            super.bindView(v, position, data)
        } catch (throwable: Exception) {
            var locationMessage: LocationMessage? = data?.content as? LocationMessage
            if (locationMessage != null) {
                Log.d("RongIM", "地点消息发现")
                Log.d("RongIM", locationMessage.poi + " " + locationMessage.base64)
            }
            Log.d("RongIM", "bindView报错!!")
        }
    }
}
