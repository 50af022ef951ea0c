package com.renvonix.serverdx

import android.content.Context
import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.renvonix.serverdx.MainActivity.Companion.BEEP_ENABLED
import com.renvonix.serverdx.MainActivity.Companion.BEEP_REPEAT
import com.renvonix.serverdx.MainActivity.Companion.BEEP_TIMING
import com.renvonix.serverdx.MainActivity.Companion.CASH_DRAWER_ENABLED
import com.renvonix.serverdx.MainActivity.Companion.CUTTER_ENABLED
import com.renvonix.serverdx.MainActivity.Companion.DRAWER_KICKOUT_POSITION
import com.renvonix.serverdx.MainActivity.Companion.DRAWER_PIN
import com.renvonix.serverdx.MainActivity.Companion.DRAWER_PULSE_TIME
import com.renvonix.serverdx.MainActivity.Companion.POSITION_BEEP
import com.renvonix.serverdx.MainActivity.Companion.TIMING_TO_WAIT

import java.net.InetAddress

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The tests rely on this helper seeing the same stored data as the activity, both for seeding
     * and for reading back what save wrote.
     */
    private val database = DatabaseHelper(application)
    /**
     * Ten settings stored as strings; the opening test expects the service's settings Bundle to
     * hold exactly these keys and values.
     */
    private val storedSettings = mapOf(
        BEEP_ENABLED to "true", CASH_DRAWER_ENABLED to "false", DRAWER_PULSE_TIME to "120",
        DRAWER_PIN to "Pin 2", DRAWER_KICKOUT_POSITION to "Before", POSITION_BEEP to "Both",
        BEEP_TIMING to "3", BEEP_REPEAT to "7", CUTTER_ENABLED to "true", TIMING_TO_WAIT to "250"
    )

    @Before
    fun wifiAddress() = useLoopbackWifiAddress()

    /**
     * Must run before open, because the activity loads rows and settings only during setup.
     */
    private fun store(vararg ipPorts: IpPort) {
        ipPorts.forEach(database::insertIpPort)
        storedSettings.forEach(database::insertPrinterSetting)
    }

    /**
     * setup moves the activity through create, start and resume, so the list, the settings views
     * and the first service start are in place on return.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Idling the main looper runs the work a click posts, such as showing a dialog or updating
        // the list, before the test asserts.
        ShadowLooper.idleMainLooper()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** What row [position] of the list shows. */
    private fun MainActivity.row(position: Int): String {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the !!
        // then fails the test. The result has the same ip:printerPort:serverPort form as the
        // ipPorts extra.
        val row = findViewById<RecyclerView>(R.id.ipPortRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
        return listOf(R.id.ipTextView, R.id.printerPortTextView, R.id.serverPortTextView)
            .joinToString(":") { row.findViewById<TextView>(it).text }
    }

    private fun MainActivity.addPrinter(ip: String, printerPort: String, serverPort: String, button: Int) {
        tap(R.id.addButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.ipPrinterEditText)!!.setText(ip)
        dialog.findViewById<EditText>(R.id.portPrinterEditText)!!.setText(printerPort)
        dialog.findViewById<EditText>(R.id.portServerEditText)!!.setText(serverPort)
        // BUTTON_POSITIVE adds the entered printer; the dialog test shows that BUTTON_NEGATIVE
        // adds nothing.
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun openingShowsStoredPrintersAndSettingsAndStartsTheService() {
        store(IpPort("127.0.0.1", 9100, 9200), IpPort("127.0.0.2", 9101, 9201))
        val activity = open()

        // Rows appear in the order they were stored.
        assertEquals("Items: 2", activity.text(R.id.itemCountTextView))
        assertEquals("127.0.0.1:9100:9200", activity.row(0))
        assertEquals("127.0.0.2:9101:9201", activity.row(1))
        assertTrue(activity.findViewById<CheckBox>(R.id.beepCheckBox).isChecked)
        assertFalse(activity.findViewById<CheckBox>(R.id.cashDrawerCheckBox).isChecked)
        assertTrue(activity.findViewById<CheckBox>(R.id.cutterCheckBox).isChecked)
        assertEquals("120", activity.text(R.id.drawerPulseTime))
        assertEquals("250", activity.text(R.id.timingToWait))
        // Stored "Pin 2", "Before" and "Both" select pin2RadioButton, beforeRadioButton and
        // bothRadioButtonb.
        assertEquals(R.id.pin2RadioButton, activity.findViewById<RadioGroup>(R.id.drawerPinRadioGroup).checkedRadioButtonId)
        assertEquals(R.id.beforeRadioButton, activity.findViewById<RadioGroup>(R.id.drawerPositionPinRadioGroup).checkedRadioButtonId)
        assertEquals(R.id.bothRadioButtonb, activity.findViewById<RadioGroup>(R.id.beepPositionPinRadioGroup).checkedRadioButtonId)
        assertEquals("3", activity.findViewById<Spinner>(R.id.beepTimingSpinner).selectedItem)
        assertEquals("7", activity.findViewById<Spinner>(R.id.beepRepeatSpinner).selectedItem)

        // nextStartedService takes the first recorded start, so opening alone is enough to start
        // ServiceDX with the stored data as extras.
        val intent = shadowOf(application).nextStartedService
        assertEquals(ServiceDX::class.java.name, intent.component!!.className)
        assertArrayEquals(arrayOf("127.0.0.1:9100:9200", "127.0.0.2:9101:9201"), intent.getStringArrayExtra("ipPorts"))
        val settings = intent.getBundleExtra("settings")!!
        assertEquals(storedSettings, settings.keySet().associateWith { settings.getString(it) })
        assertEquals("127.0.0.1", intent.getStringExtra("ipServer"))
    }

    @Test
    fun addingPrintersThroughTheDialog() {
        val activity = open()
        activity.addPrinter("127.0.0.3", "9102", "9202", DialogInterface.BUTTON_POSITIVE)
        // Empty port fields fall back to 9100 for both ports, as row 1 shows.
        activity.addPrinter("127.0.0.4", "", "", DialogInterface.BUTTON_POSITIVE)
        activity.addPrinter("127.0.0.5", "9104", "9204", DialogInterface.BUTTON_NEGATIVE)

        assertEquals("Items: 2", activity.text(R.id.itemCountTextView))
        assertEquals("127.0.0.3:9102:9202", activity.row(0))
        assertEquals("127.0.0.4:9100:9100", activity.row(1))
    }

    @Test
    fun saveReplacesStoredDataAndRestartsTheService() {
        store(IpPort("127.0.0.1", 9100, 9200))
        val activity = open()
        // Drops the start made on opening, so the next start read below is the one made by save.
        shadowOf(application).clearStartedServices()
        activity.addPrinter("127.0.0.3", "9102", "9202", DialogInterface.BUTTON_POSITIVE)
        // The stored beep setting is "true", so this tap unchecks it and "false" is saved.
        activity.tap(R.id.beepCheckBox)
        activity.tap(R.id.afterRadioButtonb)
        activity.tap(R.id.pin5RadioButton)
        // Index 1 of the repeat spinner is saved as "2".
        activity.findViewById<Spinner>(R.id.beepRepeatSpinner).setSelection(1)
        // An empty pulse time is saved as "50".
        activity.findViewById<EditText>(R.id.drawerPulseTime).setText("")
        activity.tap(R.id.saveFab)

        assertEquals("Data saved successfully", ShadowToast.getTextOfLatestToast())
        // Save keeps the row stored before opening and appends the added one after it.
        assertEquals(listOf(IpPort("127.0.0.1", 9100, 9200), IpPort("127.0.0.3", 9102, 9202)), database.getAllIpPorts())
        // Map + replaces the five changed keys and keeps the other five stored values.
        val saved = storedSettings + mapOf(BEEP_ENABLED to "false", POSITION_BEEP to "After", DRAWER_PIN to "Pin 5",
            BEEP_REPEAT to "2", DRAWER_PULSE_TIME to "50")
        assertEquals(saved.toList().sortedBy { it.first }, database.getAllPrinterSettings().sortedBy { it.first })

        // Save stops the running service before starting it again with the new extras.
        assertEquals(ServiceDX::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
        val intent = shadowOf(application).nextStartedService
        assertArrayEquals(arrayOf("127.0.0.1:9100:9200", "127.0.0.3:9102:9202"), intent.getStringArrayExtra("ipPorts"))
        val settings = intent.getBundleExtra("settings")!!
        assertEquals(saved, settings.keySet().associateWith { settings.getString(it) })
    }

    @Test
    fun cancelStopsTheServiceAndClosesTheScreen() {
        val activity = open()
        activity.tap(R.id.cancelFab)

        assertEquals(ServiceDX::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tappingRowsAfterARemovalOrTwiceRemovesTheTappedOnes() {
        store(IpPort("127.0.0.1", 9100, 9200), IpPort("127.0.0.2", 9101, 9201), IpPort("127.0.0.3", 9102, 9202))
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.ipPortRecyclerView)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        first.performClick()
        first.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()

        assertEquals("Items: 1", activity.text(R.id.itemCountTextView))
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("127.0.0.2:9101:9201", activity.row(0))
        // Saving writes only the remaining row, so removals from the list reach the database on
        // save.
        activity.tap(R.id.saveFab)
        assertEquals(listOf(IpPort("127.0.0.2", 9101, 9201)), database.getAllIpPorts())
    }
}

/** Gives the device the Wi-Fi address 127.0.0.1, which getLocalIpAddress reads first. */
fun useLoopbackWifiAddress() {
    val wifiInfo = ShadowWifiInfo.newInstance()
    shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"))
    // The shadow WifiManager returns this WifiInfo as its connection info.
    val wifiManager = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    shadowOf(wifiManager).setConnectionInfo(wifiInfo)
}
