package cn.kt.baselib.activity

/**
 * 对话框样式的页面，主题在清单中给出
 */
abstract class DialogActivity : BaseActivity()
