/*
 * A city record's id and name, both defaulting to empty strings.
 */
package com.lantenex.jxycdriver.models

data class City(val id: String? = "", val city: String? = "")
