/*
 * Backs up and restores the user's data: as JSON of its keys and values, or as a copy of the
 * SQLite database file. Each job runs off the main thread and a toast tells how it ended.
 */
package com.torrovan.nowapp.utils

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BackupRestoreManager(private val context: Context) {
    init {
        UserPreferences.init(context)
    }

    fun exportUserData(): String = JSONObject(UserPreferences.all()).toString(2)

    /** Replaces the user's data from JSON that exportUserData wrote; other text throws. */
    fun importUserData(json: String) {
        val root = JSONObject(json)
        UserPreferences.replaceAll(root.keys().asSequence().associateWith { root.getString(it) })
    }

    fun refreshCachesFromDatabase(): Boolean = UserPreferences.reload()

    suspend fun exportTo(uri: Uri, json: String) = report("Export") {
        write(uri) { it.write(json.toByteArray()) }
    }

    suspend fun exportDatabaseTo(uri: Uri) = report("Database export") {
        UserPreferences.close()
        write(uri) { out -> context.getDatabasePath(UserPreferences.DATABASE).inputStream().use { it.copyTo(out) } }
    }

    suspend fun importFrom(uri: Uri) = report("Import") {
        val json = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        importUserData(json)
    }

    private fun write(uri: Uri, block: (java.io.OutputStream) -> Unit) =
        context.contentResolver.openOutputStream(uri, "wt")!!.use(block)

    private suspend fun report(job: String, work: () -> Unit) {
        val ok = withContext(Dispatchers.IO) { runCatching(work).isSuccess }
        Toast.makeText(context, if (ok) "$job finished" else "$job failed", Toast.LENGTH_SHORT).show()
    }
}
