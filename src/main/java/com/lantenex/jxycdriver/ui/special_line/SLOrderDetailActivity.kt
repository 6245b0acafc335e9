package com.lantenex.jxycdriver.ui.special_line

import com.lantenex.jxycdriver.ui.common.BaseTitleActivity

/**
 * 专线行程详情（专线的任务中完成）
 */
class SLOrderDetailActivity : BaseTitleActivity()
