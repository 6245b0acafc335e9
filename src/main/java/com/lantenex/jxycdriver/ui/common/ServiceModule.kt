/*
 * Implementers only need to report a name through name().
 */
package com.lantenex.jxycdriver.ui.common

interface ServiceModule {

    fun name(): String
}
