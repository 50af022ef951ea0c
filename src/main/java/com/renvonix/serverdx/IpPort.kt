/*
 * Holds one printer address with its printer port and server port.
 */
package com.renvonix.serverdx

data class IpPort(
    val ipAddress: String,
    val printerPort: Int,
    val serverPort: Int
)
