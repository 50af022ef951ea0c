/*
 * Relays a client's bytes over TCP to a network printer, opening one printer connection per batch.
 * run reads the client until it closes and hands each batch of three or more bytes to
 * sendToPrinter. When the client is done, run makes one last call with no data for the cutter and
 * the "After"/"Both" beep and drawer commands. sendToPrinter either forwards an exact status query
 * and returns the printer's reply to the client, or wraps print data with the "Before" commands
 * and relays a positive reply. All settings come from the constructor and never change.
 */
package com.renvonix.serverdx

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket

class ClientHandler(

    private val clientSocket: Socket,
    private val ipPrinter: String,
    private val portPrinter: Int,
    private val beepEnabled: Boolean,
    private val positionBeep: String,
    private val cutterEnabled: Boolean,
    private val timingToWait: Int,
    private val beepTiming: Int,
    private val beepRepeat: Int,
    private val cashEnabled: Boolean,
    private val cashIntTime: Int,
    private val cashIntPin: Int,
    private val positionDrawer: String
) : Runnable {

    override fun run() {
        // 4096 - 7 = 4089 bytes is the most one read takes, so longer input arrives over several
        // reads and batches.
        val maxBufferSize: Int = 4096 - 7
        val accumulatedData = ByteArrayOutputStream()
        val buffer = ByteArray(maxBufferSize)
        var bytesRead: Int


        try {

            while (true) {
                if (!clientSocket.isConnected) {
                    break
                }
                val clientInputStream = clientSocket.getInputStream()


                // Blocks until bytes arrive or the client closes, which gives -1. If one read
                // brings 1 byte and the next brings 2, the second pass holds 3 and sends them
                // together.
                bytesRead = clientInputStream.read(buffer)
                if (bytesRead != -1) {
                    accumulatedData.write(buffer, 0, bytesRead)
                    val currentData = accumulatedData.toByteArray()
                    logInfo("Received data from client interno: ${bytesToHex(currentData)}")
                    // Keep reading until at least three bytes have been received
                    if (accumulatedData.size() < 3) {
                        continue
                    }
                }

                // Bytes still accumulated when the client closes (fewer than three) are forwarded
                // as a last batch.
                if (bytesRead == -1) {
                    logInfo("Client closed")
                    if (accumulatedData.size() > 0) sendToPrinter(accumulatedData.toByteArray(), false)
                    break
                }
                val finalData = accumulatedData.toByteArray()
                logInfo("Final received data from client: ${bytesToHex(finalData)}")
                sendToPrinter(finalData, false)
                accumulatedData.reset()
            }
            // Runs once after the loop ends and sends only the cutter and the "After"/"Both" beep
            // and drawer commands.
            sendToPrinter(null, true)

        }
        catch (e: IOException) {
            // A failed client read jumps here and skips the end-of-job call, so no cut, beep or
            // drawer kick follows.
            println("Error handling client: ${e.message}")
        }catch (e: Exception) {
                println("Error handling client usb: ${e.message}")
            }
         finally {
             try {
                // Closing the client socket also closes its streams, so every reply to the client
                // is written before this point.
                clientSocket.close()
                } catch (e: IOException) {
                    println("Error closing client socket: ${e.message}")
                }

        }
    }
    /**
     * Each call opens its own printer connection and closes it through use. An IOException,
     * including a read timeout, is printed and swallowed, so run goes on with the next batch.
     */
    private fun sendToPrinter(data: ByteArray?, endOfJob: Boolean){
        try {
            Socket(ipPrinter, portPrinter).use { printerSocket ->
                printerSocket.soTimeout = timingToWait
                printerSocket.keepAlive = true
                val printerOutputStream = DataOutputStream(printerSocket.getOutputStream())
                val printerInputStream = DataInputStream(printerSocket.getInputStream())


                val beep = byteArrayOf(0x1B, 0x42, beepRepeat.toByte(), beepTiming.toByte())
                val cutter = byteArrayOf(0x1B, 0x69)
                val paperStatus = byteArrayOf(0x10, 0x04, 0x04)
                val printerStatus = byteArrayOf(0x10, 0x04, 0x01)
                val offlineStatus = byteArrayOf(0x10, 0x04, 0x02)
                val errorStatus = byteArrayOf(0x10, 0x04, 0x03)
                // The pulse time is halved and cut to a byte: cashIntTime 200 gives 100, while 600
                // gives 300, which wraps to 44.
                val drawerKick = byteArrayOf(
                    0x1B, 0x70, cashIntPin.toByte(), (cashIntTime / 2).toByte(), 0x01
                )
                // Writes only the enabled trailers, in the order cutter, beep, drawer kick, and
                // reads no reply.
                if(endOfJob){
                    if (cutterEnabled) {
                        printerOutputStream.write(cutter)
                        printerOutputStream.flush()
                    }
                    if (beepEnabled) {
                        if (positionBeep == "After" || positionBeep == "Both") {
                            printerOutputStream.write(beep)
                            printerOutputStream.flush()
                        }
                    }
                    if (cashEnabled) {
                        if (positionDrawer == "After" || positionDrawer == "Both") {
                            printerOutputStream.write(drawerKick)
                            printerOutputStream.flush()
                        }
                    }

                }
                else{
                    if (data != null) {
                        // Matches only a batch that is exactly one of the 3-byte queries; a query
                        // that arrives with other bytes goes out as print data.
                        if (data.contentEquals(paperStatus) || data.contentEquals(printerStatus) || data.contentEquals(offlineStatus) || data.contentEquals(errorStatus)) {
                            logInfo("Printer status requested.")
                            printerOutputStream.write(data)
                            printerOutputStream.flush()
                            val clientResponse = readResponse(printerInputStream)
                            logInfo("Client back response ${bytesToHex(clientResponse)}")
                            val clientOutputStream = DataOutputStream(clientSocket.getOutputStream())
                            clientOutputStream.write(clientResponse)
                            clientOutputStream.flush()
                        }
                        else{
                            var dataToSend = data

                            if (beepEnabled) {
                                if (positionBeep == "Before") {
                                    // "Before" and "Both" both prepend the beep. The end-of-job
                                    // path sends it for "After" and "Both".
                                    dataToSend = concat(beep, dataToSend)
                                } else if (positionBeep == "Both") {
                                    dataToSend = concat(beep, dataToSend)
                                }
                            }

                            // The drawer kick is prepended after the beep, so with both set to
                            // "Before" the printer gets drawerKick + beep + data.
                            if (cashEnabled) {
                                if (positionDrawer == "Before" || positionDrawer == "Both") {
                                    dataToSend = concat(drawerKick, dataToSend)
                                }
                            }

                            logInfo("Data sent to printer.")
                            printerOutputStream.write(dataToSend)
                            printerOutputStream.flush()
                            // Waits for one reply after every print batch, so a printer that sends
                            // nothing holds the call until the timeout.
                            val clientResponse = readResponse(printerInputStream)
                            // Byte is signed, so a first byte of 0x80 or above counts as negative
                            // and the reply is dropped, as is an empty reply.
                            if (clientResponse.isNotEmpty() && clientResponse[0] > 0) {
                                val clientOutputStream = DataOutputStream(clientSocket.getOutputStream())
                                clientOutputStream.write(clientResponse)
                                clientOutputStream.flush()
                            }
                        }
                    }
               }
            }

        }catch (e: IOException) {

            println("Client error: ${e.message}")
        }

    }

    companion object {
        fun concat(array1: ByteArray, array2: ByteArray): ByteArray {
            return array1 + array2
        }

        /**
         * Does a single read of up to 1024 bytes. A longer reply comes back as whatever that read
         * delivered, and a closed stream yields an empty array.
         */
        fun readResponse(inputStream: InputStream): ByteArray {
            val buffer = ByteArray(1024)
            val bytesRead = inputStream.read(buffer)
            if (bytesRead == -1) {
                // End of stream reached
                return ByteArray(0)
            }
            return buffer.copyOf(bytesRead)


        }
        /**
         * Writes two uppercase hex digits per byte with no separator. %X prints a negative Byte as
         * unsigned, so byteArrayOf(0x1B, -1) gives "1BFF".
         */
        fun bytesToHex(bytes: ByteArray): String {
            return bytes.joinToString("") { "%02X".format(it) }
        }
    }

    private fun logInfo(message: String){
        println(message)
    }

}
