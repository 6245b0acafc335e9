/*
 * Shows the detail screen for a taxi trip that can hold several passenger orders: onCreate reads
 * one Order from the intent extra "data" and wraps it in a TripOrder, and loadUnfinishedOrders
 * keeps the orders with state below 8 and makes the first of them currentOrder. refreshUI fills
 * the title, the right-hand cancel button, the passenger panel and the fee text from currentOrder,
 * then passes it to the TCTripFragment stored under the tag "trip". The public methods
 * onTripChanged, onOrderCanceled, openFinishedDetail and advanceOrderStates let other code replace
 * the trip, drop a cancelled order, move orders from state 6 to 7, or close the screen with
 * RESULT_OK. The tv_panel arrow toggles a collapsible sheet over fl_top, and a TTSController
 * speaks the prompts.
 */
package com.lantenex.jxycdriver.ui.taxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.StringWrapper
import cn.map.amaplib.util.TTSController
import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.im.IMUtils
import com.lantenex.jxycdriver.behavior.SheetBehavior
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.taxi.trip.TCTripFragment
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

class TCOrderDetailActivity : BaseTitleActivity() {

    /**
     * Created lazily, so it must not be touched before setContentView has inflated fl_top.
     */
    private val sheetBehavior by lazy {
        SheetBehavior.from(findViewById<RelativeLayout>(R.id.fl_top))
    }

    private val ttsController by lazy {
        TTSController.getInstance(this)
    }

