/*
 * Desktop Room builder for AppDatabase: the file lives at the platform database path under the
 * data folder, and the instance comes from AppDatabaseConstructor.
 */
package com.pelrefen.japanese.data.db

import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelrefen.japanese.platform.PlatformContext

internal fun roomBuilder(context: PlatformContext, name: String): RoomDatabase.Builder<AppDatabase> =
    Room.databaseBuilder<AppDatabase>(
        name = context.databasePath(name),
        factory = { AppDatabaseConstructor.initialize() },
    )
