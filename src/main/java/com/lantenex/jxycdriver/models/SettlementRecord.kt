/*
 * Holds one settlement application with nullable fields; only id counts in data class equality and
 * copy.
 */
package com.lantenex.jxycdriver.models

data class SettlementRecord(
    val id:String?=""
) {

    val applyMoney:Double?=0.0
    val balance:Double?=0.0
    val auditMark:String?=""
    val auditState:Int?=0
    val auditTime:String?=""
    val createTime:String?=""
}
