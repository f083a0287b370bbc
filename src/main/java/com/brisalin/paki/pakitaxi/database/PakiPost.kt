/*
 * Defines one row of the post table: a caller-supplied numeric id as primary key, plus date,
 * message and booking id stored as text.
 */
package com.brisalin.paki.pakitaxi.database

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "post")
data class PakiPost(@PrimaryKey val id: Long,
                    @ColumnInfo(name = "date") val date: String,
                    @ColumnInfo(name = "message") val message: String,
                    @ColumnInfo(name = "bookingId") val bookingId: String)
