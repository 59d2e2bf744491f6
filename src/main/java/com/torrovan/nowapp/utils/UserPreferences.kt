/*
 * The user's data: the guide's source and the provider URL, one SQLite table of keys and values.
 * This object is its in-memory cache; every write goes through to the database at once. It is also
 * the settings screen's preference store, so provider_url lives here too, and it creates the
 * current provider.
 */
package com.torrovan.nowapp.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.preference.PreferenceDataStore
import com.torrovan.nowapp.providers.ProviderConfigUrl
import com.torrovan.nowapp.providers.StreamingCommunityProvider

object UserPreferences : PreferenceDataStore() {
    const val DATABASE = "user_data.db"
    private const val TABLE = "preferences"

    private lateinit var helper: SQLiteOpenHelper
    private var opened: Context? = null
    private var cache = mapOf<String, String>()

    val currentProvider: ProviderConfigUrl by lazy { StreamingCommunityProvider() }

    /** Opens the database of this application, once for each application context. */
    @Synchronized
    fun init(context: Context) {
        if (opened == context.applicationContext) return
        opened = context.applicationContext
        helper = object : SQLiteOpenHelper(context.applicationContext, DATABASE, null, 1) {
            override fun onCreate(db: SQLiteDatabase) =
                db.execSQL("CREATE TABLE $TABLE (key TEXT PRIMARY KEY, value TEXT NOT NULL)")

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        reload()
    }

    /** Every key and value as the database holds them. */
    fun all(): Map<String, String> = helper.readableDatabase.query(TABLE, null, null, null, null, null, null).use {
        buildMap { while (it.moveToNext()) put(it.getString(0), it.getString(1)) }
    }

    /** Reads the cache again from the database and says whether anything changed. */
    @Synchronized
    fun reload(): Boolean {
        val fresh = all()
        return (fresh != cache).also { cache = fresh }
    }

    /** Replaces the whole of the user's data, then reloads the cache. */
    fun replaceAll(values: Map<String, String>) {
        helper.writableDatabase.apply {
            beginTransaction()
            try {
                delete(TABLE, null, null)
                values.forEach { (key, value) -> insert(key, value) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        reload()
    }

    /** Closes the database so that its file holds everything; the next use opens it again. */
    fun close() = helper.close()

    private fun SQLiteDatabase.insert(key: String, value: String) {
        insertWithOnConflict(TABLE, null, ContentValues().apply {
            put("key", key)
            put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun getString(key: String, defValue: String?): String? = cache[key] ?: defValue

    @Synchronized
    override fun putString(key: String, value: String?) {
        helper.writableDatabase.insert(key, value.orEmpty())
        cache = cache + (key to value.orEmpty())
    }
}
