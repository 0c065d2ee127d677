/*
 * Stand-in for the shadowsocks core library's profile store (see stubs/core/ServiceController.kt):
 * the profiles in config.db on Android's SQLite, in device storage, under the members the app calls.
 */
package com.github.shadowsocks.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import core.ServiceController

/**
 * Only seven fields, all defaulting to empty or zero; the library's Profile has more fields, such
 * as remotePort, and filled-in defaults.
 */
class Profile {
    var id = 0L
    var host = ""
    var password = ""
    var name: String? = null
    var userOrder = 0L
    var method = ""
    var plugin = ""
}

class PrivateDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "config.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE Profile (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT NOT NULL, " +
            "password TEXT NOT NULL, method TEXT NOT NULL, plugin TEXT NOT NULL, userOrder INTEGER NOT NULL)"
    )

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    class ProfileDao(private val context: Context) {
        private fun <T> use(block: (SQLiteDatabase) -> T) = PrivateDatabase(context).use { block(it.writableDatabase) }

        private fun Cursor.profile() = Profile().apply {
            id = getLong(getColumnIndexOrThrow("id"))
            name = getString(getColumnIndexOrThrow("name"))
            host = getString(getColumnIndexOrThrow("host"))
            password = getString(getColumnIndexOrThrow("password"))
            method = getString(getColumnIndexOrThrow("method"))
            plugin = getString(getColumnIndexOrThrow("plugin"))
            userOrder = getLong(getColumnIndexOrThrow("userOrder"))
        }

        /** All profiles in user order. */
        fun listAll(): List<Profile> = use { db ->
            db.rawQuery("SELECT * FROM Profile ORDER BY userOrder", null).use { c -> List(c.count) { c.moveToNext(); c.profile() } }
        }

        /** Stores a new profile and returns its id. */
        fun create(profile: Profile): Long = use { db ->
            db.insertOrThrow("Profile", null, ContentValues().apply {
                // The profile's id is never written, so SQLite always assigns one; Room's insert
                // keeps a nonzero id it is given.
                put("name", profile.name)
                put("host", profile.host)
                put("password", profile.password)
                put("method", profile.method)
                put("plugin", profile.plugin)
                put("userOrder", profile.userOrder)
            })
        }

        /** The user order after the last profile's, or null when there is none. */
        fun nextOrder(): Long? = use { db ->
            db.rawQuery("SELECT MAX(userOrder) + 1 FROM Profile", null).use { c -> c.takeIf { it.moveToFirst() && !it.isNull(0) }?.getLong(0) }
        }

        fun get(id: Long): Profile? = use { db ->
            db.rawQuery("SELECT * FROM Profile WHERE id = ?", arrayOf(id.toString())).use { c -> if (c.moveToFirst()) c.profile() else null }
        }
    }

    companion object {
        val profileDao get() = ProfileDao(ServiceController.deviceStorage)
    }
}
