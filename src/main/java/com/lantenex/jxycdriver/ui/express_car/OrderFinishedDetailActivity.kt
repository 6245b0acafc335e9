package com.lantenex.jxycdriver.ui.express_car

import com.lantenex.jxycdriver.ui.common.BaseTitleActivity

/**
 * 快车已完成订单详情（快车的任务中完成）
 */
class OrderFinishedDetailActivity : BaseTitleActivity()
