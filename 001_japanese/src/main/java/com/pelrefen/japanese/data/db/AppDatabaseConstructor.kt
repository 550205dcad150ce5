/*
 * Builds AppDatabase for Room without reflection, as @ConstructedBy on AppDatabase names it. On
 * this single JVM target it is a plain object rather than an expect/actual pair.
 */
package com.pelrefen.japanese.data.db

import androidx.room.RoomDatabaseConstructor

object AppDatabaseConstructor : RoomDatabaseConstructor<AppDatabase> {
    override fun initialize(): AppDatabase = AppDatabase_Impl()
}
