/*
 * Runs a foreground service that listens on local ports and passes each accepted connection to a
 * ClientHandler on its own thread, along with the current print settings. Each start reads
 * settings and "printerIp:printerPort:listenPort" entries from the intent. It then closes and
 * joins the previous listeners and opens one ServerSocket per listen port in the shared companion
 * list. Finally it shows the notification and starts one accept thread per socket. Call order
 * matters: loadParameters fills ports before createServerSockets reads it, and launchRunner walks
 * the serverConfigs that createServerSockets just built. onDestroy clears the running flag before
 * cleanup, so the accept loops treat the closed sockets as a stop.
 */
package com.renvonix.serverdx

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.io.IOException
import java.util.Properties

class ServiceDX : Service() {
    companion object {
        /**
         * Shared across instances; createServerSockets refills it, and launchRunner and cleanup
         * both iterate it.
         */
        val serverConfigs: MutableList<ServerConfig> = arrayListOf()
    }
    private val CHANNEL_ID = "MyForegroundServiceChannel"
    private var beepEnabled: Boolean = false
    private var cutterEnabled: Boolean = false
    private var beepTiming: Int = 5000
    private var timingToWait: Int = 5000
    private var beepRepeat: Int = 4
    private var cashDrawerEnabled: Boolean = false
    private var cashIntPin:Int = 0
    private var cashIntTime: Int = 50
    private var isServiceRunning= false
    private var properties = Properties()
    private var positionDrawer:String="After"
    private var positionBeep:String="After"
    private val printerIpAddresses: MutableList<String> = mutableListOf()
    private val printerPorts: MutableList<Int> = mutableListOf()

    private var ipServer:String = ""
    private val ports:MutableList<Int> = mutableListOf()
    /**
     * Holds the accept threads started by launchRunner; cleanup joins and then clears them.
     */
    private val runners: MutableList<Thread> = mutableListOf()
    private var loggingEnabled=true










    /**
     * A missing or empty value falls back to the literal in its own line, not to the field's
     * initial value; for example, an absent "Beep Timing" gives 4 where the field started at 5000.
     * A non-numeric string throws NumberFormatException out of onStartCommand. When there is no
     * "settings" bundle, the previous settings stay as they were.
     */
    fun loadParameters(intent: Intent?){

        val localBundle = intent?.getBundleExtra("settings")
        if (localBundle != null) {
            beepEnabled = localBundle.getString("Beep Enabled")?.takeIf { it.isNotEmpty() }
                ?.toBoolean() ?: false //default is false
            cashDrawerEnabled = localBundle.getString("Cash Drawer Enabled")
                ?.takeIf { it.isNotEmpty() }?.toBoolean() ?: false
            cutterEnabled = localBundle.getString("Cutter Enabled")?.takeIf { it.isNotEmpty() }
                ?.toBoolean() ?: false
            cashIntTime = localBundle.getString("Drawer Pulse Time")?.takeIf { it.isNotEmpty() }
                ?.toInt() ?: 0
            // Only the exact string "Pin 2" gives 0; any other value, including a missing one,
            // gives 1.
            cashIntPin = if (localBundle.getString("Drawer Pin") == "Pin 2") 0 else 1
            beepTiming = localBundle.getString("Beep Timing")?.takeIf { it.isNotEmpty() }
                ?.toInt() ?: 4
            beepRepeat = localBundle.getString("Beep Repeat")?.takeIf { it.isNotEmpty() }
                ?.toInt() ?: 1
            timingToWait = localBundle.getString("Timing to Wait")?.takeIf { it.isNotEmpty() }
                ?.toInt() ?: 1000
            positionDrawer=localBundle.getString("Drawer Kick-out Position")?:"After"
            positionBeep=localBundle.getString("Beep Position")?:"After"
        }

            // A sticky restart brings no intent, and the screen may find no address: both leave "".
            ipServer = intent?.getStringExtra("ipServer") ?: ""
            val ipPorts = intent?.getStringArrayExtra("ipPorts") ?: arrayOf()
        // The three lists are cleared together and filled in step, so index i in each one refers
        // to the same entry.
        printerIpAddresses.clear()
        printerPorts.clear()
        ports.clear()
        for (entry in ipPorts) {
            val parts = entry.split(":")
            printerIpAddresses.add(parts[0])
            printerPorts.add(parts[1].toInt())
            ports.add(parts[2].toInt())
        }









    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }




