package com.lantenex.jxycdriver.ui

import cn.kt.baselib.activity.BaseActivity

/**
 * 首页（首页与推送订单的任务中完成）
 */
class MainActivity : BaseActivity()
