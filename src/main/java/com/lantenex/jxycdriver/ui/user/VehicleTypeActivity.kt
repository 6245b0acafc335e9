/*
 * Lets the user pick a car brand and then one of its models, and returns the choice to the calling
 * screen as an activity result. On start it requests "common/modelList" with the moduleId extra,
 * and the response callback refills, sorts and redraws the brand list. Both the sticky headers and
 * the side index look up brands by their initial. Tapping a brand records its name and id, fills
 * the model list from that brand's own modelList and opens the end drawer. Tapping a model sends
 * id, id2 and name back with RESULT_OK and closes the screen.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import cn.kt.baselib.activity.showLoadingDialog
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.applySchedulers
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.CarBrand
import com.lantenex.jxycdriver.models.CarModel
import com.lantenex.jxycdriver.net.HttpManager
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.user.adapter.BatchTypeAdapter
import com.lantenex.jxycdriver.ui.user.adapter.CarBrandAdapter
import com.lantenex.jxycdriver.views.StickyHeaderDecoration
import com.lantenex.jxycdriver.views.WaveSideBar
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

class VehicleTypeActivity : BaseTitleActivity() {

    /**
     * Shared by the brand adapter, the header decoration, the side index lookup and the response
     * callback. Its contents are replaced in place, so the adapter keeps the same list.
     */
    private val mCarBrands = arrayListOf<CarBrand>()
    /**
     * Holds the models of the brand tapped last and is refilled on each brand tap.
     */
    private val mCarBrandSubs = arrayListOf<CarModel>()

    private val mRvBrand by lazy { findViewById<RecyclerView>(R.id.rv_brand) }
    private val mRvType by lazy { findViewById<RecyclerView>(R.id.rv_type) }
    private val mDlRoot by lazy { findViewById<DrawerLayout>(R.id.dl_root) }
    private val mSideBar by lazy { findViewById<WaveSideBar>(R.id.side_bar) }

    private val mCarBrandAdapter = CarBrandAdapter(mCarBrands)
    private val mBatchTypeAdapter = BatchTypeAdapter(mCarBrandSubs)

    /**
     * Set on each brand tap and read when a model is picked. A null name or id on the brand
     * becomes an empty string.
     */
    private var brandName = ""
    private var brandId = ""
    /**
     * Read on first use. getStringExtra gives null when the extra is missing.
     */
    private val moduleId by lazy { intent.getStringExtra("moduleId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_type)
        initView()
    }

    private fun initView() {
        title = "选择车型"

        initRecyclerView()

        mDlRoot.setScrimColor(Color.TRANSPARENT)
        // Locked closed, so the drawer cannot be swiped open. It still opens through the
        // openDrawer call in getModelList.
        mDlRoot.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        mDlRoot.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)

                // Clears the brand highlight whenever the model drawer is dismissed.
                mCarBrandAdapter.cancelSelect()
            }
        })

        mSideBar.onSelectIndexItemListener = object : WaveSideBar.OnSelectIndexItemListener {
            override fun onSelectIndexItem(s: String?) {
                // Scrolls to the first brand whose initial matches the tapped index letter. If no
                // brand matches, the list stays where it is.
                mCarBrands.forEachIndexed { index, carBrand ->
                    if (carBrand.initial == s) {
                        val lm = mRvBrand.layoutManager as LinearLayoutManager
                        // 设置在第一个位置
                        lm.scrollToPositionWithOffset(index, 0)
                        return
                    }
                }
            }
        }


        showLoadingDialog()

        HttpManager.api.request("common/modelList", mapOf("moduleId" to moduleId))
                .applySchedulers()
                .subscribe(RespCallback(true, this, this, this))
    }

    private fun initRecyclerView() {
        val stickHeader = object : StickyHeaderDecoration() {
            override fun isSameGroup(i1: Int, i2: Int): Boolean {
                // Headers group by initial across neighbouring positions, so brands sharing an
                // initial must sit next to each other after sorting.
                return mCarBrands[i1].initial == mCarBrands[i2].initial
            }

            override fun getGroupName(position: Int): String {
                return mCarBrands[position].initial
            }
        }
        stickHeader.setGroupHeight(dip(30))
                .setGroupTextSize(sp(14))
                .setDividerHeight(1)
                .setGroupBackground(ContextCompat.getColor(this, R.color.white))
                .setTextColor(ContextCompat.getColor(this, R.color.color_99))
                .setTextPadding(dip(16))

        mRvBrand.layoutManager = LinearLayoutManager(this)
        mRvBrand.adapter = mCarBrandAdapter
        mRvBrand.addItemDecoration(stickHeader)

        mRvType.layoutManager = LinearLayoutManager(this)
        mRvType.adapter = mBatchTypeAdapter

        mCarBrandAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(v: View?, position: Int) {
                // Clears any earlier selection first, so only the tapped brand stays highlighted.
                mCarBrandAdapter.cancelSelect()
                mCarBrandAdapter.setSelected(position, true)

                val carBrand = mCarBrands[position]
                brandName = carBrand.name ?: ""
                brandId = carBrand.id ?: ""

                getModelList(carBrand)
            }
        })

        mBatchTypeAdapter.setOnItemClickListener { _, position ->
            // id id2 name
            val i = Intent()
            i.putExtra("id", brandId)
            // modelId is sent as a string.
            i.putExtra("id2", mCarBrandSubs[position].modelId.toString())
            // Joins the brand and model names with a space, so brand "A" with model "B" gives "A
            // B".
            i.putExtra("name", "$brandName ${mCarBrandSubs[position].modelName}")
            setResult(Activity.RESULT_OK, i)
            finish()
        }
    }

    private fun getModelList(carBrand: CarBrand) {
        // Clears the list first so the previous brand's models don't linger. If modelList is null,
        // the drawer still opens, but with an empty list.
        mCarBrandSubs.clear()
        carBrand.modelList?.let { mCarBrandSubs.addAll(it) }
        mBatchTypeAdapter.notifyDataSetChanged()

        mDlRoot.openDrawer(Gravity.END)
    }

    private class RespCallback(private val showError: Boolean, private val helper: RequestHelper, view: RequestHelper,
                               private val activity: VehicleTypeActivity) : RespSubscriber<ArrayList<CarBrand>>(view) {
        override fun onSuccess(resp: ArrayList<CarBrand>?, msg: String?) {
            // A null response leaves the current brand list unchanged.
            if (resp != null) {
                activity.mCarBrands.clear()
                activity.mCarBrands.addAll(resp)
                // Orders brands by CarBrand's own natural ordering.
                activity.mCarBrands.sort()
                activity.mCarBrandAdapter.notifyDataSetChanged()
            }
        }

        override fun showToast(): Boolean {
            return showError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
