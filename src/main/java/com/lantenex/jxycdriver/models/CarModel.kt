/*
 * A car model's id and display name, both defaulting to empty strings.
 */
package com.lantenex.jxycdriver.models

data class CarModel(val modelId: String? = "", val modelName: String? = "")
