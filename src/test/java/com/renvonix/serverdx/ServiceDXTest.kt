/*
 * Tests ServiceDX under Robolectric with a PrinterStandIn listener as the printer on loopback. A
 * service is built, created and given a start command, either with the intent that MainActivity
 * sent or with one built here. relay then pushes bytes through the service's server port and
 * checks that they reach the printer unchanged. ServiceDX.serverConfigs shows which ports are
 * bound, and destroy must close them.
 */
package com.renvonix.serverdx

import PrinterStandIn

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Bundle

import java.net.ServerSocket
import java.net.Socket

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceDXTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * A new printer per test instance, closed after each test.
     */
    private val printer = PrinterStandIn(0)

    @After
    fun closePrinter() = printer.close()

    /**
     * Binds an ephemeral port, releases it and returns its number for the service to bind.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * create then startCommand with flags 0 and start id 1, as for a first start; returns the
     * controller for further commands or destroy.
     */
    private fun start(intent: Intent) = Robolectric.buildService(ServiceDX::class.java, intent).create().startCommand(0, 1)

    private fun relay(port: Int, data: String) {
        // Capturing earlier bytes lets several relays in one test compare the full history. The
        // strings are ASCII, so their lengths equal byte counts.
        val before = String(printer.received())
        Socket("127.0.0.1", port).use { it.getOutputStream().write(data.toByteArray()) }
        awaitBytes(printer, before.length + data.length)
        assertEquals(before + data, String(printer.received()))
    }

    @Test
    fun startedFromTheScreenListensNotifiesRelaysAndClosesOnDestroy() {
        useLoopbackWifiAddress()
        val serverPort = freePort()
        val database = DatabaseHelper(application)
        // Seeds one row and a wait time. The activity's setup then sends the start intent that the
        // service is given below.
        database.insertIpPort(IpPort("127.0.0.1", printer.port(), serverPort))
        database.insertPrinterSetting(MainActivity.TIMING_TO_WAIT, "100")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val service = start(shadowOf(application).nextStartedService)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Server Running", notification.extras.getString(Notification.EXTRA_TITLE))
        // The text shows ipServer followed by the bound port in brackets.
        assertEquals("Waiting for connections...127.0.0.1:[$serverPort]", notification.extras.getString(Notification.EXTRA_TEXT))
        relay(serverPort, "receipt")

        service.destroy()
        // serverConfigs is read from the class after destroy; single also requires that exactly
        // one port was bound.
        assertTrue(ServiceDX.serverConfigs.single().serverSocket.isClosed)
    }

    @Test
    fun aSecondStartKeepsServingAndDestroyFreesThePort() {
        val serverPort = freePort()
        val intent = Intent(application, ServiceDX::class.java)
            .putExtra("settings", Bundle().apply { putString(MainActivity.TIMING_TO_WAIT, "100") })
            .putExtra("ipPorts", arrayOf("127.0.0.1:${printer.port()}:$serverPort"))
            .putExtra("ipServer", "127.0.0.1")
        val service = start(intent)
        relay(serverPort, "first")
        // A second start with the same intent must leave one binding on the same port and keep
        // relaying.
        service.startCommand(0, 2)
        assertEquals(listOf(serverPort), ServiceDX.serverConfigs.map { it.serverSocket.localPort })
        relay(serverPort, "again")

        service.destroy()
        // This bind throws if the service still holds the port, so it serves as the check that
        // destroy released it.
        ServerSocket(serverPort).close()
    }

    @Test
    fun aStickyRestartWithoutAnIntentKeepsRunning() {
        val service = Robolectric.buildService(ServiceDX::class.java).create().get()
        // A null intent with START_FLAG_RETRY must return START_STICKY without throwing.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1))
        service.onDestroy()
    }

    @Test
    fun aServerPortInUseIsSkippedAndTheOthersServe() {
        // busy holds a port open, so binding that printer's server port fails; the service is
        // expected to skip it and bind only freePort.
        ServerSocket(0).use { busy ->
            val freePort = freePort()
            val intent = Intent(application, ServiceDX::class.java)
                .putExtra("settings", Bundle().apply { putString(MainActivity.TIMING_TO_WAIT, "100") })
                .putExtra("ipPorts", arrayOf("127.0.0.1:${printer.port()}:${busy.localPort}", "127.0.0.1:${printer.port()}:$freePort"))
                .putExtra("ipServer", "127.0.0.1")
            val service = start(intent)

            assertEquals(listOf(freePort), ServiceDX.serverConfigs.map { it.serverSocket.localPort })
            relay(freePort, "ticket")
            service.destroy()
        }
    }
}
