/*
 * Equality and copy cover a, b, c and d; state and subNum are outside them.
 */
package com.lantenex.jxycdriver.models

/**
 * 任务：a 点到 b 点完成 c 单，奖励 d 元；state 为 0 表示未完成，还差 subNum 单
 */
data class TaskModel(val a: String? = "", val b: String? = "", val c: String? = "", val d: String? = "") {
    var state: Int = 0
    var subNum: Int = 0
}
