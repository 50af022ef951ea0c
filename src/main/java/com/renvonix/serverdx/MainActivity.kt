/*
 * Provides a configuration screen for a list of printer IP and port entries and a set of
 * string-keyed printer settings, stores them through DatabaseHelper, and starts ServiceDX with
 * them. onCreate binds the views and fills the spinners, then loads the stored rows into
 * ipPortList and the widgets, then starts the service. The service extras are built straight from
 * the database, so unsaved edits on screen never reach it. Saving wipes both tables, rewrites them
 * from the list and widgets, then stops and restarts the service so it receives the new values.
 */
package com.renvonix.serverdx

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration

class MainActivity : ComponentActivity() {

    /**
     * Passed to IpPortAdapter at construction and only changed in place (add, removal through the
     * adapter, clear, addAll), never reassigned; it is the source saveData writes to the database.
     */
    private val ipPortList = mutableListOf<IpPort>()
    private lateinit var itemCountTextView: TextView
    private lateinit var ipPortRecyclerView: RecyclerView
    private lateinit var ipPortAdapter: IpPortAdapter
    private lateinit var addButton: Button
    private lateinit var saveFab: FloatingActionButton
    private lateinit var cancelFab: FloatingActionButton
    private lateinit var beepCheckBox: CheckBox
    private lateinit var cashDrawerCheckBox: CheckBox
    private lateinit var drawerPulseTimeEditText: EditText
    private lateinit var drawerPinRadioGroup: RadioGroup
    private lateinit var beepPositionPinRadioGroup: RadioGroup
    private lateinit var drawerPositionPinRadioGroup: RadioGroup
    private lateinit var beepTimingSpinner: Spinner
    private lateinit var beepRepeatSpinner: Spinner
    /**
     * Used only to turn a stored text value back into a spinner position; it must be assigned
     * before loadData runs, or updateUIWithSettings throws on the uninitialized lateinit when it
     * meets a beep timing or repeat key.
     */
    private lateinit var beepTimingOptions: Array<String>
    private lateinit var beepRepeatOptions: Array<String>
    private lateinit var cutterCheckBox: CheckBox
    private lateinit var databaseHelper: DatabaseHelper
    private lateinit var timingToWaitEditText: EditText

    /**
     * Each string serves both as the database key and as the Bundle key handed to ServiceDX, so
     * renaming one stops existing stored rows from being recognised.
     */
    companion object {
        const val BEEP_ENABLED = "Beep Enabled"
        const val CASH_DRAWER_ENABLED = "Cash Drawer Enabled"
        const val DRAWER_PIN = "Drawer Pin"
        const val DRAWER_PULSE_TIME = "Drawer Pulse Time"
        const val DRAWER_KICKOUT_POSITION = "Drawer Kick-out Position"
        const val POSITION_BEEP = "Beep Position"
        const val BEEP_TIMING = "Beep Timing"
        const val BEEP_REPEAT = "Beep Repeat"
        const val CUTTER_ENABLED = "Cutter Enabled"
        const val TIMING_TO_WAIT = "Timing to Wait"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.configuration)

        // Initialize database helper
        databaseHelper = DatabaseHelper(this)

        // Initialize views
        itemCountTextView = findViewById(R.id.itemCountTextView)
        ipPortRecyclerView = findViewById(R.id.ipPortRecyclerView)
        addButton = findViewById(R.id.addButton)
        beepCheckBox = findViewById(R.id.beepCheckBox)
        cashDrawerCheckBox = findViewById(R.id.cashDrawerCheckBox)
        drawerPulseTimeEditText = findViewById(R.id.drawerPulseTime)
        drawerPinRadioGroup = findViewById(R.id.drawerPinRadioGroup)
        drawerPositionPinRadioGroup = findViewById(R.id.drawerPositionPinRadioGroup)
        beepPositionPinRadioGroup = findViewById(R.id.beepPositionPinRadioGroup)
        beepTimingSpinner = findViewById(R.id.beepTimingSpinner)
        beepRepeatSpinner = findViewById(R.id.beepRepeatSpinner)
        cutterCheckBox = findViewById(R.id.cutterCheckBox)
        timingToWaitEditText = findViewById(R.id.timingToWait)

        // Setup Spinners
        setupSpinners()

        // Initialize Spinner options
        beepTimingOptions = resources.getStringArray(R.array.timingbeep)
        // Must come before loadData further down, which reads these arrays through
        // updateUIWithSettings.
        beepRepeatOptions = resources.getStringArray(R.array.repeatbeep)

