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

class Profile {
    var q = 0L
    var s = ""
    var r = ""
    var t: String? = null
    var J = 0L
    var method = ""
    var plugin = ""

    fun c(host: String) { s = host }

    fun h(method: String) { this.method = method }

    fun f(plugin: String) { this.plugin = plugin }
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
            q = getLong(getColumnIndexOrThrow("id"))
            t = getString(getColumnIndexOrThrow("name"))
            s = getString(getColumnIndexOrThrow("host"))
            r = getString(getColumnIndexOrThrow("password"))
            method = getString(getColumnIndexOrThrow("method"))
            plugin = getString(getColumnIndexOrThrow("plugin"))
            J = getLong(getColumnIndexOrThrow("userOrder"))
        }

        /** All profiles in user order. */
        fun b(): List<Profile> = use { db ->
            db.rawQuery("SELECT * FROM Profile ORDER BY userOrder", null).use { c -> List(c.count) { c.moveToNext(); c.profile() } }
        }

        /** Stores a new profile and returns its id. */
        fun c(profile: Profile): Long = use { db ->
            db.insertOrThrow("Profile", null, ContentValues().apply {
                put("name", profile.t)
                put("host", profile.s)
                put("password", profile.r)
                put("method", profile.method)
                put("plugin", profile.plugin)
                put("userOrder", profile.J)
            })
        }

        /** The user order after the last profile's, or null when there is none. */
        fun f(): Long? = use { db ->
            db.rawQuery("SELECT MAX(userOrder) + 1 FROM Profile", null).use { c -> c.takeIf { it.moveToFirst() && !it.isNull(0) }?.getLong(0) }
        }

        fun g(id: Long): Profile? = use { db ->
            db.rawQuery("SELECT * FROM Profile WHERE id = ?", arrayOf(id.toString())).use { c -> if (c.moveToFirst()) c.profile() else null }
        }
    }

    companion object {
        fun p() = ProfileDao(ServiceController.deviceStorage)
    }
}
