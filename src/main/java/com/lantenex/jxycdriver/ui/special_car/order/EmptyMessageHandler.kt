package com.lantenex.jxycdriver.ui.special_car.order

/**
 * A handler taking a conversation type and message that ignores both.
 */
object EmptyMessageHandler : (Int, String?) -> Unit {
    override fun invoke(conversationType: Int, msg: String?) {
    }
}
