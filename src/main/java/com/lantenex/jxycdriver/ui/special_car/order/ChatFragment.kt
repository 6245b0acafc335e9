package com.lantenex.jxycdriver.ui.special_car.order

import io.rong.imkit.fragment.ConversationFragment

/**
 * Adds no behaviour and leaves teardown entirely to ConversationFragment.
 */
class ChatFragment: ConversationFragment() {
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
