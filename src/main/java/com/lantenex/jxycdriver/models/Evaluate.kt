/*
 * Evaluation record; as a data class, equality and hashing use only id.
 */
package com.lantenex.jxycdriver.models

data class Evaluate(
    val id: String? = ""
) {
    val createTime: String? = ""

    val detail: String? = ""
    val serviceScore: Double? = 0.0
    val templateContent: String? = ""
}
