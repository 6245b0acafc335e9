/*
 * Holds one money record; data-class equality and copy compare only id, the one constructor field.
 */
package com.lantenex.jxycdriver.models

data class Record(
    val id: String? = ""//主键id
) {
    val money: Double? = 0.0
    val type: Int? = 0//0是积分，1是充值被充值人供应商，2是结算，3退款，4充值给供应商
    val isIncome: Int? = 0//0是收入，1是支出
    val remark: String? = ""
    val createTime: String? = ""//时间 0000-00-00 00:00:00;
}
