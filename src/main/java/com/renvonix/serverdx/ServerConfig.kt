/*
 * Binds a listening port at construction and pairs it with its printer target.
 */
package com.renvonix.serverdx

import java.net.ServerSocket

class ServerConfig(port: Int, var printerIpAddress: String, var printerPort: Int) {
    var serverSocket: ServerSocket

    init {
        serverSocket = ServerSocket(port)
    }
}
