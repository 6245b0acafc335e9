package com.lantenex.jxycdriver.ui.special_car

import com.lantenex.jxycdriver.ui.common.BaseTitleActivity

/**
 * 专车已完成订单详情（专车的任务中完成）
 */
class SPOrderFinishedDetailActivity : BaseTitleActivity()
