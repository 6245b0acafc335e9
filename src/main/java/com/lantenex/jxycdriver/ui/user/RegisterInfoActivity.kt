package com.lantenex.jxycdriver.ui.user

import com.lantenex.jxycdriver.ui.common.BaseTitleActivity

/**
 * 注册资料（注册的任务中完成）
 */
class RegisterInfoActivity : BaseTitleActivity()