    /**
     * The whole trip; its orderList is the source that loadUnfinishedOrders filters, and its own
     * state decides whether tv_count is hidden.
     */
    private var order = TripOrder()
    /**
     * Holds the same Order objects found in order.orderList, so a change made through either list
     * is seen by both until onTripChanged replaces order.
     */
    private val unfinishedOrders = mutableListOf<Order>()
    /**
     * The passenger currently shown; the chat, call, cancel and refreshUI code all read it.
     */
    var currentOrder = Order()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Waits until fl_top has been laid out before expanding the sheet, then removes itself so
        // later layout passes don't expand it again.
        findViewById<RelativeLayout>(R.id.fl_top).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                findViewById<RelativeLayout>(R.id.fl_top).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the expanded and collapsed states swap the arrow. Any other state keeps the
                // current icon.
                if (newState == SheetBehavior.STATE_EXPANDED) {
                    findViewById<ImageView>(R.id.tv_panel).setImageResource(R.mipmap.arrow_up_black)
                } else if (newState == SheetBehavior.STATE_COLLAPSED) {
                    findViewById<ImageView>(R.id.tv_panel).setImageResource(R.mipmap.arrow_down_black)
                }
            }
        })
        sheetBehavior.isHideable = true

        findViewById<TextView>(R.id.tv_chat).setOnClickListener {
            IMUtils.startChatActivity(this, currentOrder.easemobId
                    ?: "", currentOrder.nickName, currentOrder.avatar)
        }
        findViewById<TextView>(R.id.tv_call_phone).setOnClickListener {
            // Chooses the first non-empty number: secretPhone, then linkphone, then phone. If
            // phone is null as well, an empty string is dialled.
            val phone = if (!currentOrder.secretPhone.isNullOrEmpty()) {
                currentOrder.secretPhone
            } else if (!currentOrder.linkphone.isNullOrEmpty()) {
                currentOrder.linkphone
            } else {
                currentOrder.phone
            }

            CommonUtils.callPhone(this, phone ?: "")
        }

        findViewById<RelativeLayout>(R.id.fl_top).setOnClickListener({
            // consumes the click, no action
        })

        findViewById<ImageView>(R.id.tv_panel).setOnClickListener {
            if (sheetBehavior.state == SheetBehavior.STATE_EXPANDED) {
                sheetBehavior.collapsed()
            } else if (sheetBehavior.state == SheetBehavior.STATE_COLLAPSED)
                sheetBehavior.expand()
        }
        // Cancel is only requested in states 3, 4 and 5, the same states in which refreshUI shows
        // this button.
        tv_right.setOnClickListener {
            when (currentOrder.state) {
                3, 4, 5 -> requestImputedCancel()
            }
        }
        // The extra must be an Order; if it is missing or of another type, this cast throws and
        // the activity fails to start.
        val orderData = intent.getSerializableExtra("data") as Order
        // The trip starts out with only the order passed in; onTripChanged can later swap in a
        // complete TripOrder.
        order = TripOrder(orderData.orderId).also {
            it.orderList?.add(orderData)
        }
        ttsController.init()

        loadUnfinishedOrders()
    }

    /**
     * Rebuilds the unfinished list from scratch on each call. If nothing is below state 8,
     * currentOrder keeps its old value and refreshUI is not called.
     */
    private fun loadUnfinishedOrders() {
        unfinishedOrders.clear()

        order.orderList?.forEach {
            if ((it.state ?: 0) < 8) {
                unfinishedOrders.add(it)
            }
        }
        selectNextUnfinished()

        // A new fragment replaces the old one on each reload. Because commit runs asynchronously,
        // the refreshUI call made just above still finds the previous fragment (or none on the
        // first load), so the new fragment only gets its data through newInstance.
        val tripFragment = TCTripFragment.newInstance(order)

        supportFragmentManager.beginTransaction().replace(R.id.fl_container, tripFragment, "trip").commit()
    }

    fun onOrderCanceled(orderId: String) {
        // Cancelling another passenger's order only removes it from the list and speaks a notice;
        // currentOrder and the screen stay as they are. An id that is not in the list is ignored
        // without a sound.
        if (currentOrder.orderId != orderId) {
            val index = unfinishedOrders.indexOfFirst { it.orderId == orderId }
            if (index != -1) {
                unfinishedOrders.removeAt(index)
                ttsController.speak("有乘客取消订单了，请留意行程情况！")
            }
            return
        }

        // Once the shown order is removed, the screen either closes (no orders left) or moves to
        // the next unfinished order.
        unfinishedOrders.remove(currentOrder)
        if (unfinishedOrders.isEmpty()) {
            //全部结束
            ttsController.speak("乘客已取消订单！行程已结束")
            // The dialog has only a confirm button (showLeft false). Only callback code 1 sets
            // RESULT_OK and finishes.
            ConfirmDialog().apply {
                withArguments("showLeft" to false, "msg" to "乘客已取消订单！行程已结束!")
                setConfirmCallback { code, data ->
                    if (code == 1) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }.show(supportFragmentManager, "cd")
        } else {
            ttsController.speak("当前乘客已取消订单，请前往接送下一个乘客")
            selectNextUnfinished()
        }
    }

    /**
     * 拉取某个订单的最新信息
     */
    private fun fetchOrderInfo(orderId: String, newOrderId: String) {
        // The blocking dialog cannot be dismissed, so the user cannot act while the request is
        // running; OrderInfoSubscriber receives the response.
        showDialog(canCancel = false)

        CommonUtils.applySchedulers(ApiEndpoints.apiService.post("tc/driver/getOrderInfo", mapOf("orderId" to orderId).toRequestBody())).subscribe(OrderInfoSubscriber(true, this, this, this))
    }

    private fun selectNextUnfinished() {
        // Every entry already has a state below 8, so this effectively picks index 0, or does
        // nothing when the list is empty.
        unfinishedOrders.indexOfFirst { (it.state
                ?: 0) < 8 }.let {
            if (it != -1) {
                currentOrder = unfinishedOrders.get(it)
                refreshUI()
            }
        }
    }

    private fun selectOrderAt(index: Int) {
        currentOrder = unfinishedOrders[index]
        refreshUI()
    }


    fun openFinishedDetail() {

        // Opens the finished-order screen with type 1, then finishes with RESULT_OK so going back
        // skips this screen.
        startActivity<TCOrderFinishedDetailActivity>("id" to currentOrder.orderId, "type" to 1)
        setResult(RESULT_OK)
        finish()
    }

    fun onTripChanged(tripOrder: TripOrder, action: Int) {
        // Action 1 ends the screen. Any other action takes the new trip and rebuilds the list, the
        // current order and the fragment.
        if (action == 1) {
            setResult(RESULT_OK)
            finish()
            return
        }

        order = tripOrder
        loadUnfinishedOrders()
    }

    /**
     * The text colour is reset on each call. States not listed below (for example 9) leave the
     * title and button unchanged. With refreshAll false, only the title and button are updated.
     */
    fun refreshUI(refreshAll: Boolean = true) {
        tv_right.setTextColor(ContextCompat.getColor(this, R.color.white))
        when (currentOrder.state) {
            3 -> {
                tv_right.text = "取消订单"
                CommonUtils.visible(tv_right)
                title = "等待服务"
            }
            4 -> {
                tv_right.text = "取消订单"
                CommonUtils.visible(tv_right)
                title = "去接乘客"
            }
            5 -> {
                tv_right.text = "取消订单"
                CommonUtils.visible(tv_right)
                title = "等候乘客"
            }
            15, 8 -> {
                title = "订单详情"
                CommonUtils.gone(tv_right)
            }
            6, 7 -> {
                CommonUtils.gone(tv_right)
                title = "服务中"
            }
        }
        if (!refreshAll) {
            return
        }
        findViewById<SimpleDraweeView>(R.id.headView).setImageURI(currentOrder.avatar)
        findViewById<TextView>(R.id.tv_name).apply {
            text = currentOrder.nickName
            // Selected is true only when gender equals this exact string, so a null or different
            // value clears it.
            isSelected = currentOrder.gender == "女"

        }
        // Shows the last four digits of the phone, e.g. "13812345678" becomes "5678". A shorter
        // phone is shown whole, and a null phone shows nothing.
        findViewById<TextView>(R.id.tv_user_info).text = "尾号${currentOrder.phone?.let { if (it.length >= 4) it.substring(it.length - 4, it.length) else currentOrder.phone } ?: ""}   ${currentOrder.orderCount}次乘车"
        // A discount of 10 or more shows only the full fee. Anything lower, including null (read
        // as 0.0), shows the discounted fee next to the original; e.g. a discount of 8 shows both.
        // Appointment orders add the service distance.
        findViewById<TextView>(R.id.tv_booking_info).text = if (currentOrder.isAppointmentOrder == 1) {
            if ((currentOrder.appointmentServiceFeeDiscount
                            ?: 0.00) >= 10) "服务费${CommonUtils.formatNumber(currentOrder.appointmentServiceFee)}元,服务费距离${CommonUtils.formatNumber(currentOrder.appointmentServiceKm)}公里" else "服务费折后价${CommonUtils.formatNumber(currentOrder.appointmentServiceDiscountFee)}元,原价${CommonUtils.formatNumber(currentOrder.appointmentServiceFee)}元,服务费距离${CommonUtils.formatNumber(currentOrder.appointmentServiceKm)}公里"
        } else {
            if ((currentOrder.appointmentServiceFeeDiscount
                            ?: 0.00) >= 10) "服务费${CommonUtils.formatNumber(currentOrder.appointmentServiceFee)}元" else "服务费折后价${CommonUtils.formatNumber(currentOrder.appointmentServiceDiscountFee)}元,原价${CommonUtils.formatNumber(currentOrder.appointmentServiceFee)}元"
        }
        findViewById<TextView>(R.id.tv_time).text = currentOrder.parseTime()
        findViewById<TextView>(R.id.tv_start_address).text = currentOrder.depAddress
        findViewById<TextView>(R.id.tv_end_address).text = currentOrder.destAddress
        if ((currentOrder.redPacketFee ?: 0.0) > 0) {
            CommonUtils.visible(findViewById<TextView>(R.id.tv_price))
        } else {
            CommonUtils.hideView(findViewById<TextView>(R.id.tv_price))
        }
        "加价:${CommonUtils.formatNumber(currentOrder.redPacketFee)}元".let {
            findViewById<TextView>(R.id.tv_price).text = StringWrapper(it).setColor(this, 3, it.length - 1, R.color.red_e82).textSize(3, it.length - 1, 18).build()
        }
        if (currentOrder.mark.isNullOrEmpty()) {
            CommonUtils.hideView(findViewById<TextView>(R.id.tv_remark))
        } else {
            CommonUtils.visible(findViewById<TextView>(R.id.tv_remark))
            findViewById<TextView>(R.id.tv_remark).text = currentOrder.mark
        }
        // The type check skips the refresh when no TCTripFragment is attached under "trip" yet.
        val tripFragment = supportFragmentManager.findFragmentByTag("trip")
        if(tripFragment != null && tripFragment is TCTripFragment){
            tripFragment.refresh(currentOrder)
        }

        hideCountIfFinished()
    }

    override fun onResume() {
        super.onResume()
        hideCountIfFinished()
    }

    /**
     * Checks the trip's state, not currentOrder's. Once tv_count is gone it is never shown again
     * here.
     */
    private fun hideCountIfFinished(){
        if((order.state ?: 0) >= 8){
            CommonUtils.gone(findViewById<TextView>(R.id.tv_count))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with RESULT_OK leads to the finished detail, which in turn finishes
        // this activity.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            openFinishedDetail()
        }
    }

    /**
     * 将状态为6的订单更新为状态7
     */
    fun advanceOrderStates() {
        // This does not call refreshUI, so the title and button still reflect the old state until
        // the next refresh.
        unfinishedOrders.forEach {
            if (it.state == 6) {
                it.state = 7
            }
        }
        order.orderList?.forEach {
            if (it.state == 6) {
                it.state = 7
            }
        }
    }

    private fun requestImputedCancel() {
        showDialog(canCancel = false)

        // A null order id is sent as an empty string. The id is also handed to
        // ImputedCancelSubscriber so the response can be matched to this order.
        val orderId = currentOrder.orderId ?: ""
        CommonUtils.applySchedulers(ApiEndpoints.apiService.post("tc/userOrder/imputedCancelMoney", mapOf("orderId" to orderId,
                "isCancelDriver" to "1").toRequestBody())).subscribe(ImputedCancelSubscriber(true, this, this, this, orderId))
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
