/*
 * Stores printer connections and named printer settings in a local SQLite database with two
 * tables. onCreate builds both tables, and onUpgrade drops and rebuilds them, so raising the
 * version discards all stored rows. Each insert, clear and read method opens the database, does
 * one operation and closes it again, so the calls are independent and need no set order. Settings
 * come back as name/value string pairs.
 */
package com.renvonix.serverdx

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "printer_db"
        /**
         * Any installed database below version 2 goes through onUpgrade on first open, which wipes
         * it.
         */
        private const val DATABASE_VERSION = 2
        const val TABLE_NAME = "ip_ports"
        const val COLUMN_ID = "_id"
        const val COLUMN_IP_ADDRESS = "ip_address"
        const val COLUMN_PRINTER_PORT = "printer_port"
        const val COLUMN_SERVER_PORT = "server_port"
        const val TABLE_PRINTER_SETTINGS = "printer_settings"
        const val COLUMN_SETTING_ID = "_id"
        const val COLUMN_SETTING_NAME = "setting_name"
        const val COLUMN_SETTING_VALUE = "setting_value"
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTableQuery = ("CREATE TABLE $TABLE_NAME ("
                + "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "$COLUMN_IP_ADDRESS TEXT,"
                + "$COLUMN_PRINTER_PORT INTEGER,"
                + "$COLUMN_SERVER_PORT INTEGER)")
        db.execSQL(createTableQuery)
        val createSettingsTableQuery = ("CREATE TABLE $TABLE_PRINTER_SETTINGS ("
                + "$COLUMN_SETTING_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "$COLUMN_SETTING_NAME TEXT,"
                + "$COLUMN_SETTING_VALUE TEXT)")
        db.execSQL(createSettingsTableQuery)
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade drops both tables before recreating them
     * empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val dropTableQuery = "DROP TABLE IF EXISTS $TABLE_NAME"
        db.execSQL(dropTableQuery)
        val dropTable = "DROP TABLE IF EXISTS $TABLE_PRINTER_SETTINGS"
        db.execSQL(dropTable)
        onCreate(db)
    }

    fun insertIpPort(ipPort: IpPort) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_IP_ADDRESS, ipPort.ipAddress)
            put(COLUMN_PRINTER_PORT, ipPort.printerPort)
            put(COLUMN_SERVER_PORT, ipPort.serverPort)
        }
        // No uniqueness constraint exists, so inserting the same address and ports twice stores
        // two rows.
        db.insert(TABLE_NAME, null, values)
        db.close()
    }

    fun getAllIpPorts(): List<IpPort> {
        val ipPortList = mutableListOf<IpPort>()
        val db = this.readableDatabase
        // Reads all columns with no filter and no ORDER BY, so the list follows whatever row order
        // SQLite returns. An empty table yields an empty list because moveToFirst returns false.
        val cursor = db.query(TABLE_NAME, null, null, null, null, null, null)

        if (cursor.moveToFirst()) {
            do {
                val ipAddress = cursor.getString(cursor.getColumnIndex(COLUMN_IP_ADDRESS))
                val printerPort = cursor.getInt(cursor.getColumnIndex(COLUMN_PRINTER_PORT))
                val serverPort = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_PORT))
                ipPortList.add(IpPort(ipAddress, printerPort, serverPort))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return ipPortList
    }
    fun clearPrinterPorts() {
        val db = this.writableDatabase
        // Removes every row but keeps the table, and AUTOINCREMENT ids keep counting up from the
        // last one used.
        db.execSQL("DELETE FROM $TABLE_NAME")
        db.close()
    }

    fun insertPrinterSetting(settingName: String, settingValue: String) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_SETTING_NAME, settingName)
            put(COLUMN_SETTING_VALUE, settingValue)
        }
        // Settings are not keyed by name, so saving a name again adds a second row and
        // getAllPrinterSettings returns both. Clearing the table first avoids that.
        db.insert(TABLE_PRINTER_SETTINGS, null, values)
        db.close()
    }
    fun clearPrinterSettings() {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM $TABLE_PRINTER_SETTINGS")
        db.close()
    }
    fun getAllPrinterSettings(): List<Pair<String, String>> {
        val settingsList = mutableListOf<Pair<String, String>>()
        val db = this.readableDatabase
        val cursor = db.query(TABLE_PRINTER_SETTINGS, null, null, null, null, null, null)

        if (cursor.moveToFirst()) {
            do {
                val settingName = cursor.getString(cursor.getColumnIndex(COLUMN_SETTING_NAME))
                val settingValue = cursor.getString(cursor.getColumnIndex(COLUMN_SETTING_VALUE))
                settingsList.add(Pair(settingName, settingValue))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return settingsList
    }
}
