/*
 * Event callback of type (Int, String?) that ignores both arguments and does nothing.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

object NoopEventHandler : (Int, String?) -> Unit {
    override fun invoke(type: Int, message: String?) {
    }
}
