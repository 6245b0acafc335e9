/*
 * Handles the open-city response for ChooseLineActivity by replacing openCities with the result,
 * which is left empty on null. When the load came from a city label, it then opens the matching
 * dialog; the default type -1 only refreshes the list. Failures go to the base class unchanged.
 */
package com.lantenex.jxycdriver.ui.user

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.models.City

class CityListSubscriber(private val showError: Boolean, private val requestHelper: RequestHelper,
                         helper: RequestHelper, private val activity: ChooseLineActivity,
                         private val type : Int)
    : ResponseSubscriber<ArrayList<City>>(helper) {

    override fun shouldShowError() = showError

    override fun onFailure(code: Int, msg: String) {
        super.onFailure(code, msg)
    }

    override fun onSuccess(cities: ArrayList<City>?, msg: String?) {
        activity.openCities.clear()
        if (cities != null) {
            activity.openCities.addAll(cities)
        }

        // Type 1 opens the end dialog, and any other value except -1 opens the start dialog.
        if (type != -1) {
            if (type == 1) {
                activity.showEndCityDialog()
            } else {
                activity.showStartCityDialog()
            }
        }
    }
}
