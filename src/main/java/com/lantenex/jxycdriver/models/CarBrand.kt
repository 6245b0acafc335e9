/*
 * Gson model of a car brand and its models, mapping brandId, brandName and brandImg; sorting uses
 * the name, with null treated as empty.
 */
package com.lantenex.jxycdriver.models

import com.google.gson.annotations.SerializedName

data class CarBrand(
    @SerializedName("brandId")
    val id: String? = ""
): BopomofoSortable() {
    @SerializedName("brandName")
    val name: String? = ""

    @SerializedName("brandImg")
    val icon: String? = ""

    val modelList: ArrayList<CarModel>? = ArrayList()

    override fun getSortableString(): String {
        return name ?: ""
    }
}