    override fun onCreate() {
        super.onCreate()


    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared before the sockets close, so each accept loop logs a stop rather
        // than an error and then exits, which lets the join in cleanup return.
        isServiceRunning =false
        cleanup()


    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {


        super.onStartCommand(intent, flags, startId)
        isServiceRunning = true

        // Parameters must load first because createServerSockets builds its listeners from the
        // ports list that loadParameters fills.
        loadParameters(intent)
        createServerSockets()
        createNotificationChannel() // دعم إصدارات Android 8.0 أو أعلى
        // The channel must already exist for this notification to show on API 26 and above.
        startForeground(1, createNotification())
launchRunner()


        // On a sticky restart with a null intent, ipPorts is empty, so ports is cleared and no
        // listeners are opened.
        return START_STICKY
    }
    /**
     * Settings are read from the fields each time a client is accepted, so a later start changes
     * them for clients connecting after it.
     */
    fun launchRunner(){
for (sc in serverConfigs){
    runners.add(Thread(Runnable {
        // Each ServerConfig gets its own accept loop, and every accepted client gets its own
        // thread. The settings are read when each client is accepted. The loop ends once its
        // socket is closed, by onDestroy or by a later start.
        while (isServiceRunning && !sc.serverSocket.isClosed){
            try {
                // الانتظار حتى يصل عميل جديد
                val clientSocket = sc.serverSocket.accept()
                println("Client connected: ${clientSocket.inetAddress}")

                // تنفيذ المعالجة لكل عميل في Thread منفصل
                Thread {
                    // The handler runs synchronously inside this per-client thread, so a slow
                    // printer does not block the accept loop.
                    ClientHandler(
                        clientSocket,
                        sc.printerIpAddress,
                        sc.printerPort,
                        beepEnabled,
                        positionBeep,
                        cutterEnabled,
                        timingToWait,
                        beepTiming,
                        beepRepeat,
                        cashDrawerEnabled,
                        cashIntTime,
                        cashIntPin,
                        positionDrawer
                    ).run()
                }.start()
            }catch (e: IOException){
                // onDestroy clears isServiceRunning before cleanup closes the socket, and a later
                // start closes it as well, so the IOException that close causes in accept is
                // logged as a stop rather than an error.
                if (isServiceRunning && !sc.serverSocket.isClosed) {
                    println("Error accepting client connection on port ${sc.serverSocket.localPort}: ${e.message}")

                } else {
                    println("Server on port ${sc.serverSocket.localPort} stopped.")

                }
            }
        }
    }).apply { start() })

}
    }

    private fun createNotification(): Notification {
        // Both a tap on the notification and the CLOSE action open MainActivity; FLAG_IMMUTABLE is
        // required for PendingIntents on API 31 and above.
        val pendingIntent: PendingIntent =
            Intent(this, MainActivity::class.java).let { notificationIntent ->
                PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Server Running")
            .setContentText("Waiting for connections..."+ipServer+":"+ports)
            .addAction(R.drawable.baseline_restore_from_trash_24,"CLOSE",pendingIntent)
            .setSmallIcon(R.drawable.baseline_notifications_24) // تأكد من إضافة أيقونة
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }





    /**
     * Binding happens inside the ServerConfig constructor, so an occupied port throws here rather
     * than later in accept.
     */
    fun createServerSockets() {

            cleanup() // A later start closes the sockets of the one before.
            serverConfigs.clear() // تأكد من أن الـ list فارغة

            for (index in ports.indices) {
                try {
                    val printerIpAddress: String = if (index < printerIpAddresses.size) printerIpAddresses[index] else "192.168.1.1" // قيمة افتراضية
                    val printerPort: Int = if (index < printerPorts.size) printerPorts[index] else 9100 // قيمة افتراضية

                    val serverConfig = ServerConfig(ports[index], printerIpAddress, printerPort)
                    serverConfigs.add(serverConfig)
                } catch (e: Exception) {
                    println("Failed to start server on port ${ports[index]}: ${e.message}")
                }
            }


    }

    // دالة لإغلاق السيرفرات عند إيقاف المساقة
    fun cleanup() {
        try {
            for (config in serverConfigs) {
                config.serverSocket.let {
                    if (!it.isClosed) {
                        it.close()
                    }
                }
            }
        } catch (e: IOException) {
            println("Error closing server sockets: ${e.message}")
        }
        // A closed port is free only once its accept loop has left accept, so wait for them.
        runners.forEach { it.join() }
        // Clearing the list ensures a later launchRunner does not join threads that have already
        // finished.
        runners.clear()
    }

}
