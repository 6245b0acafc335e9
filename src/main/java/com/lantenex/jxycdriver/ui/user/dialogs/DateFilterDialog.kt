/*
 * Fills two date labels through system date pickers, and the confirm button reports the current
 * text of both labels.
 */
package com.lantenex.jxycdriver.ui.user.dialogs

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.lantenex.jxycdriver.R
import java.util.Calendar

/**
 * 按日期筛选：开始、结束日期（yyyy-MM-dd，"不限" 为不限制），确定后回调 "开始,结束"
 */
class DateFilterDialog : BaseDialogFragment<String>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_date_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvBegin = view.findViewById<TextView>(R.id.tv_begin)
        val tvEnd = view.findViewById<TextView>(R.id.tv_end)
        tvBegin.setOnClickListener { pickDate(tvBegin) }
        tvEnd.setOnClickListener { pickDate(tvEnd) }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Sends whatever the labels show, including their layout text if no date was picked.
            // Cancel closes without a callback.
            dialogListener?.onClick(0, "${tvBegin.text},${tvEnd.text}")
            dismissAllowingStateLoss()
        }
    }

    private fun pickDate(tv: TextView) {
        val c = Calendar.getInstance()
        // The picker starts at today. Its month is zero-based, so m + 1 is written: m 2 and d 9
        // give "-03-09".
        DatePickerDialog(requireActivity(), { _, y, m, d -> tv.text = String.format("%d-%02d-%02d", y, m + 1, d) },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).apply {
            // Replaces the picker's cancel button so that choosing it clears the limit for this
            // label.
            setButton(DatePickerDialog.BUTTON_NEGATIVE, "不限") { _, _ -> tv.text = "不限" }
            show()
        }
    }
}
