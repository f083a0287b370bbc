/*
 * Builds the Room database for the post table once and hands out its post DAO. getInstance creates
 * the database on first use under a class lock. destroyInstance drops the reference, so the next
 * getInstance call builds a fresh one.
 */
package com.brisalin.paki.pakitaxi.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

@Database(entities = [PakiPost::class], version = 1, exportSchema = false)
abstract class PakiDatabase : RoomDatabase() {

    abstract fun postDao(): PakiPostDAO

    companion object {

        /**
         * Volatile, so a thread reading outside the lock sees an instance another thread has
         * stored.
         */
        @Volatile
        private var instance: PakiDatabase? = null

        /**
         * The outer check skips the lock once the database is built. The inner check stops two
         * threads that both saw null from building it twice.
         */
        fun getInstance(context: Context): PakiDatabase? {
            if (instance == null) {
                synchronized(PakiDatabase::class) {
                    if (instance == null)
                        instance = Room.databaseBuilder(context.applicationContext,
                                PakiDatabase::class.java, "PakiTaxiDatabase").build()
                }
            }
            return instance
        }

        fun destroyInstance() {
            instance = null
        }
    }
}
