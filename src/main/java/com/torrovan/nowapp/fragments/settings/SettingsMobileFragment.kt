/*
 * The movie library's settings away from a television: provider URL, export and import of the
 * user's data, database export and cache refresh.
 */
package com.torrovan.nowapp.fragments.settings

import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.torrovan.nowapp.R
import com.torrovan.nowapp.utils.BackupRestoreManager
import com.torrovan.nowapp.utils.ProviderChangeNotifier
import com.torrovan.nowapp.utils.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsMobileFragment : PreferenceFragmentCompat() {
    /**
     * This is lazy because requireContext throws until the fragment is attached. Creating the
     * manager also runs UserPreferences.init.
     */
    val backupRestoreManager by lazy { BackupRestoreManager(requireContext()) }

    /**
     * The launchers are fields because registerForActivityResult has to be called before the
     * fragment is created. A null uri means the picker was cancelled, so nothing is written.
     */
    private val exportBackup = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { exportBackupToUri(uri) }
    }
    private val exportDatabase = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { exportDatabaseBackupToUri(uri) }
    }
    private val importBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { importBackupFromUri(uri) }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This is set before the XML is inflated, so every preference it declares reads and writes
        // through UserPreferences instead of SharedPreferences.
        preferenceManager.preferenceDataStore = UserPreferences
        setPreferencesFromResource(R.xml.settings, rootKey)
        // This is only the name the picker suggests; the user may change it.
        onClick("export_backup") { exportBackup.launch("nowapp-backup.json") }
        // The database's own file name is suggested for its copy.
        onClick("export_database") { exportDatabase.launch(UserPreferences.DATABASE) }
        onClick("import_backup") { importBackup.launch(arrayOf("application/json", "text/*")) }
        onClick("refresh_cache") { lifecycleScope.launch { refreshCacheAndNotify() } }
        findPreference<Preference>("provider_url")?.setOnPreferenceChangeListener { _, _ ->
            // Dispatched, so that it runs once the new value is stored.
            lifecycleScope.launch(Dispatchers.Main) { notifyProviderUrlChanged(UserPreferences.currentProvider) }
            // Returning true accepts the edit so the preference stores it; false would discard the
            // typed URL.
            true
        }
        lifecycleScope.launch { updateProviderUrlSummary(UserPreferences.currentProvider) }
        // lifecycleScope is the fragment's own, so collection lasts until the fragment is
        // destroyed. The flow keeps no replay, so only notices emitted while this collector is
        // active call rebuildProviderAndRestart.
        lifecycleScope.launch { ProviderChangeNotifier.providerChanged.collect { rebuildProviderAndRestart() } }
    }

    /**
     * exportUserData is evaluated as an argument, so the table is read on the caller's thread.
     * Only the write runs inside report on Dispatchers.IO.
     */
    suspend fun performBackupExport(uri: Uri) = backupRestoreManager.exportTo(uri, backupRestoreManager.exportUserData())

    /**
     * exportDatabaseTo closes the database first, so the copied file holds every write.
     */
    suspend fun performDatabaseBackupExport(uri: Uri) = backupRestoreManager.exportDatabaseTo(uri)

    suspend fun performBackupImport(uri: Uri) = backupRestoreManager.importFrom(uri)
}

/** Runs [action] when the preference under [key] is chosen. */
internal fun PreferenceFragmentCompat.onClick(key: String, action: () -> Unit) {
    // Returning true marks the click as handled. A key missing from the XML leaves findPreference
    // null, and the action is never attached.
    findPreference<Preference>(key)?.setOnPreferenceClickListener { action(); true }
}
