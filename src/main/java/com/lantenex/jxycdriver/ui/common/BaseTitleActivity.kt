/*
 * On every resume, sets the titleLayout view as the immersionBar title bar and applies it.
 */
package com.lantenex.jxycdriver.ui.common

import cn.kt.baselib.activity.TitleActivity
import com.lantenex.jxycdriver.R

open class BaseTitleActivity:TitleActivity(){
    override fun onResume() {
        super.onResume()
        immersionBar.titleBar(R.id.titleLayout).init()
    }

}
