/*
 * Shows a bottom-anchored dialog holding a non-cyclic wheel of the city names passed in the "data"
 * argument, and reports the chosen position and name to dialogListener on confirm. onViewCreated
 * fills the wheel from mCities, and the confirm handler indexes the same list with the wheel's
 * current item, so the two stay in step. Both buttons dismiss with state loss allowed.
 */
package com.lantenex.jxycdriver.ui.special_line.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.contrarywind.view.WheelView
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.user.adapter.ListWheelAdapter
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent

/**
 * 选择城市的底部弹窗
 */
class SelectCityDialog : BaseDialogFragment<String>() {

    /**
     * Read once on first use; a missing "data" argument gives an empty list, which the confirm
     * handler treats as nothing to pick.
     */
    private val mCities by lazy {
        arguments?.getStringArrayList("data") ?: arrayListOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Width fills the screen; 245dp is turned into pixels for the device density, e.g. 490px
        // at density 2.0.
        dialog?.window?.setLayout(matchParent, requireActivity().dip(245))
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_city, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Without this guard, indexing an empty list with currentItem would throw.
            if (mCities.isEmpty()) {
                dismissAllowingStateLoss()
                return@setOnClickListener
            }
            val wheelView: WheelView = requireView().findViewById(R.id.wheelView)
            val which = wheelView.currentItem
            val where = mCities[which]

            // which is the wheel position and where is the city at that position; with no listener
            // set, the dialog only closes.
            dialogListener?.onClick(which, where)
            dismissAllowingStateLoss()
        }

        view.findViewById<WheelView>(R.id.wheelView).apply {
            setCyclic(false)
            adapter = ListWheelAdapter(mCities)
        }

    }

}
