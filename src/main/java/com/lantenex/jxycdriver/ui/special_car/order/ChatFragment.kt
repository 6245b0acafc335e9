package com.lantenex.jxycdriver.ui.special_car.order

import android.content.Context
import com.lantenex.jxycdriver.ui.express_car.trip.LocationMessageAdapter
import io.rong.imkit.fragment.ConversationFragment
import io.rong.imkit.widget.adapter.MessageListAdapter

/**
 * Binds its messages through LocationMessageAdapter and leaves teardown entirely to ConversationFragment.
 */
class ChatFragment: ConversationFragment() {
    override fun onResolveAdapter(context: Context): MessageListAdapter = LocationMessageAdapter(context)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