        // Setup RecyclerView
        ipPortRecyclerView.layoutManager = LinearLayoutManager(this)
        // The delete callback removes the row through the adapter and then refreshes the label
        // from the list size. It reads ipPortAdapter only when a row is deleted, by which time the
        // field is already assigned.
        ipPortAdapter = IpPortAdapter(ipPortList) { position ->
            ipPortAdapter.removeItem(position)
            updateItemCount(ipPortList.size)
        }
        ipPortRecyclerView.adapter = ipPortAdapter

        // Initialize FABs
        saveFab = findViewById(R.id.saveFab)
        cancelFab = findViewById(R.id.cancelFab)

        // Set button listeners
        addButton.setOnClickListener {
            showAddPrinterDialog()
        }

        saveFab.setOnClickListener {
            saveData()
        }

        // Stops the service and closes the screen without saving, so any edits since the last save
        // are dropped.
        cancelFab.setOnClickListener {
            stopService(Intent(this, ServiceDX::class.java))
            finish()
        }

        // Load data from the database
        loadData()

        // Update item count
        updateItemCount(ipPortList.size)

        // Start service
        startService()
    }

    fun getLocalIpAddress(context: Context): String? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Verificar si está conectado a una red Wi-Fi
        val wifiInfo = wifiManager.connectionInfo
        val ipAddress = wifiInfo.ipAddress
        // A zero Wi-Fi address means no Wi-Fi address is available, so the method falls back to
        // scanning all interfaces.
        if (ipAddress != 0) {
            return String.format(
                "%d.%d.%d.%d",
                ipAddress and 0xFF,
                ipAddress shr 8 and 0xFF,
                ipAddress shr 16 and 0xFF,
                ipAddress shr 24 and 0xFF
            )
        } else {
            // Para conexiones Ethernet u otras interfaces
            try {
                val interfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
                // Returns the first non-loopback IPv4 address in enumeration order. It yields null
                // if there is none or if a SocketException occurs.
                for (intf in interfaces) {
                    val addrs: Enumeration<InetAddress> = intf.inetAddresses
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            return addr.hostAddress
                        }
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Builds the service intent from what is stored, not from the widgets. Every stored entry
     * whose key is one of the ten constants is copied into a Bundle, and any other key is ignored.
     */
    private fun startService() {
        val localIp = getLocalIpAddress(this)
        val serviceIntent = Intent(this, ServiceDX::class.java)

        val settingsBundle = Bundle()
        val settingsList = databaseHelper.getAllPrinterSettings()
        for ((key, value) in settingsList) {
            when (key) {
                BEEP_ENABLED -> settingsBundle.putString(BEEP_ENABLED, value)
                CASH_DRAWER_ENABLED -> settingsBundle.putString(CASH_DRAWER_ENABLED, value)
                DRAWER_PULSE_TIME -> settingsBundle.putString(DRAWER_PULSE_TIME, value)
                DRAWER_PIN -> settingsBundle.putString(DRAWER_PIN, value)
                DRAWER_KICKOUT_POSITION -> settingsBundle.putString(DRAWER_KICKOUT_POSITION, value)
                POSITION_BEEP -> settingsBundle.putString(POSITION_BEEP, value)
                BEEP_REPEAT -> settingsBundle.putString(BEEP_REPEAT, value)
                BEEP_TIMING -> settingsBundle.putString(BEEP_TIMING, value)
                CUTTER_ENABLED -> settingsBundle.putString(CUTTER_ENABLED, value)
                TIMING_TO_WAIT -> settingsBundle.putString(TIMING_TO_WAIT, value)
            }
        }

        val ipPorts = databaseHelper.getAllIpPorts()
        val ipPortArray =
                ipPorts.map { "${it.ipAddress}:${it.printerPort}:${it.serverPort}" }
                        .toTypedArray()

        serviceIntent.putExtra("settings", settingsBundle)
        serviceIntent.putExtra("ipPorts", ipPortArray)
        // localIp may be null when no address was found, and it is passed through as is.
        serviceIntent.putExtra("ipServer", localIp)
        // Resolves to the platform Context.startService(Intent), not to this private no-argument
        // method of the same name.
        startService(serviceIntent)
    }

    private fun updateItemCount(count: Int) {
        itemCountTextView.text = "Items: $count"
    }

    /**
     * The spinners list the same resource arrays that beepTimingOptions and beepRepeatOptions
     * hold, so an index found in those arrays matches the spinner position.
     */
    private fun setupSpinners() {
        val timingBeepOptions = resources.getStringArray(R.array.timingbeep)
        val repeatBeepOptions = resources.getStringArray(R.array.repeatbeep)

        val timingBeepAdapter =
                ArrayAdapter(this, android.R.layout.simple_spinner_item, timingBeepOptions)
        timingBeepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        beepTimingSpinner.adapter = timingBeepAdapter

        val repeatBeepAdapter =
                ArrayAdapter(this, android.R.layout.simple_spinner_item, repeatBeepOptions)
        repeatBeepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        beepRepeatSpinner.adapter = repeatBeepAdapter
    }

    /**
     * Adds the entry only to the in-memory list and adapter. It reaches the database and the
     * service only after the save button runs saveData.
     */
    private fun showAddPrinterDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_printer, null)
        val ipPrinterEditText = dialogView.findViewById<EditText>(R.id.ipPrinterEditText)
        val portPrinterEditText = dialogView.findViewById<EditText>(R.id.portPrinterEditText)
        val portServerEditText = dialogView.findViewById<EditText>(R.id.portServerEditText)

        AlertDialog.Builder(this)
                .setTitle("Add Printer")
                .setView(dialogView)
                .setPositiveButton("Save") { _, _ ->
                    val ipAddress = ipPrinterEditText.text.toString()
                    val portPrinterText = portPrinterEditText.text.toString()
                    val portServerText = portServerEditText.text.toString()
                    // An empty or non-numeric port falls back to 9100, so "" or "abc" both become
                    // 9100. The IP text is kept exactly as typed.
                    val printerPort = portPrinterText.toIntOrNull() ?: 9100
                    val serverPort = portServerText.toIntOrNull() ?: 9100
                    ipPortList.add(IpPort(ipAddress, printerPort, serverPort))
                    // add appends, so the new row sits at the last index, size - 1.
                    ipPortAdapter.notifyItemInserted(ipPortList.size - 1)
                    updateItemCount(ipPortList.size)
                }
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }

    private fun loadData() {
        // Limpiar listas y mapas antes de agregar nuevos datos
        ipPortList.clear()
        // If the settings source repeats a key, the later value overwrites the earlier one here.
        val settingsMap = mutableMapOf<String, String>()

        // Cargar datos desde la base de datos
        ipPortList.addAll(databaseHelper.getAllIpPorts())
        // The whole list was replaced, so the adapter is told that everything changed rather than
        // given one insert.
        ipPortAdapter.notifyDataSetChanged()

        val settings = databaseHelper.getAllPrinterSettings()
        for ((key, value) in settings) {
            settingsMap[key] = value
        }

        updateUIWithSettings(settingsMap)
    }

    /**
     * Keys missing from the map leave their widget at its layout default. Values that match no
     * option also leave the widget unchanged. toBoolean yields true only for "true", ignoring
     * case, so anything else unchecks the box.
     */
    private fun updateUIWithSettings(settings: Map<String, String>) {
        for ((key, value) in settings) {
            when (key) {
                BEEP_ENABLED -> beepCheckBox.isChecked = value.toBoolean()
                CASH_DRAWER_ENABLED -> cashDrawerCheckBox.isChecked = value.toBoolean()
                DRAWER_PULSE_TIME -> drawerPulseTimeEditText.setText(value)
                DRAWER_PIN -> {
                    // An empty string, stored when no pin was chosen, checks neither button.
                    if (value == "Pin 2") drawerPinRadioGroup.check(R.id.pin2RadioButton)
                    if (value == "Pin 5") drawerPinRadioGroup.check(R.id.pin5RadioButton)
                }
                DRAWER_KICKOUT_POSITION -> {
                    when (value) {
                        "Before" -> drawerPositionPinRadioGroup.check(R.id.beforeRadioButton)
                        "After" -> drawerPositionPinRadioGroup.check(R.id.afterRadioButton)
                        "Both" -> drawerPositionPinRadioGroup.check(R.id.bothRadioButton)
                    }
                }
                POSITION_BEEP -> {
                    // The buttons with the trailing b belong to the beep group, separate from the
                    // drawer group above.
                    when (value) {
                        "Before" -> beepPositionPinRadioGroup.check(R.id.beforeRadioButtonb)
                        "After" -> beepPositionPinRadioGroup.check(R.id.afterRadioButtonb)
                        "Both" -> beepPositionPinRadioGroup.check(R.id.bothRadioButtonb)
                    }
                }
                BEEP_TIMING -> {
                    // indexOf returns -1 when the stored text is no longer in the resource array,
                    // and the spinner then keeps its current position.
                    val position = beepTimingOptions.indexOf(value)
                    if (position >= 0) beepTimingSpinner.setSelection(position)
                }
                BEEP_REPEAT -> {
                    val position = beepRepeatOptions.indexOf(value)
                    if (position >= 0) beepRepeatSpinner.setSelection(position)
                }
                CUTTER_ENABLED -> cutterCheckBox.isChecked = value.toBoolean()
                TIMING_TO_WAIT -> timingToWaitEditText.setText(value)
            }
        }
    }

    /**
     * Both tables are cleared before inserting, so the database ends up holding exactly what is on
     * screen. The strings written here ("Pin 2", "Before", "After", "Both", "true") must match
     * those updateUIWithSettings compares against, or the values will not load back.
     */
    private fun saveData() {
        // Clear existing data
        databaseHelper.clearPrinterSettings()
        databaseHelper.clearPrinterPorts()

        // Save IP Ports
        ipPortList.forEach { ipPort -> databaseHelper.insertIpPort(ipPort) }

        // Save settings
        val beepEnabled = if (beepCheckBox.isChecked) "true" else "false"
        val cashDrawerEnabled = if (cashDrawerCheckBox.isChecked) "true" else "false"
        // An empty pulse time is stored as "50", whereas an empty timing-to-wait field is stored
        // as an empty string.
        val drawerPulseTime = drawerPulseTimeEditText.text.toString().ifEmpty { "50" }
        // With no button checked, checkedRadioButtonId is -1, so the value falls through to "".
        val drawerPin =
                when (drawerPinRadioGroup.checkedRadioButtonId) {
                    R.id.pin2RadioButton -> "Pin 2"
                    R.id.pin5RadioButton -> "Pin 5"
                    else -> ""
                }
        val drawerKickoutPosition =
                when (drawerPositionPinRadioGroup.checkedRadioButtonId) {
                    R.id.afterRadioButton -> "After"
                    R.id.beforeRadioButton -> "Before"
                    R.id.bothRadioButton -> "Both"
                    else -> ""
                }
        val beepPosition =
                when (beepPositionPinRadioGroup.checkedRadioButtonId) {
                    R.id.afterRadioButtonb -> "After"
                    R.id.beforeRadioButtonb -> "Before"
                    R.id.bothRadioButtonb -> "Both"
                    else -> ""
                }
        val beepTiming = beepTimingSpinner.selectedItem.toString()
        val beepRepeat = beepRepeatSpinner.selectedItem.toString()
        val cutterEnabled = if (cutterCheckBox.isChecked) "true" else "false"
        val timingToWait = timingToWaitEditText.text.toString()

        // Save data in the database
        databaseHelper.insertPrinterSetting(BEEP_ENABLED, beepEnabled)
        databaseHelper.insertPrinterSetting(CASH_DRAWER_ENABLED, cashDrawerEnabled)
        databaseHelper.insertPrinterSetting(DRAWER_PULSE_TIME, drawerPulseTime)
        databaseHelper.insertPrinterSetting(DRAWER_PIN, drawerPin)
        databaseHelper.insertPrinterSetting(DRAWER_KICKOUT_POSITION, drawerKickoutPosition)
        databaseHelper.insertPrinterSetting(POSITION_BEEP, beepPosition)
        databaseHelper.insertPrinterSetting(BEEP_TIMING, beepTiming)
        databaseHelper.insertPrinterSetting(BEEP_REPEAT, beepRepeat)
        databaseHelper.insertPrinterSetting(CUTTER_ENABLED, cutterEnabled)
        databaseHelper.insertPrinterSetting(TIMING_TO_WAIT, timingToWait)

        // Show a confirmation message to the user
        Toast.makeText(this, "Data saved successfully", Toast.LENGTH_SHORT).show()

        // Restart the service with the new settings
        stopService(Intent(this, ServiceDX::class.java))
        // Stopping first and then starting makes the service receive new extras, rebuilt from the
        // rows just written.
        startService()
    }
}
