/*
 * Plain SQLite access outside Room, through the bundled driver: opening a file read-write or
 * read-only, binding positional arguments by their Kotlin type, reading a single text or integer
 * value, and wrapping SQL with arguments as a RoomRawQuery for @RawQuery DAO methods.
 */
package com.pelrefen.japanese.data.db

import androidx.room.RoomRawQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_CREATE
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READONLY
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READWRITE

object RawSqlite {
    private val driver by lazy { BundledSQLiteDriver() }

    /** Read-write opens create a missing file; read-only opens fail on one. */
    fun open(path: String, readOnly: Boolean = false): SQLiteConnection =
        driver.open(path, if (readOnly) SQLITE_OPEN_READONLY else SQLITE_OPEN_READWRITE or SQLITE_OPEN_CREATE)

    /** Binds args to positions 1..n; Boolean binds as 0/1, other numbers by their kind. */
    fun bindAll(stmt: SQLiteStatement, vararg args: Any?) {
        args.forEachIndexed { i, value ->
            val index = i + 1
            when (value) {
                null -> stmt.bindNull(index)
                is String -> stmt.bindText(index, value)
                is Boolean -> stmt.bindBoolean(index, value)
                is Int -> stmt.bindLong(index, value.toLong())
                is Long -> stmt.bindLong(index, value)
                is Short -> stmt.bindLong(index, value.toLong())
                is Byte -> stmt.bindLong(index, value.toLong())
                is Double -> stmt.bindDouble(index, value)
                is Float -> stmt.bindDouble(index, value.toDouble())
                is ByteArray -> stmt.bindBlob(index, value)
                else -> stmt.bindText(index, value.toString())
            }
        }
    }

    /** First column of the first row as text; null when there is no row or the value is NULL. */
    fun queryString(conn: SQLiteConnection, sql: String, args: Array<out Any?> = emptyArray()): String? =
        conn.prepare(sql).use { st ->
            bindAll(st, *args)
            if (st.step() && !st.isNull(0)) st.getText(0) else null
        }

    /** First column of the first row as an integer; null when there is no row or the value is NULL. */
    fun queryLong(conn: SQLiteConnection, sql: String, args: Array<out Any?> = emptyArray()): Long? =
        conn.prepare(sql).use { st ->
            bindAll(st, *args)
            if (st.step() && !st.isNull(0)) st.getLong(0) else null
        }

    fun rawQuery(sql: String, args: Array<out Any?> = emptyArray()): RoomRawQuery =
        RoomRawQuery(sql) { stmt -> bindAll(stmt, *args) }
}
