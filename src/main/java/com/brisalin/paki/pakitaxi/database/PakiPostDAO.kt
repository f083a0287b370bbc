/*
 * Declares Room's operations on the post table: read every row, insert rows, and delete a single
 * row.
 */
package com.brisalin.paki.pakitaxi.database

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface PakiPostDAO {

    @Query("SELECT * FROM post")
    fun getAll(): List<PakiPost>

    /**
     * A row whose id already exists overwrites the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg posts: PakiPost)

    /**
     * Room finds the row to delete by its primary key.
     */
    @Delete
    fun delete(post: PakiPost)
}
