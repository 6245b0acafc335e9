/*
 * Collects the registration fields onto the RegisterBody passed in under "data", then hands that
 * same object to the next step. The city list comes from common/cityList on the first tap and is
 * cached in cities. The vehicle model comes back as a result from VehicleTypeActivity. Validation
 * runs top to bottom and stops at the first missing or malformed field. An OK result from the next
 * step (request code 1) closes this page with RESULT_OK.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.utils.applySchedulers
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.City
import com.lantenex.jxycdriver.models.RegisterBody
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.special_line.dialog.SelectCityDialog
import kotlinx.android.synthetic.main.activity_register_info.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

/**
 * 注册资料：姓名、性别、身份证号、所在城市、车型、车身颜色、车牌号。
 * 城际司机（serviceModuleIds 为 1）接着选择服务路线，其他类型直接进入人脸识别
 */
class RegisterInfoActivity : BaseTitleActivity() {

    /**
     * The launching page must put a RegisterBody under "data". A missing extra makes the cast
     * throw on first use.
     */
    private val registerBody by lazy { intent.getSerializableExtra("data") as RegisterBody }
    /**
     * Filled by loadCities. Index i here matches index i of the names shown in SelectCityDialog.
     */
    private val cities = ArrayList<City>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_info)
        setTitle("填写资料")
        tv_city.setOnClickListener {
            // Fetches only while the cache is empty. An empty server reply leaves it empty, so the
            // next tap fetches again.
            if (cities.isNotEmpty()) showCityDialog() else loadCities()
        }
        tv_vehicle.setOnClickListener {
            // The service module is passed along, and the chosen model returns under request code
            // 0.
            startActivityForResult<VehicleTypeActivity>(0, "moduleId" to registerBody.serviceModuleIds)
        }
        tv_next.setOnClickListener {
            val name = et_name.text.toString().trim()
            val idCard = et_id_card.text.toString().trim()
            val color = et_color.text.toString().trim()
            val plate = et_plate.text.toString().trim()
            when {
                name.isEmpty() -> toast("请输入姓名")
                rg_gender.checkedRadioButtonId == -1 -> toast("请选择性别")
                // Only the length is checked: 15 or 18 characters pass, while 17 characters are
                // rejected.
                idCard.length != 15 && idCard.length != 18 -> toast("身份证格式不正确")
                registerBody.cityId.isEmpty() -> toast("请选择所在城市")
                registerBody.modelId.isEmpty() -> toast("请选择车型")
                color.isEmpty() -> toast("请输入车身颜色")
                plate.isEmpty() -> toast("请输入车牌号")
                else -> {
                    registerBody.driverName = name
                    // Any checked button other than rb_female counts as male.
                    registerBody.gender = if (rg_gender.checkedRadioButtonId == R.id.rb_female) "女" else "男"
                    registerBody.idCard = idCard
                    registerBody.vehicleColor = color
                    registerBody.vehicleNo = plate
                    // Intercity drivers choose lines first. Both branches use request code 1,
                    // whose OK result ends this page.
                    if (registerBody.serviceModuleIds == "1") {
                        startActivityForResult<ChooseLineActivity>(1, "data" to registerBody)
                    } else {
                        startActivityForResult<FaceRegisterActivity>(1, "data" to registerBody)
                    }
                }
            }
        }
    }

    private fun loadCities() {
        showDialog()
        ApiEndpoints.apiService.request("common/cityList").applySchedulers()
                .subscribe(object : RespSubscriber<ArrayList<City>>(this) {
                    override fun onSuccess(resp: ArrayList<City>?, msg: String?) {
                        cities.clear()
                        resp?.let { cities.addAll(it) }
                        // The picker opens straight away only when at least one city arrived.
                        if (cities.isNotEmpty()) showCityDialog()
                    }
                })
    }

    private fun showCityDialog() {
        // Null city names become empty strings, so the list keeps the same size and order as
        // cities.
        val dialog = SelectCityDialog().withArguments("data" to ArrayList(cities.map { it.city ?: "" }))
        // index is the picked position and is used to read the id from cities. The text shown is
        // the name from the dialog.
        dialog.setDialogListener { index, city ->
            registerBody.cityId = cities[index].id ?: ""
            tv_city.text = city
        }
        dialog.show(supportFragmentManager, "scd")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results from either request are ignored, and the form stays as it was.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 0) {
            // The vehicle result carries the model id under "id2" and its label under "name".
            registerBody.modelId = data?.getStringExtra("id2") ?: ""
            tv_vehicle.text = data?.getStringExtra("name")
        } else {
            // Request code 1 means registration finished further on, so success is reported to the
            // caller.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
