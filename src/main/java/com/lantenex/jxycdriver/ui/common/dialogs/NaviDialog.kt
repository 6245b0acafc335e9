/*
 * Confirms navigation to a named destination. The positive button starts GPSNaviActivity with the
 * start and end points and the icon from getCarIcon.
 */
package com.lantenex.jxycdriver.ui.common.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import cn.map.amaplib.GPSNaviActivity
import com.amap.api.maps.model.LatLng
import com.lantenex.jxycdriver.callback.getCarIcon
import org.jetbrains.anko.support.v4.startActivity

/**
 * 导航对话框：参数 "start"、"end" 起点和终点（LatLng），"endName" 终点名称；确定后打开导航页面
 */
class NaviDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // arguments is null when none were set; falling back to an empty Bundle avoids a null
        // receiver for the reads below.
        val args = arguments ?: Bundle()
        return AlertDialog.Builder(requireActivity())
                .setMessage("导航到${args.getString("endName")}")
                .setPositiveButton("开始导航") { _, _ ->
                    startActivity<GPSNaviActivity>("start" to args.getParcelable<LatLng>("start"),
                            "end" to args.getParcelable<LatLng>("end"), "icon" to getCarIcon())
                }
                .setNegativeButton("取消", null)
                .create()
    }
}
