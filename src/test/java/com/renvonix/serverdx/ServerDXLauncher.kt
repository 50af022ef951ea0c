package com.renvonix.serverdx

import android.app.Notification
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app with Robolectric standing in for Android. Not a test (its name is outside
 * surefire's patterns); the README runs it with
 *   mvn -q test -Dtest=ServerDXLauncher [-Dprinters=ip:printerPort:serverPort,...] [-Dtap=viewId,...] [-Dseconds=N]
 * It does the host's part: it opens MainActivity, starts and stops ServiceDX as the activity asks,
 * and makes the taps that a person makes: Add and the dialog's Save for each printer, each view
 * named in tap (such as beepCheckBox), then the save button.
 */
@RunWith(RobolectricTestRunner::class)
class ServerDXLauncher {
    private var service: ServiceController<ServiceDX>? = null

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host()
        val printers = list("printers")
        val taps = list("tap")
        for (printer in printers) {
            val (ip, printerPort, serverPort) = printer.split(":")
            activity.findViewById<Button>(R.id.addButton).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.ipPrinterEditText)!!.setText(ip)
            dialog.findViewById<EditText>(R.id.portPrinterEditText)!!.setText(printerPort)
            dialog.findViewById<EditText>(R.id.portServerEditText)!!.setText(serverPort)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        for (name in taps) {
            activity.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName)).performClick()
        }
        if (printers.isNotEmpty() || taps.isNotEmpty()) {
            activity.findViewById<View>(R.id.saveFab).performClick()
            ShadowLooper.idleMainLooper()
            println(ShadowToast.getTextOfLatestToast())
            host()
        }
        println(activity.findViewById<TextView>(R.id.itemCountTextView).text)
        val rows = activity.findViewById<RecyclerView>(R.id.ipPortRecyclerView)
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            println("${row.findViewById<TextView>(R.id.ipTextView).text}  printer port " +
                    "${row.findViewById<TextView>(R.id.printerPortTextView).text}  server port " +
                    "${row.findViewById<TextView>(R.id.serverPortTextView).text}")
        }
        val seconds = System.getProperty("seconds")?.toLong()
        Thread.sleep(if (seconds == null) Long.MAX_VALUE else seconds * 1000)
        service?.destroy()
    }

    private fun list(property: String) = System.getProperty(property, "").split(",").filter { it.isNotBlank() }

    /** Carries out the stopService and startService intents that the activity sent. */
    private fun host() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        if (application.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        val intent = application.nextStartedService ?: return
        service = (service ?: Robolectric.buildService(ServiceDX::class.java, intent).create())
        service!!.withIntent(intent).startCommand(0, 1)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        println("${notification.extras.getString(Notification.EXTRA_TITLE)}: ${notification.extras.getString(Notification.EXTRA_TEXT)}")
    }
}
