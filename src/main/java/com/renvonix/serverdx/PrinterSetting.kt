/*
 * Holds one named printer setting's id, name and text value.
 */
package com.renvonix.serverdx

data class PrinterSetting(
    val id: Int,

    val name: String,

    val value: String
)
