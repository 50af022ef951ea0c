/*
 * Tests ClientHandler over real loopback sockets. On the other side is a PrinterStandIn listener
 * that records every byte it receives and answers each 10 04 n request with 0x12. relay accepts
 * one client connection, runs a handler on its own thread, sends the request and returns the
 * handler's reply. The tests then wait for the printer side and compare bytes as hex.
 */
package com.renvonix.serverdx

import PrinterStandIn

import java.net.ServerSocket
import java.net.Socket

import kotlin.concurrent.thread

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ClientHandlerTest {
    /**
     * Port 0 lets the OS pick a free port. JUnit builds a new instance per test, so bytes received
     * build up only across the relays of one test.
     */
    private val printer = PrinterStandIn(0)

    @After
    fun closePrinter() = printer.close()

    /** One client connection through ClientHandler, with beep and drawer both at [position]. */
    private fun relay(request: ByteArray, position: String, enabled: Boolean, printerPort: Int = printer.port()): ByteArray =
        ServerSocket(0).use { server ->
            Socket("127.0.0.1", server.localPort).use { client ->
                val handler = thread {
                    // The tests expect only the job bytes to reach the printer when enabled is
                    // false, and added beep, drawer and cutter bytes when it is true.
                    ClientHandler(server.accept(), "127.0.0.1", printerPort, enabled, position, enabled,
                        200, 3, 2, enabled, 100, 0, position).run()
                }
                client.getOutputStream().write(request)
                // Shutting down output ends the job for the handler. readBytes then blocks until
                // the handler closes the connection, and join makes sure the handler has finished
                // before the reply is returned.
                client.shutdownOutput()
                val reply = client.getInputStream().readBytes()
                handler.join()
                reply
            }
        }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun beepAndDrawerComeBeforeAfterOrOnBothSidesOfTheJob() {
        val data = "hello".toByteArray()
        val drawer = bytes(0x1B, 0x70, 0, 50, 1)
        val beep = bytes(0x1B, 0x42, 2, 3)
        val cutter = bytes(0x1B, 0x69)
        val expected = mapOf(
            "Before" to drawer + beep + data + cutter,
            "After" to data + cutter + beep + drawer,
            "Both" to drawer + beep + data + cutter + beep + drawer
        )
        // sent grows by each position's expected bytes because the printer keeps everything from
        // earlier iterations, so each check compares the whole history.
        var sent = ByteArray(0)
        for ((position, bytes) in expected) {
            relay(data, position, true)
            sent += bytes
            awaitBytes(printer, sent.size)
            assertEquals(position, ClientHandler.bytesToHex(sent), ClientHandler.bytesToHex(printer.received()))
        }
    }

    @Test
    fun aJobWhoseLastReadIsUnderThreeBytesArrivesWhole() {
        val job = ByteArray(4090) { 'x'.code.toByte() }
        // With enabled false nothing is added, so exactly the 4090 job bytes must arrive.
        relay(job, "After", false)
        awaitBytes(printer, job.size)
        assertEquals(String(job), String(printer.received()))
    }

    @Test
    fun aPrinterThatClosesWithoutReplyingStillGetsTheEndOfJob() {
        ServerSocket(0).use { closing ->
            closing.soTimeout = 2000
            var endOfJob = ByteArray(0)
            val printerSide = thread {
                // The first connection reads at most 64 bytes and closes without replying; the
                // second captures everything the handler sends after that.
                closing.accept().use { it.getInputStream().read(ByteArray(64)) }
                endOfJob = closing.accept().use { it.getInputStream().readBytes() }
            }
            relay("hello".toByteArray(), "After", true, closing.localPort)
            printerSide.join()
            // The hex is the cutter, beep and drawer sequences of the first test, in that order,
            // with no job data.
            assertEquals("1B691B4202031B70003201", ClientHandler.bytesToHex(endOfJob))
        }
    }

    @Test
    fun statusRequestGoesOutUnchangedAndThePrinterReplyComesBack() {
        val reply = relay(bytes(0x10, 0x04, 0x01), "After", false)
        // 12 is the printer's status byte; with enabled false the request reaches the printer with
        // nothing added.
        assertEquals("12", ClientHandler.bytesToHex(reply))
        assertEquals("100401", ClientHandler.bytesToHex(printer.received()))
    }
}

/** Waits up to five seconds for the printer to have received [size] bytes. */
fun awaitBytes(printer: PrinterStandIn, size: Int) {
    // Returns after five seconds even if fewer bytes came, leaving the following assertion to
    // report the shortfall; polls every 20 ms.
    val end = System.currentTimeMillis() + 5000
    while (printer.received().size < size && System.currentTimeMillis() < end) Thread.sleep(20)
}
